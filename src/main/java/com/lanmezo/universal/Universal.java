/*
 * Static entry point holding the library's process-wide state: the application context, a
 * main-thread Handler, the single UniversalAgent, settings, the agent's activity logs and the
 * queued media. init must come first, since context(), uiHandler() and agent() stay null until it
 * runs. start, stop and status delegate to UniversalService. register and unregister pass
 * subscribers straight to the engine's event bus, which is also where the agent receives its
 * incoming-call events.
 */
package com.lanmezo.universal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.internal.model.ConfigurationParser;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.logs.ActivityLog;
import com.lanmezo.universal.media.MediaStorage;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.midanex.sdk.Rtcc;

/**
 * The library's front door. A host app calls init(context) once, typically from
 * Application.onCreate(), then start(link) to run a session; the session's progress comes as
 * events to the objects given to register().
 */
public final class Universal {

    public enum Status {
        IDLE,
        INITIALIZING,
        CONNECTING,
        ACTIVE
    }

    /**
     * Null before the first init, and replaced by every later init.
     */
    private static Context context;
    private static Handler uiHandler;
    private static UniversalAgent agent;
    private static final Settings settings = new Settings();
    /**
     * Each single call on the synchronized wrapper is atomic. Iterating it while other threads may
     * change it requires holding the list's own lock, as with any Collections.synchronizedList.
     */
    private static final List<ActivityLog> logs = Collections.synchronizedList(new ArrayList<ActivityLog>());
    private static final MediaStorage media = new MediaStorage();

    private Universal() {
    }

    /**
     * Keeps the application context and, on the first call, sets up the agent side.
     */
    public static synchronized void init(final Context context) {
        // Only the application context is kept, so an Activity passed here is not held for the
        // life of the process.
        Universal.context = context.getApplicationContext();
        // A null agent marks the first call. Later init calls only refresh the context, so the bus
        // never gets a second agent and the Handler is made once.
        if (agent == null) {
            uiHandler = new Handler(Looper.getMainLooper());
            agent = new UniversalAgent();
            // Being on the bus is what lets the agent receive the guest-ready and
            // agent-call-request events and ring their notifications.
            register(agent);
        }
    }

    public static Context context() {
        return context;
    }

    /**
     * Main-thread handler owned by the library.
     */
    public static Handler uiHandler() {
        return uiHandler;
    }

    public static UniversalAgent agent() {
        return agent;
    }

    public static Settings settings() {
        return settings;
    }

    /**
     * What the agent did (guest invitations), newest last. Cleared when the agent is invalidated.
     */
    public static List<ActivityLog> logs() {
        return logs;
    }

    /**
     * The media queued during calls; it is uploaded when the session ends.
     */
    public static MediaStorage media() {
        return media;
    }

    public static Status status() {
        return UniversalService.status();
    }

    public static boolean is(final Status status) {
        // Enum identity comparison against the status UniversalService reports.
        return status() == status;
    }

    /**
     * The subscriber's public methods annotated with net.midanex.sdk.Event receive the events of
     * the library and of the engine.
     */
    public static void register(final Object subscriber) {
        Rtcc.instance().bus().register(subscriber);
    }

    public static void unregister(final Object subscriber) {
        Rtcc.instance().bus().unregister(subscriber);
    }

    /**
     * Starts a session from a link such as https://host/path?lanmezo=REF&mode=join&role=guest.
     * Returns false when a session is already running.
     */
    public static boolean start(final String link) {
        return start(ConfigurationParser.parse(link));
    }

    public static boolean start(final Configuration configuration) {
        return UniversalService.start(configuration);
    }

    /**
     * Ends the running session, if any.
     */
    public static void stop() {
        UniversalService.stop();
    }

    /**
     * Library-wide settings, changed by the host app.
     */
    public static final class Settings {
        /**
         * PROD until the host app sets another environment.
         */
        private final Setting<Environment> defaultEnvironment = new Setting<>(Environment.PROD);
        private final Setting<Boolean> onScreenDisplay = new Setting<>(false);

        private Settings() {
        }

        /**
         * The environment of calls made outside any session, such as quality-of-service uploads.
         */
        public Setting<Environment> defaultEnvironment() {
            return defaultEnvironment;
        }

        /**
         * Whether call views draw their debug overlay.
         */
        public Setting<Boolean> onScreenDisplay() {
            return onScreenDisplay;
        }
    }

    /**
     * A mutable holder. Its constructor is private, so only Universal creates instances and the
     * set of settings is exactly those in Settings.
     */
    public static final class Setting<T> {
        /**
         * volatile, so a value set on one thread is seen by the next get on any other thread
         * without locking.
         */
        private volatile T value;

        private Setting(final T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }

        public void set(final T value) {
            this.value = value;
        }
    }
}
