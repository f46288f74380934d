/*
 * A WebView that serves as the screen-share producer for a call, with a drawing overlay and an
 * on-screen debug layer painted over the page. onBind stores the call and sink and registers this
 * view as the pointer receiver. onStart builds a ScreenshareProducerHandler over this view and the
 * sink, and its callbacks feed the debug layer. Remote pointer events, given as fractions of the
 * view size, drive the overlay. Every URL change is mirrored into the call's parameter extras
 * under "SCREENSHARE_URL", which restore(Call.Parameters) reads back. The lifecycle runs onBind,
 * onStart, onStop, onUnbind in that order, since each later step dereferences what an earlier one
 * set.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.model.Configuration;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.util.Logger;

@Keep
public class MyScreenshareProducerWebView extends WebView implements ScreenshareProducerHandler.ScreenshareProducerHandlerCallback, ScreenshareModule.PointerReceiver, ScreenshareProducer {

    private static final Logger log = Logger.SCREENSHARE_PRODUCER;
    public final static String BLANK = "about:blank";

    private ScreenshareModule screenshare;
    private final OnScreenDebug debug = new OnScreenDebug();
    /**
     * Identifier from ViewUtils.whoami, used only in log messages.
     */
    private String who;

    private Call call;
    private Drawing drawing;
    private Sink.Screenshare sink;
    private ScreenshareProducerHandler handler;
    /**
     * Set by onStart and cleared by onStop; isStarted() reports it.
     */
    private boolean isStarted;
    /**
     * Last URL recorded by updateUrl; it is null once the page is blanked.
     */
    private String internalUrl;
    /**
     * Optional; every use checks it for null first.
     */
    private View progressBar;

    public MyScreenshareProducerWebView(Context context) {
        super(context);
        init();
    }

    public MyScreenshareProducerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyScreenshareProducerWebView(Context context, AttributeSet attrs,
                                        int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // In a layout editor preview nothing is built and drawing stays null, so onDraw and
        // onSizeChanged make the same check before touching it.
        if (isInEditMode()) {
            return;
        }
        who = ViewUtils.whoami(this);
        debug.init(this);
        drawing = new Drawing(getContext());
    }

    public void configure(Configuration configuration) {
        drawing.configure(configuration.role());
    }

    public void setDebugEnabled(boolean isEnabled) {
        if (log.d) log.d("setDebugEnabled(%b) %s", isEnabled, who);
        debug.enable(isEnabled);
        invalidate();
    }

    public boolean isDebugEnabled() {
        return debug.isEnabled();
    }

    @Override
    public void onBind(Call call, Sink.Screenshare sink) {
        if (log.d) log.d("onBind() %s", who);
        this.call = call;
        this.screenshare = call.screenshare();
        // Routes remote pointer events to onPointer; onUnbind releases this registration and so
        // needs a prior onBind.
        this.screenshare.pointerReceiver(this);
        this.sink = sink;
        debug.bind(call);
    }

    @Override
    public void onStart() {
        if (log.d) log.d("onStart() %s", who);
        isStarted = true;
        debug.start();
        // A fresh handler is made on each start, and onStop tears it down and nulls it, so onStop
        // expects a prior onStart.
        this.handler = new ScreenshareProducerHandler(this, sink);
        this.handler.setCallback(this);
        DataChannelAction.STARTED_SHARE.send();
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onStop() {
        if (log.d) log.d("onStop() %s", who);
        isStarted = false;
        debug.stop();
        this.handler.teardown();
        this.handler = null;
        DataChannelAction.STOPPED_SHARE.send();
        // postInvalidate may be called from any thread, unlike the invalidate used in
        // setDebugEnabled.
        postInvalidate();
    }

    @Override
    public void onUnbind() {
        if (log.d) log.d("onUnbind() %s", who);
        this.sink = null;
        this.call = null;
        this.screenshare.releasePointerReceiver();
        this.screenshare = null;
        debug.unbind();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }
        canvas.save();
        // The page canvas is in scrolled content coordinates, so shifting by the scroll pins the
        // overlay to the visible area: scrolled 300 px down, an overlay point at y 50 lands on
        // content y 350, 50 px below the top of the view.
        canvas.translate(getScrollX(), getScrollY());
        drawing.draw(canvas);
        debug.draw(canvas);
        canvas.restore();
    }

    public Bitmap snapshot() {
        final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.save();
        // Shifting by minus the scroll puts the visible part of the page at the bitmap origin, and
        // onDraw's plus-scroll shift then cancels, so the overlay lands where it appears on
        // screen. Bitmap.createBitmap throws if the view has zero width or height.
        canvas.translate(-getScrollX(), -getScrollY());
        draw(canvas);
        canvas.restore();
        return bitmap;
    }

    @Override
    public void onScreenshareProducerSend(boolean hit) {
        debug.hit(hit);
        postInvalidate();
    }

    @Override
    public void onScreenshareProducerSize(int viewportWidth, int viewportHeight, int sharedWidth, int sharedHeight) {
        // Here the viewport size is reported as the source size, alongside the shared size.
        debug.updateSourceSize(viewportWidth, viewportHeight);
        debug.updateSharedSize(sharedWidth, sharedHeight, true);
    }

    @Override
    public void onScreenshareProducerSize(int width, int height) {
        debug.updateSourceSize(width, height);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only GONE hides the progress bar too; INVISIBLE leaves it as it is.
        if ( visibility == View.GONE && progressBar != null ) progressBar.setVisibility(View.GONE);
    }

    /**
     * The view to display when the webview is loading.
     */
    public void setProgressBar( View progressBar ) {

        this.progressBar = progressBar;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth,
                                 int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (isInEditMode()) {
            return;
        }
        this.drawing.onSizeChanged(width, height);
        this.debug.updateScreenSize(width, height);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void restore(Bundle bundle) {
        // With a null bundle no state is restored, but the settings and clients below are still
        // applied, so this must be called even on a fresh start.
        if (bundle != null) {
            restoreState(bundle);
        }
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        // The file-URL access setters exist only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        setWebChromeClient( new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if ( progressBar != null ) {
                    // Any progress below 100 shows the bar while this view is visible; 100, or a
                    // hidden view, hides it.
                    if ( getVisibility() == VISIBLE ) progressBar.setVisibility(newProgress!=100? View.VISIBLE : View.GONE );
                    else progressBar.setVisibility(View.GONE);
                }
            }
        });
        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Navigation inside the page clears the overlay and records the new URL;
                // about:blank instead drops the stored URL and the history. Returning false lets
                // the WebView load the URL itself.
                erase();
                if (BLANK.equalsIgnoreCase(url)) {
                    updateUrl(null);
                    clearHistory();
                } else {
                    updateUrl(url);
                }
                return false;
            }
        });
    }

    public void restore(Call.Parameters parameters) {
        // Reads back the URL that updateUrl stored; a missing or empty value leaves the page as it
        // is.
        String url = parameters.extras().getString("SCREENSHARE_URL");
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    public void erase() {
        drawing.erase();
        postInvalidate();
    }

    @Override
    public void loadUrl(String url) {
        // Erasing and recording here also covers loads started by restore(Call.Parameters) and
        // unloadUrl.
        erase();
        updateUrl(url);
        super.loadUrl(url);
    }

    public void unloadUrl() {
        erase();
        // loadUrl records BLANK, and the updateUrl(null) after it then removes the key from the
        // extras.
        loadUrl(MyScreenshareProducerWebView.BLANK);
        clearHistory();
        updateUrl(null);
    }

    public void onBackPressed() {
        if (canGoBack()) {
            try {
                final WebBackForwardList history = copyBackForwardList();
                // The previous entry's URL is recorded before goBack, so the extras name the page
                // being returned to; from index 2 this is entry 1. Any exception while reading
                // history is ignored and goBack still runs.
                final int nextIndex = history.getCurrentIndex() - 1;
                if (nextIndex < history.getSize()) {
                    updateUrl(history.getItemAtIndex(nextIndex).getUrl());
                }
            }
            catch (Exception e) {
            }
            goBack();
        }
    }

    private void updateUrl(String url) {
        this.internalUrl = url;
        // Without a bound call only internalUrl changes; a null or empty URL removes the key
        // instead of storing it.
        if (this.call != null) {
            Bundle extras = this.call.parameters().extras();
            if (TextUtils.isEmpty(url)) {
                extras.remove("SCREENSHARE_URL");
            }
            else {
                extras.putString("SCREENSHARE_URL", url);
            }
        }
    }

    @Override
    public void onPointer(float rx, float ry, int action) {
        // rx and ry are fractions of the view size: with width 1080 and rx 0.5 the point is x 540.
        // Action 15 clears the overlay; 0, 1 and 2 go to the drawing's pointer, draw and drop
        // handlers; any other code is ignored.
        final int width = getWidth();
        final int height = getHeight();
        switch (action) {
            case 15:
                erase();
                postInvalidate();
                break;
            case 0:
                drawing.performRemotePointer(width * rx, height * ry);
                postInvalidate();
                break;
            case 1:
                drawing.performRemoteDraw(width * rx, height * ry);
                postInvalidate();
                break;
            case 2:
                drawing.performRemoteDrop(width * rx, height * ry);
                postInvalidate();
                break;
        }
    }
}
