/*
 * Runs one upload end to end against an in-memory HTTP server seeded from example/seed.json, with
 * this test object registered to receive MediaUploadEvent. The test signs an agent in, starts a
 * guest session from a link and lets the far side answer. It queues two JPEGs while the call is
 * active, then ends the call and drives the service that the end starts until it stops itself.
 * Finally it checks the recorded upload requests, the order of events, the emptied queue and
 * files, and the success summary. setUp must run before any Universal call.
 */
package com.lanmezo.universal.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.lanmezo.api.ApiServer;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.MockApi;
import com.lanmezo.universal.internal.api.model.LanmeZoSession;
import com.lanmezo.universal.internal.fcm.Fcm;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.util.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;

/**
 * Media queued during a call, uploaded by the signed-in agent to the API stand-in once the session
 * ends.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaUploadTest {
    private ApiServer api;
    /**
     * A copy-on-write list lets until() and the assertions read the events safely even if they are
     * added from another thread.
     */
    private final List<MediaUploadEvent> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        api = new ApiServer(new String(Files.readAllBytes(Paths.get("example/seed.json")), StandardCharsets.UTF_8));
        // The port is fixed, so any other listener on 18185 makes start throw and every test in
        // the class fails.
        api.start(18185);
        Universal.init(RuntimeEnvironment.getApplication());
        // Registering subscribes onMediaUploadEvent; without it the list stays empty and the count
        // of four fails.
        Universal.register(this);
    }

    @After
    public void tearDown() throws Exception {
        Universal.unregister(this);
        api.stop();
    }

    @Event
    public void onMediaUploadEvent(final MediaUploadEvent event) {
        events.add(event);
    }

    /**
     * Polls condition every 5 ms for up to 5 seconds and idles the Robolectric main looper between
     * polls so work posted to the main thread runs. It returns as soon as the condition holds,
     * even on the first check, and fails with "Condition not met" after the deadline.
     */
    static void until(final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("Condition not met", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /**
     * A JPEG file outside the queue, such as a camera snapshot.
     */
    static File picture(final String name) throws IOException {
        final File file = new File(Universal.context().getCacheDir(), name);
        // A new TYPE_INT_RGB image is all black; ImageIO encodes it as a real JPEG, so the file is
        // not empty.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    static Notification notification(final int id) {
        final NotificationManager manager = (NotificationManager) Universal.context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (final StatusBarNotification posted : manager.getActiveNotifications()) {
            if (posted.getId() == id) {
                return posted.getNotification();
            }
        }
        // Null when no active notification has that id, which the failure tests rely on.
        return null;
    }

    @Test
    public void picturesQueuedDuringACallAreUploadedOneByOneWhenTheSessionEnds() throws Exception {
        final Context context = Universal.context();
        Fcm.setToken(context, "fcm-1");
        // The token and PIN must match a registration in the seed, and the server accepts each one
        // only once.
        Universal.agent().register(Environment.PROD, "reg-token-1", "1234", new MockApi.Calls());
        until(() -> LanmeZoSession.get(context) != null);
        Universal.start("https://x.lanmezo.com/ppr/?lanmezo=REF1&mode=join&role=guest&uid=u1");
        until(() -> Rtcc.instance().farSide().answer());
        until(() -> Universal.is(Universal.Status.ACTIVE));

        Universal.media().add(picture("a.jpg"));
        Universal.media().add(picture("b.jpg"));
        final List<File> pictures = new ArrayList<>();
        long total = 0;
        // Sizes are summed before the upload runs because uploaded files are deleted, and
        // File.length() of a missing file reads 0.
        for (final Media media : Universal.media().uploads()) {
            pictures.add(media.image());
            total += media.image().length();
        }
        Rtcc.instance().farSide().endCall();
        // Ending the call starts UploaderService, but Robolectric only records that intent, so the
        // test builds and creates the service from it.
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploaderService.class.getName(), started.getComponent().getClassName());

        final ServiceController<UploaderService> service = Robolectric.buildService(UploaderService.class, started).create();
        until(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        final List<String> uploads = new ArrayList<>();
        for (final String request : api.received()) {
            // received() also lists the registration, sign-in and session calls, each as "METHOD
            // path body", so only upload requests are kept.
            if (request.startsWith("POST user/uploads")) {
                uploads.add(request);
            }
        }
        // The stand-in takes an upload only with the token and the login of a signed-in agent.
        assertEquals(2, uploads.size());
        assertEquals(4, events.size());
        // Each picture gives UPLOADING then SUCCESS in queue order: i = 0 and 1 belong to the
        // first picture and i = 2 and 3 to the second, so i / 2 picks the picture and i % 2 the
        // status.
        for (int i = 0; i < 4; i++) {
            final File picture = pictures.get(i / 2);
            assertEquals(i % 2 == 0 ? MediaUploadEvent.Status.UPLOADING : MediaUploadEvent.Status.SUCCESS, events.get(i).status());
            assertEquals(picture, events.get(i).media().image());
            assertTrue(uploads.get(i / 2).contains("\"name\":\"" + picture.getName() + "\",\"type\":\"image/jpeg\""));
            assertFalse(picture.exists());
        }
        assertTrue(Universal.media().uploads().isEmpty());
        final Notification summary = notification(R.id.universal_media_uploader_success_notification_id);
        // For two files of n bytes each, the expected text is "2 • " followed by
        // Util.bytes2size(2n).
        assertEquals("2 • " + Util.bytes2size(total), summary.extras.getString(Notification.EXTRA_SUB_TEXT));
    }
}
