package com.lanmezo.universal.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lanmezo.universal.internal.model.DataChannelAction;

import org.junit.After;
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
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Rtcc.instance().disconnect();
    }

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

    private static boolean remote(final MyVideoProducerPlayerView player, final String command) {
        final DataChannelAction.Wrapper wrapper = new DataChannelAction.Wrapper();
        return player.onPlayerCommand(DataChannelAction.valueOf(command.getBytes(), wrapper), wrapper.extra);
    }

    @Test
    public void chosenVideoPlaysIntoTheCallAndAnswersTheRemotePlayerCommands() throws Exception {
        Rtcc.instance().connect("u1", "U1");
        final Call call = Rtcc.instance().call().create("agent1", null);
        Rtcc.instance().farSide().answer();
        // A 10 s video whose frames at 0 s and 4 s differ in size.
        final Uri uri = Uri.parse("file:///sdcard/clip.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaMetadataRetriever.addFrame(context, uri, 0, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addFrame(context, uri, 4000000, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        final MyVideoProducerPlayerView player = new MyVideoProducerPlayerView(context);
        call.video().producer(player);
        player.loadUri(uri);
        final Sink.Video sink = Rtcc.instance().farSide().video();
        until(() -> sink.frames() > 0);
        assertEquals(320, sink.lastWidth());
        assertTrue(player.isPlaying());

        assertTrue(remote(player, "RTCCPAUSEPLAYER"));
        assertFalse(player.isPlaying());
        assertTrue(remote(player, "RTCCSEEKPLAYER4000"));
        until(() -> sink.lastWidth() == 160);
        assertEquals(4000, player.getCurrentPosition());
        assertFalse(player.isPlaying());
        assertTrue(remote(player, "RTCCRESUMEPLAYER"));
        assertTrue(player.isPlaying());
        assertTrue(remote(player, "RTCCSTOPPLAYER"));
        assertFalse(remote(player, "RTCCRESUMEPLAYER"));

        final List<String> sent = new ArrayList<>();
        for (final byte[] data : Rtcc.instance().farSide().inBand()) {
            sent.add(new String(data));
        }
        assertEquals(Arrays.asList("RTCCSTARTEDPLAYER", "RTCCPAUSEDPLAYER", "RTCCRESUMEDPLAYER", "RTCCSTOPPEDPLAYER"), sent);
    }
}
