/*
 * Robolectric shadow that replaces Platform.defaultCallbackExecutor(), so each Retrofit callback
 * is posted to the main looper instead of being run directly.
 */
package com.lanmezo.universal;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * Retrofit calls back on the main thread on Android, where the library's callbacks update views
 * and post events; under Robolectric it finds the plain Java platform, which calls back on
 * OkHttp's threads. This gives it Android's main-thread executor, for every test
 * (robolectric.properties).
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class MainThreadCallbacks {
    @Implementation
    protected Executor defaultCallbackExecutor() {
        // A handler on the main looper: under Robolectric, the posted callbacks run when the test
        // idles that looper, e.g. through ShadowLooper.idleMainLooper().
        final Handler handler = new Handler(Looper.getMainLooper());
        return new Executor() {
            @Override
            public void execute(final Runnable runnable) {
                handler.post(runnable);
            }
        };
    }
}
