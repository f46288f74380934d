/*
 * Exercises UploaderService's failure paths with MockApi, a JUnit rule whose register, answer,
 * take, events, until and idle calls set up and observe the server side. Each test queues one
 * picture with MediaUploadTest's helper and builds the service directly with Robolectric. It then
 * checks what is left behind in the queue, the failure folder and the notifications. The three
 * cases are a 500 from the server, a service destroyed before its posted work runs, and no active
 * network.
 */
package com.lanmezo.universal.media;

import static com.lanmezo.universal.media.MediaUploadTest.notification;
import static com.lanmezo.universal.media.MediaUploadTest.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.net.ConnectivityManager;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.MockApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/**
 * What the uploader does when the server or the network fails it.
 */
@RunWith(RobolectricTestRunner.class)
public class UploaderServiceTest {

    @Rule
    public final MockApi api = new MockApi();

    @Test
    public void serverErrorMovesThePictureToTheFailureFolder() throws Exception {
        api.register();
        api.answer("POST user/uploads", 500, "");
        Universal.media().add(picture("a.jpg"));
        // The name is read from the queued entry because the failure folder keeps the file under
        // that name.
        final String name = Universal.media().uploads().get(0).image().getName();

        final ServiceController<UploaderService> service = Robolectric.buildService(UploaderService.class).create();
        // create() alone starts the upload; no start command is sent before this request is taken.
        assertEquals("Token token=\"t1\", login=\"agent1\"", api.take("POST user/uploads").getHeader("X-Authorization"));
        final File failed = new File(MediaStorage.getFailureDirectory(MockApi.context()), name);
        // Two events are expected: UPLOADING first, then FAILURE at index 1.
        api.until(() -> failed.exists() && api.events(MediaUploadEvent.class).size() == 2);
        assertEquals(MediaUploadEvent.Status.FAILURE, api.events(MediaUploadEvent.class).get(1).status());
        assertTrue(Universal.media().uploads().isEmpty());
        // Refused media is counted in neither summary.
        api.until(() -> shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification(R.id.universal_media_uploader_success_notification_id));
        assertNull(notification(R.id.universal_media_uploader_fail_notification_id));
        service.destroy();
    }

    @Test
    public void aServiceDestroyedBeforeItsStartUploadsNothing() throws Exception {
        api.register();
        Universal.media().add(picture("a.jpg"));

        // The system's stop arrives before the main thread runs what onCreate posted.
        final UploaderService service = Robolectric.buildService(UploaderService.class).get();
        // onCreate and onDestroy are called by hand with no looper idle between them, which
        // reproduces that order.
        service.onCreate();
        service.onDestroy();
        // Only after the destroy does idle give the posted work a chance to run; it must post no
        // uploading notification and leave the picture queued.
        api.idle(200);
        assertNull(notification(R.id.universal_media_uploader_uploading_notification_id));
        assertEquals(1, Universal.media().uploads().size());
    }

    @Test
    public void withoutNetworkTheRetryNotificationStartsTheUploaderAgain() throws Exception {
        final ConnectivityManager connectivity = (ConnectivityManager) MockApi.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the service stops itself without uploading, and the picture stays
        // queued for a retry.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Universal.media().add(picture("a.jpg"));

        final ServiceController<UploaderService> service = Robolectric.buildService(UploaderService.class).create();
        api.until(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(1, Universal.media().uploads().size());
        final Notification retry = notification(R.id.universal_media_uploader_no_connectivity_notification_id);
        // Sending the retry notification's content intent must start UploaderService again, which
        // Robolectric records as the next started service.
        retry.contentIntent.send();
        assertEquals(UploaderService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
