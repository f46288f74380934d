/*
 * Each constant of this enum builds and posts one kind of Android notification under its own
 * resource id, through show(context, extras), which reads its payload from the first extra where
 * it needs one. Every show first creates its notification channel, then builds the notification
 * with NotificationCompat and hands it to notify, which posts it through the system
 * NotificationManager under the constant's id, with a String tag for the call notifications.
 * GUEST_READY and AGENT_CALL_REQUEST post one ringing notification per message, tagged by the
 * message URL. They keep a one-minute timeout Runnable per tag in a map and run it on
 * Universal.uiHandler(). Their cancel overrides remove the system notification and also the
 * pending timeout. findDefaultRingtone is shared with UniversalNotificationChannel, so the call
 * notifications and their channel use the same sound.
 */
package com.lanmezo.universal.internal.ui;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgentCallPendingActivity;
import com.lanmezo.universal.agent.event.UniversalAgentCallRequestEvent;
import com.lanmezo.universal.agent.event.UniversalAgentGuestReadyEvent;
import com.lanmezo.universal.internal.receiver.UniversalNotificationBroadcastReceiver;
import com.lanmezo.universal.internal.report.CaseReportClient;
import com.lanmezo.universal.util.Trace;
import com.lanmezo.universal.util.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists notifications produced and displayed by Universal.
 *
 * @see Notification
 */
