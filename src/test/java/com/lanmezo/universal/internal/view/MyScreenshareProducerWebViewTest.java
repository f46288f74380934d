package com.lanmezo.universal.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.Sink;

@RunWith(RobolectricTestRunner.class)
public class MyScreenshareProducerWebViewTest {
    private static final String PAGE = "http://127.0.0.1:18186/page.html";

    private Call call;
    private Sink.Screenshare sink;
    private final AtomicInteger sends = new AtomicInteger();
    private final MyScreenshareProducerWebView view = new MyScreenshareProducerWebView(RuntimeEnvironment.getApplication()) {
        @Override
        public void onBind(final Call call, final Sink.Screenshare sink) {
            MyScreenshareProducerWebViewTest.this.sink = sink;
            super.onBind(call, sink);
        }

        @Override
        public void onScreenshareProducerSend(final boolean hit) {
            sends.incrementAndGet();
            super.onScreenshareProducerSend(hit);
        }
    };

    @Before
    public void setUp() {
        Rtcc.instance().connect("guest1", null);
        call = Rtcc.instance().call().create("agent1", null);
        Rtcc.instance().farSide().answer();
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
    public void sharedPageIsPushedToTheCallAndKeptInItsExtras() throws Exception {
        call.screenshare().producer(view);
        view.loadUrl(PAGE);
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        assertEquals(PAGE, call.parameters().extras().getString("SCREENSHARE_URL"));
        final long end = System.currentTimeMillis() + 5000;
        while (sink.frames() < 2 && System.currentTimeMillis() < end) {
            // Frames are paced by the clock that Robolectric moves here.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(sink.frames() >= 2);
        assertEquals(640, sink.lastWidth());
        assertEquals(480, sink.lastHeight());

        call.screenshare().producer(null);
        final int sent = sends.get();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Thread.sleep(50);
        assertEquals(sent, sends.get());
        assertEquals(Arrays.asList("RTCCSTARTEDSHARE", "RTCCSTOPPEDSHARE"), inBand());

        final MyScreenshareProducerWebView recreated = new MyScreenshareProducerWebView(RuntimeEnvironment.getApplication());
        recreated.restore(call.parameters());
        assertEquals(PAGE, shadowOf(recreated).getLastLoadedUrl());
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
        assertFalse(client.shouldOverrideUrlLoading(view, PAGE + "?3"));
        assertEquals(PAGE + "?3", call.parameters().extras().getString("SCREENSHARE_URL"));

        client.shouldOverrideUrlLoading(view, "About:Blank");
        assertFalse(call.parameters().extras().containsKey("SCREENSHARE_URL"));
        assertFalse(view.canGoBack());

        view.loadUrl(PAGE);
        view.unloadUrl();
        assertEquals(MyScreenshareProducerWebView.BLANK, shadowOf(view).getLastLoadedUrl());
        assertFalse(call.parameters().extras().containsKey("SCREENSHARE_URL"));
    }
}
