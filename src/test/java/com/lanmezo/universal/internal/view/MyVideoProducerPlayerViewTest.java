/*
 * Drives MyVideoProducerPlayerView end to end through a call screen. The far side asks for a
 * video, the test answers the screen's pick request with a file URI registered in Robolectric's
 * media shadows, and the player becomes the call's video producer. Remote in-band commands then
 * pause, seek, resume and stop it. The width of the last frame on the far side's video sink shows
 * which frame was taken, and until pumps the main looper with the clock so the asynchronous
 * playback can deliver frames.
 */
package com.lanmezo.universal.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lanmezo.universal.agent.MockApi;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.CallScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.Sink;

@RunWith(RobolectricTestRunner.class)
public class MyVideoProducerPlayerViewTest {
    @Rule
    public final MockApi api = new MockApi();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs the main looper, with the clock, until the condition holds.
     */
    private static void until(final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Condition not met");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    @Test
    public void chosenVideoPlaysIntoTheCallAndAnswersTheRemotePlayerCommands() throws Exception {
        final CallActivity screen = CallScreen.open(api, "", "");
        final Call call = Rtcc.instance().call().get();
        // A 10 s video whose frames at 0 s and 4 s differ in size.
        final Uri uri = Uri.parse("file:///sdcard/clip.mp4");
        // MediaInfo takes a duration of 10000 ms and a preparation delay of 0, so prepare
        // completes without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaMetadataRetriever.addFrame(context, uri, 0, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // Retriever frame times are in microseconds, so 4000000 is 4 s, matching the 4000 ms seek
        // below.
        ShadowMediaMetadataRetriever.addFrame(context, uri, 4000000, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        Rtcc.instance().farSide().deliverInBand("RTCCSELECTVIDEO".getBytes());
        // The screen started a pick request in answer to RTCCSELECTVIDEO; returning RESULT_OK with
        // the URI completes it.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        final MyVideoProducerPlayerView player = (MyVideoProducerPlayerView) call.video().producer();
        final Sink.Video sink = Rtcc.instance().farSide().video();
        until(() -> sink.frames() > 0);
        // 320 is the width of the frame at 0 s, so the first frames come from the start of the
        // video.
        assertEquals(320, sink.lastWidth());
        assertTrue(player.isPlaying());

        remote("RTCCPAUSEPLAYER");
        assertFalse(player.isPlaying());
        // The seek value is in milliseconds. The 160-wide frame shows the 4 s frame is sent even
        // while paused.
        remote("RTCCSEEKPLAYER4000");
        until(() -> sink.lastWidth() == 160);
        assertEquals(4000, player.getCurrentPosition());
        assertFalse(player.isPlaying());
        remote("RTCCRESUMEPLAYER");
        assertTrue(player.isPlaying());
        // Stopped, the video gives its place back to the camera, and takes no more commands.
        remote("RTCCSTOPPLAYER");
        // After RTCCSTOPPLAYER the camera view is the producer again, and the stopped player
        // refuses later commands by returning false.
        assertTrue(call.video().producer() instanceof MyVideoProducerCameraView);
        assertFalse(player.onPlayerCommand(DataChannelAction.RESUME_PLAYER, null));

        // The torch messages at each end come from the camera starting with the call and again
        // after the player stops. In between, each command is answered with its past-tense form.
        final List<String> sent = new ArrayList<>();
        for (final byte[] data : Rtcc.instance().farSide().inBand()) {
            sent.add(new String(data));
        }
        // The camera tells whether its side has a torch each time it starts.
        assertEquals(Arrays.asList("RTCCTORCHUNAVAILABLE", "RTCCSELECTINGVIDEO", "RTCCSELECTEDVIDEO", "RTCCSTARTEDPLAYER", "RTCCPAUSEDPLAYER",
                "RTCCRESUMEDPLAYER", "RTCCSTOPPEDPLAYER", "RTCCTORCHUNAVAILABLE"), sent);
    }

    private static void remote(final String command) {
        // Commands are ASCII, so the default charset gives the bytes the far side expects.
        Rtcc.instance().farSide().deliverInBand(command.getBytes());
    }
}