@Keep
public enum UniversalNotification {
    //=====================================================================
    //region Notification definitions
    //=====================================================================
    OVERLAY_PERMISSION_REQUIRED(R.id.universal_overlay_permission_notification_id) {
        // Low-importance channel; show creates it again on every call before posting, so the
        // channel id passed to the builder is registered when the notification is posted.
        private final UniversalNotificationChannel CHANNEL = UniversalNotificationChannel.DEFAULT_LOW;

        // Tapping opens the system "draw over other apps" settings screen for this package; the
        // @TargetApi matches that settings action, which exists from API 23. The extras are
        // ignored.
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void show(Context context, Object... extras) {
            CHANNEL.create(context);
            // The "package:" URI makes the settings screen open directly on this app's entry
            // rather than on the full list.
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            // Auto-cancel removes the notification once it is tapped, and local-only keeps it off
            // bridged devices such as wearables.
            notify(context,
                    new NotificationCompat.Builder(context, CHANNEL.id(context))
                            .setLargeIcon(getLargeIcon(context))
                            .setSmallIcon(R.drawable.universal_ic_voice_chat_24dp)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setColor(ContextCompat.getColor(context, R.color.universal_colorNotification))
                            .setContentTitle(context.getText(R.string.universal_notification_overlay_title))
                            .setContentText(context.getText(R.string.universal_notification_overlay_text))
                            .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
                            .setAutoCancel(true)
                            .setLocalOnly(true)
                            .setCategory(NotificationCompat.CATEGORY_STATUS)
                            .build());
        }
    }
    ,
    PING(R.id.universal_ping_notification_id) {
        private final UniversalNotificationChannel CHANNEL = UniversalNotificationChannel.DEFAULT;

        @Override
        public void show(Context context, Object... extras) {
            CHANNEL.create(context);
            // A null or empty extras array leaves extra null, which later shows as the text
            // "null".
            Object extra = null;
            if (extras != null && extras.length > 0) {
                extra = extras[0];
            }
            Trace.e(String.valueOf(extra));
            // Fallback title, kept unless the payload is a JSON object with a "title" field.
            CharSequence title = "\ud83d\udd25 Firebase Cloud Messaging";
            // message is the compact one-line form for the collapsed view, and messageFormatted is
            // the form indented by 2 spaces for the expanded BigTextStyle view.
            CharSequence message = extractText(extra, false);
            CharSequence messageFormatted = extractText(extra, true);
            // Anything that does not parse as a JSON object lands in the catch and keeps the
            // defaults: a non-String extra fails the cast, and a JSON array or plain text fails
            // the parse.
            try {
                JSONObject jsonObject = new JSONObject((String) extra);
                if (jsonObject.has("title")) {
                    title = fromHtml(jsonObject.getString("title"));
                }
                // A "text" field replaces both forms, so the expanded view shows the rendered text
                // instead of the raw JSON. Example: {"title":"<b>Hi</b>","text":"ok"} gives a bold
                // "Hi" and "ok". Without "text", the body stays the JSON itself.
                if (jsonObject.has("text")) {
                    message = fromHtml(jsonObject.getString("text"));
                    messageFormatted = message;
                }
            } catch (Exception ignored) {
                // keep defaults
            }
            // DEFAULT_ALL asks for the default sound, vibration and lights on versions that honour
            // per-notification defaults; from Android O the DEFAULT channel's settings apply
            // instead.
            notify(context,
                    new NotificationCompat.Builder(context, CHANNEL.id(context))
                            .setLargeIcon(getLargeIcon(context))
                            .setSmallIcon(R.drawable.universal_ic_cloud_done_white_24dp)
                            .setColor(ContextCompat.getColor(context, R.color.universal_colorNotification))
                            .setContentTitle(title)
                            .setContentText(message)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(messageFormatted))
                            .setCategory(NotificationCompat.CATEGORY_STATUS)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true)
                            .setLocalOnly(true)
                            .build());
        }

        // Tries a JSON object, then a JSON array, then falls back to String.valueOf. Example:
        // "[1,2]" gives "[1,2]" unformatted and "[\n  1,\n  2\n]" formatted. "hello" gives
        // "hello", and a null or non-String extra gives its String.valueOf, for example "null".
        private String extractText(Object extra, boolean format) {
            if (extra instanceof String) {
                String json = (String) extra;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    return format ? jsonObject.toString(2) : jsonObject.toString();
                } catch (JSONException ignored) {
                }
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    return format ? jsonArray.toString(2) : jsonArray.toString();
                } catch (JSONException ignored) {
                }
            }
            return String.valueOf(extra);
        }

        // Html.fromHtml(String) is deprecated from API 24, so the call with FROM_HTML_MODE_LEGACY
        // is used there, and the one-argument form only below it.
        @SuppressWarnings("deprecation")
        private Spanned fromHtml(String html) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
            }
            return Html.fromHtml(html);
        }
    }
    ,
    GUEST_READY(R.id.universal_guest_ready_notification_id) {
        // Max-importance channel whose own sound is the ringtone, matching the setSound call on
        // the builder below.
        private final UniversalNotificationChannel CHANNEL = UniversalNotificationChannel.RINGTONE;
        // One minute after the latest show for a URL, the notification is withdrawn and the
        // request is reported as denied.
        private final long TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(1);
        // Maps each tag (message URL) to its pending timeout Runnable, so the timeout can be
        // replaced or removed with Handler.removeCallbacks.
        private final Map<String, Runnable> runnables = new HashMap<>();

        // The URL is the tag. The system keys a notification on the (tag, id) pair, so a second
        // message with the same URL replaces the first notification instead of adding one.
        private String createTag(UniversalAgentGuestReadyEvent.Message message) {
            return message.url();
        }

        @Override
        public void show(final Context context, Object... extras) {
            // Anything other than a guest-ready message as the first extra returns at once, before
            // the channel is created or anything is posted.
            Object extra = null;
            if (extras != null && extras.length > 0) {
                extra = extras[0];
            }
            if (!(extra instanceof UniversalAgentGuestReadyEvent.Message)) {
                return;
            }
            CHANNEL.create(context);
            final UniversalAgentGuestReadyEvent.Message message = (UniversalAgentGuestReadyEvent.Message) extra;
            // The same PendingIntent serves as the tap action and the full-screen intent, so a
            // locked or busy device can bring up the call screen directly.
            PendingIntent contentIntent = UniversalAgentCallPendingActivity.ask(context, message);
            // Accept and Deny buttons go to the broadcast receiver with the message attached,
            // without opening any screen.
            PendingIntent contentIntentAccept = UniversalNotificationBroadcastReceiver.Action.GUEST_READY_ACCEPT.pendingIntent(context, message);
            PendingIntent contentIntentDeny = UniversalNotificationBroadcastReceiver.Action.GUEST_READY_DENY.pendingIntent(context, message);
            // Ongoing with auto-cancel off, so neither a tap nor a swipe removes it; only cancel
            // or the timeout does. Vibration and lights use defaults, but the sound is set
            // explicitly to the ringtone on the ring stream.
            Notification notification = new NotificationCompat.Builder(context, CHANNEL.id(context))
                    .setLargeIcon(getLargeIcon(context))
                    .setSmallIcon(R.drawable.universal_icon_agent_notification_guest_ready)
                    .setColor(ContextCompat.getColor(context, R.color.universal_colorNotification))
                    .setTicker(context.getText(R.string.universal_agent_notification_guest_ready_title))
                    .setContentTitle(context.getText(R.string.universal_agent_notification_guest_ready_title))
                    .setContentText(context.getText(R.string.universal_agent_notification_guest_ready_text))
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setSound(findDefaultRingtone(context), AudioManager.STREAM_RING)
                    // Add Accept/Deny actions
                    .addAction(new NotificationCompat.Action(
                            R.drawable.universal_icon_agent_notification_guest_ready_deny,
                            context.getText(R.string.universal_agent_notification_guest_ready_deny),
                            contentIntentDeny
                    ))
                    .addAction(new NotificationCompat.Action(
                            R.drawable.universal_icon_agent_notification_guest_ready_accept,
                            context.getText(R.string.universal_agent_notification_guest_ready_accept),
                            contentIntentAccept
                    ))
                    .setFullScreenIntent(contentIntent, true)
                    .setContentIntent(contentIntent)
                    .setLocalOnly(true)
                    .setOngoing(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(false)
                    .build();
            // FLAG_INSISTENT: repeat the sound until the notification is handled
            notification.flags |= Notification.FLAG_INSISTENT;
            // Posted with the URL tag, so requests with different URLs are shown side by side
            // under the same id.
            notify(context, notification, createTag(message));
            // The application context is used because the timeout Runnable keeps it for up to a
            // minute, after any calling Activity may be gone.
            scheduleCancel(context.getApplicationContext(), message);
            // Reported only after the notification is posted and its timeout scheduled.
            CaseReportClient.onGuestReadyReceived(message);
        }

        private void scheduleCancel(final Context context, final UniversalAgentGuestReadyEvent.Message message) {
            // Example: two messages with URL u shown 30 s apart. The second put returns the first
            // Runnable, which is removed, so the timeout then counts 60 s from the second show.
            final String tag = createTag(message);
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The String tag goes to the else branch of cancel below, then the agent is
                    // told that the request was denied.
                    cancel(context, tag);
                    Universal.agent().onGuestReadyDenied(message);
                }
            };
            // A message with the same URL takes over the notification, and its timeout replaces
            // the earlier one. The timeout is posted on the UI handler, and cancel removes it
            // from that same handler, so both must keep using Universal.uiHandler().
            Universal.uiHandler().removeCallbacks(runnables.put(tag, runnable));
            // The timeout fires TIMEOUT_MILLIS (60000 ms) after this call, unless cancel removes
            // it first.
            Universal.uiHandler().postDelayed(runnable, TIMEOUT_MILLIS);
        }

        // super.cancel removes only an untagged notification with this id, and every notification
        // this constant posts is tagged, so cancelTagged is what clears them, together with their
        // timeouts.
        @Override
        public void cancel(Context context) {
            super.cancel(context);
            cancelTagged(context, runnables);
        }

        @Override
        public void cancel(Context context, Object tag) {
            // With a message, cancel also closes the pending call screen for that message and
            // drops its timeout. Any other tag, such as the String keys from cancelTagged or the
            // timeout, only cancels the system notification and leaves the map alone, so iterating
            // the map in cancelTagged is not disturbed.
            if (tag instanceof UniversalAgentGuestReadyEvent.Message) {
                UniversalAgentGuestReadyEvent.Message message = (UniversalAgentGuestReadyEvent.Message) tag;
                String stringTag = createTag(message);
                UniversalAgentCallPendingActivity.finish(context, message);
                super.cancel(context, stringTag);
                // remove returns null when no timeout is stored for the tag.
                Universal.uiHandler().removeCallbacks(runnables.remove(stringTag));
            } else {
                super.cancel(context, tag);
            }
        }
    }
    ,
    AGENT_CALL_REQUEST(R.id.universal_agent_call_request_notification_id) {
        // Same ringtone channel as GUEST_READY, so both kinds of call ring alike.
        private final UniversalNotificationChannel CHANNEL = UniversalNotificationChannel.RINGTONE;
        // An unanswered call request is withdrawn after one minute and reported as denied.
        private final long TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(1);
        private final Map<String, Runnable> runnables = new HashMap<>();

        // The tag is the URL, so a repeated request with the same URL replaces its notification
        // and resets its timeout.
        private String createTag(UniversalAgentCallRequestEvent.Message message) {
            return message.url();
        }

        @Override
        public void show(final Context context, Object... extras) {
            Object extra = null;
            if (extras != null && extras.length > 0) {
                extra = extras[0];
            }
            // Returns without posting when the first extra is not a call-request message.
            if (!(extra instanceof UniversalAgentCallRequestEvent.Message)) {
                return;
            }
            CHANNEL.create(context);
            final UniversalAgentCallRequestEvent.Message message = (UniversalAgentCallRequestEvent.Message) extra;
            PendingIntent contentIntent = UniversalAgentCallPendingActivity.ask(context, message);
            PendingIntent contentIntentAccept = UniversalNotificationBroadcastReceiver.Action.AGENT_CALL_REQUEST_ACCEPT.pendingIntent(context, message);
            PendingIntent contentIntentDeny = UniversalNotificationBroadcastReceiver.Action.AGENT_CALL_REQUEST_DENY.pendingIntent(context, message);
            // Built like GUEST_READY: ongoing and not auto-cancelled, with a ringtone on the ring
            // stream, a full-screen intent and Deny/Accept actions routed to the broadcast
            // receiver.
            Notification notification = new NotificationCompat.Builder(context, CHANNEL.id(context))
                    .setLargeIcon(getLargeIcon(context))
                    .setSmallIcon(R.drawable.universal_icon_agent_notification_agent_call_request)
                    .setColor(ContextCompat.getColor(context, R.color.universal_colorNotification))
                    .setTicker(context.getText(R.string.universal_agent_notification_agent_call_request_title))
                    .setContentTitle(context.getText(R.string.universal_agent_notification_agent_call_request_title))
                    .setContentText(context.getText(R.string.universal_agent_notification_agent_call_request_text))
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setSound(findDefaultRingtone(context), AudioManager.STREAM_RING)
                    // Add Accept/Deny actions
                    .addAction(new NotificationCompat.Action(
                            R.drawable.universal_icon_agent_notification_agent_call_request_deny,
                            context.getText(R.string.universal_agent_notification_agent_call_request_deny),
                            contentIntentDeny
                    ))
                    .addAction(new NotificationCompat.Action(
                            R.drawable.universal_icon_agent_notification_agent_call_request_accept,
                            context.getText(R.string.universal_agent_notification_agent_call_request_accept),
                            contentIntentAccept
                    ))
                    .setFullScreenIntent(contentIntent, true)
                    .setContentIntent(contentIntent)
                    .setLocalOnly(true)
                    .setOngoing(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(false)
                    .build();
            // FLAG_INSISTENT: repeat the sound until the notification is handled
            notification.flags |= Notification.FLAG_INSISTENT;
            notify(context, notification, createTag(message));
            // The application context outlives the caller for the minute the timeout Runnable
            // holds it.
            scheduleCancel(context.getApplicationContext(), message);
            CaseReportClient.onAgentCallReceived(message);
        }

        private void scheduleCancel(final Context context, final UniversalAgentCallRequestEvent.Message message) {
            final String tag = createTag(message);
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    cancel(context, tag);
                    Universal.agent().onAgentCallRequestDenied(message);
                }
            };
            // Any earlier timeout for the same URL is removed, so only the latest one can fire.
            Universal.uiHandler().removeCallbacks(runnables.put(tag, runnable));
            Universal.uiHandler().postDelayed(runnable, TIMEOUT_MILLIS);
        }

        @Override
        public void cancel(Context context) {
            // Clears the untagged id and then every tagged request with its timeout, leaving the
            // map empty.
            super.cancel(context);
            cancelTagged(context, runnables);
        }

        @Override
        public void cancel(Context context, Object tag) {
            // A message tag also finishes the pending call screen and removes its timeout. Other
            // tags only cancel the system notification.
            if (tag instanceof UniversalAgentCallRequestEvent.Message) {
                UniversalAgentCallRequestEvent.Message message = (UniversalAgentCallRequestEvent.Message) tag;
                String stringTag = createTag(message);
                UniversalAgentCallPendingActivity.finish(context, message);
                super.cancel(context, stringTag);
                Universal.uiHandler().removeCallbacks(runnables.remove(stringTag));
            } else {
                super.cancel(context, tag);
            }
        }
    }
    ;
    //endregion

    private final int notificationId;

    /**
     * notificationId is an Android resource id (R.id), used directly as the notification id.
     */
    UniversalNotification(int notificationId) {
        this.notificationId = notificationId;
    }

    protected int id() {
        return notificationId;
    }

    /**
     * Each constant reads its own kind of payload from extras. Where a payload is required, a
     * missing or wrong one either falls back to defaults (PING) or posts nothing (call
     * notifications).
     */
    @Keep
    abstract public void show(Context context, Object... extras);

    /**
     * Tries ringtone, then alarm, then notification sounds, each first as the Settings.System
     * default URI and then as the current actual default. Returns the first non-null one, or null,
     * which leaves the notification or channel with no sound.
     */
    static Uri findDefaultRingtone(Context context) {
        Uri uri;
        uri = Settings.System.DEFAULT_RINGTONE_URI;
        if (uri != null) {
            return uri;
        }
        uri = RingtoneManager.getActualDefaultRingtoneUri(
                context,
                RingtoneManager.TYPE_RINGTONE);
        if (uri != null) {
            return uri;
        }

        uri = Settings.System.DEFAULT_ALARM_ALERT_URI;
        if (uri != null) {
            return uri;
        }
        uri = RingtoneManager.getActualDefaultRingtoneUri(
                context,
                RingtoneManager.TYPE_ALARM);
        if (uri != null) {
            return uri;
        }
        uri = Settings.System.DEFAULT_NOTIFICATION_URI;
        if (uri != null) {
            return uri;
        }
        uri = RingtoneManager.getActualDefaultRingtoneUri(
                context,
                RingtoneManager.TYPE_NOTIFICATION);
        if (uri != null) {
            return uri;
        }
        return null;
    }

    /**
     * From API 24 no large icon is set, since null is returned. Below that, the app's icon is used
     * as a bitmap.
     */
    public static Bitmap getLargeIcon(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return null;
        }
        return Util.getApplicationBitmapIcon(context);
    }

    /**
     * Posts untagged under this constant's id, replacing any untagged notification with the same
     * id.
     */
    final void notify(Context context, Notification notification) {
        Trace.d(String.format(Locale.US, "Notification notify(%s, id:%d)", name(), id()));
        getNotificationManager(context).notify(id(), notification);
    }

    /**
     * Posts under the (tag, id) pair, so one id can carry several notifications that differ by
     * tag.
     */
    final void notify(Context context, Notification notification, String tag) {
        Trace.d(String.format(Locale.US, "Notification notify(%s, tag:%s, id:%d)", name(), tag, id()));
        getNotificationManager(context).notify(tag, id(), notification);
    }

    /**
     * Removes only the untagged notification with this id; tagged ones need cancel(context, tag).
     */
    public void cancel(Context context) {
        Trace.d(String.format(Locale.US, "Notification cancel(%s, id:%d)", name(), id()));
        getNotificationManager(context).cancel(id());
    }

    public void cancel(Context context, Object tag) {
        // A null tag becomes the text "null", so it targets a notification tagged "null" and not
        // the untagged one.
        String stringTag = String.valueOf(tag);
        Trace.d(String.format(Locale.US, "Notification cancel(%s, tag:%s, id:%d)", name(), stringTag, id()));
        getNotificationManager(context).cancel(stringTag, id());
    }

    /**
     * Each notification posted under one of the tags goes with its own timeout; other work on the
     * UI handler stays. A String tag cancels only the system notification.
     */
    final void cancelTagged(Context context, Map<String, Runnable> timeouts) {
        // Calls cancel through the constant's own override with String keys, which only cancel the
        // system notification and never touch the map during this loop.
        for (Map.Entry<String, Runnable> entry : timeouts.entrySet()) {
            cancel(context, entry.getKey());
            Universal.uiHandler().removeCallbacks(entry.getValue());
        }
        // Cleared only after the loop, so every stored timeout is removed first.
        timeouts.clear();
    }

    /**
     * Looked up from the given context on every call; nothing is cached.
     */
    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
