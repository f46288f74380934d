/*
 * Tests MyScreenshareProducerWebView in two settings. One is inside a call screen opened through
 * CallScreen with the MockApi rule; the other is standalone, where setUp creates and answers a
 * guest call and restores the view from no saved state. The page being shared is mirrored in the
 * call parameters' extras under SCREENSHARE_URL. The tests check when that key is set and removed,
 * that frames reach the producer's private sink at the view's size, and which in-band messages
 * start and stop the share.
 */
package com.lanmezo.universal.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.MockApi;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.CallScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.Sink;

@RunWith(RobolectricTestRunner.class)
public class MyScreenshareProducerWebViewTest {
    private static final String PAGE = "http://127.0.0.1:18186/page.html";

    @Rule
    public final MockApi api = new MockApi();

    private Call call;
    private final MyScreenshareProducerWebView view = new MyScreenshareProducerWebView(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        Rtcc.instance().connect("guest1", null);
        call = Rtcc.instance().call().create("agent1", null);
        Rtcc.instance().farSide().answer();
        // The cast selects the Bundle overload of restore when passing null.
        view.restore((Bundle) null);
        // Robolectric's WebView ignores layout(); these set its frame as a layout would.
        view.setRight(640);
        view.setBottom(480);
    }

    @After
    public void tearDown() {
        Rtcc.instance().disconnect();
    }

    private List<String> inBand() {
        final List<String> sent = new ArrayList<>();
        for (final byte[] message : Rtcc.instance().farSide().inBand()) {
            sent.add(new String(message));
        }
        return sent;
    }

    @Test
    public void linksPageIsSharedOnTheCallScreenAndKeptInTheCallExtras() throws Exception {
        // The call screen creates its own call, so the call from setUp is disconnected first and
        // the field is read again at 513.
        Rtcc.instance().disconnect();
        // The sharedurl parameter appended to the link is what makes the screen load PAGE into its
        // web view and make it the screenshare producer.
        final ActivityController<CallActivity> screen = CallScreen.openWith(api, "{\"reference\":{\"buttons\":\"17\"}}", CallScreen.LINK + "&sharedurl=" + PAGE);
        call = Rtcc.instance().call().get();
        final MyScreenshareProducerWebView shared = (MyScreenshareProducerWebView) screen.get().findViewById(R.id.universal_call_web);
        assertSame(shared, call.screenshare().producer());
        assertEquals(PAGE, shadowOf(shared).getLastLoadedUrl());
        assertEquals(PAGE, call.parameters().extras().getString("SCREENSHARE_URL"));
        // Robolectric's WebView ignores layout(); these set its frame as a layout would.
        shared.setRight(640);
        shared.setBottom(480);
        // The sink field is private, so reflection is the only way to read the frames the producer
        // sent.
        final Field field = MyScreenshareProducerWebView.class.getDeclaredField("sink");
        field.setAccessible(true);
        final Sink.Screenshare sink = (Sink.Screenshare) field.get(shared);
        final long end = System.currentTimeMillis() + 5000;
        // Waits for at least two frames or 5 s of wall time; the frame size then follows the
        // 640x480 bounds set above.
        while (sink.frames() < 2 && System.currentTimeMillis() < end) {
            // Frames are paced by the clock that Robolectric moves here.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(640, sink.lastWidth());
        assertEquals(480, sink.lastHeight());

        // SAVE_MEDIA queues a picture of the page for the upload after the call.
        ((ViewGroup) screen.get().findViewById(R.id.universal_call_local_bar)).getChildAt(0).performClick();
        assertEquals(1, Universal.media().uploads().size());

        // A recreated screen shows the kept page again.
        final MyScreenshareProducerWebView recreated = (MyScreenshareProducerWebView) screen.recreate().get().findViewById(R.id.universal_call_web);
        assertEquals(PAGE, shadowOf(recreated).getLastLoadedUrl());

        Rtcc.instance().farSide().deliverInBand("RTCCSTOPSHARE".getBytes());
        assertEquals(View.GONE, recreated.getVisibility());
        assertFalse(call.parameters().extras().containsKey("SCREENSHARE_URL"));
        // The far side's stop request hides the view, removes SCREENSHARE_URL and is answered with
        // RTCCSTOPPEDSHARE. Only the last three messages are compared, because the earlier ones
        // come from screen startup.
        final List<String> sent = inBand();
        // The recreated screen's camera, started again, tells that its side has no torch.
        assertEquals(Arrays.asList("RTCCSTARTEDSHARE", "RTCCTORCHUNAVAILABLE", "RTCCSTOPPEDSHARE"), sent.subList(sent.size() - 3, sent.size()));
    }

    @Test
    public void navigatingToBlankForgetsThePageAndItsHistory() {
        call.screenshare().producer(view);
        view.loadUrl(PAGE);
        // Robolectric's WebView loads nothing: these stand for the pages it went through.
        shadowOf(view).pushEntryToHistory(PAGE);
        shadowOf(view).pushEntryToHistory(PAGE + "?2");
        assertTrue(view.canGoBack());
        final WebViewClient client = shadowOf(view).getWebViewClient();
        // Returning false lets the WebView follow the link itself, while the new URL replaces the
        // shared one in the extras.
        assertFalse(client.shouldOverrideUrlLoading(view, PAGE + "?3"));
        assertEquals(PAGE + "?3", call.parameters().extras().getString("SCREENSHARE_URL"));

        // Mixed-case about:blank is still recognised; it removes the shared URL and clears the
        // back history.
        client.shouldOverrideUrlLoading(view, "About:Blank");
        assertFalse(call.parameters().extras().containsKey("SCREENSHARE_URL"));
        assertFalse(view.canGoBack());

        view.loadUrl(PAGE);
        view.unloadUrl();
        // unloadUrl ends the share by loading BLANK, and that also removes the shared URL from the
        // extras.
        assertEquals(MyScreenshareProducerWebView.BLANK, shadowOf(view).getLastLoadedUrl());
        assertFalse(call.parameters().extras().containsKey("SCREENSHARE_URL"));
    }
}
