/*
 * A horizontally scrolling strip that shows one thumbnail view per participant and can float
 * within a safe area of the screen. Its first inflated child holds the thumbnails, and
 * updateConsumers keeps them in step with the participant array, adding, reusing or trimming views
 * in order. Floating needs configure first: updatePosition then creates a FloatingListener once,
 * positioned inside a rect computed from the system UI, the system bars and the video player bar.
 * onVisibilityChange and size changes adjust that listener afterwards. Touch handling lets the
 * strip scroll horizontally only while its content is wider than the strip, and it stops
 * intercepting once a vertical move passes the touch slop.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.util.SystemUiHelper;
import com.lanmezo.universal.model.Configuration;

import net.midanex.sdk.Participant;
import net.midanex.sdk.util.Logger;

public class MyVideoConsumerThumbnailContainer extends HorizontalScrollView {

    private static final Logger log = Logger.VIDEO_CONSUMER;

    /**
     * Set from the first child after inflation. canScroll casts its layout params to
     * FrameLayout's, and updateConsumers casts every child to MyVideoConsumerThumbnailView.
     */
    private ViewGroup container;

    /**
     * Reused for every safe-rect computation instead of being allocated on each call.
     */
    private final Rect floatingRect = new Rect();
    private SystemUiHelper systemUiHelper;
    private SystemBarConfig systemBarConfig;
    private VideoPlayerBar videoPlayerBar;
    private FloatingListener floatingListener;
    private int touchSlop;
    private boolean scrollable = true;
    /**
     * Set once a vertical move passes the slop and cleared on UP or CANCEL, so it lasts for the
     * rest of the gesture.
     */
    private boolean isDragging;
    private int initialY;
    private Configuration configuration;
    /**
     * Gates every floating operation until configure has supplied the helpers they need.
     */
    private boolean isConfigured=false;

    public MyVideoConsumerThumbnailContainer(Context context) {
        super(context);
        init();
    }

    public MyVideoConsumerThumbnailContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyVideoConsumerThumbnailContainer(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("InflateParams")
    private void init() {
        if (isInEditMode()) {
            return;
        }
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void configure(SystemUiHelper systemUiHelper, SystemBarConfig systemBarConfig, VideoPlayerBar videoPlayerBar, Configuration configuration) {

        this.systemUiHelper = systemUiHelper;
        this.systemBarConfig = systemBarConfig;
        this.videoPlayerBar = videoPlayerBar;
        this.isConfigured = true;
        this.configuration=configuration;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.container = (ViewGroup) getChildAt(0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!isConfigured) {
            return;
        }
        if (this.floatingListener != null) {
            this.floatingListener.fixPosition(true);
        }
    }

    public void updatePosition() {

        if(!isConfigured)
            return;
        // The listener is created only once; later calls do nothing, and onVisibilityChange
        // recomputes the rect and restarts the existing listener.
        if (floatingListener == null) {
            floatingListener = new FloatingListener(this, this.configuration);
            FloatingListener.getSafeRect(floatingListener, floatingRect,
                    0, systemUiHelper, systemBarConfig, videoPlayerBar, getContext());
            floatingListener.start(floatingRect);
        }
    }

    public void onVisibilityChange() {

        if (!isConfigured) {
            return;
        }
        if (floatingListener != null) {
            FloatingListener.getSafeRect(floatingListener, floatingRect,
                    0, systemUiHelper, systemBarConfig, videoPlayerBar, getContext());
            floatingListener.restart(floatingRect);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent e) {

        if (!isEnabled()) {
            return false;
        }
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning false on DOWN means this view gets no further events from that gesture.
            return (scrollable && !isDragging) ? super.onTouchEvent(e) : false;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {

        if (!isEnabled()) {
            return false;
        }
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Whether the strip can scroll is decided once, at the start of each gesture.
                scrollable = canScroll();
                initialY = (int) e.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                int dy = (int) e.getY() - initialY;
                // With a slop of 24 and DOWN at y 100, a MOVE to y 130 gives dy 30, which is over
                // 24, so scrolling stays off until the next DOWN.
                if (Math.abs(dy) > touchSlop) {
                    scrollable = false;
                    isDragging = true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                isDragging = false;
                break;
            }
        }
        // Returning false leaves the events with the child views rather than scrolling.
        return (scrollable && !isDragging) ? super.onInterceptTouchEvent(e) : false;
    }

    private boolean canScroll() {

        final ViewGroup container = this.container;
        if (container == null) {
            return false;
        }
        final int childWidth = container.getWidth();
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
        // The row's own side margins widen what scrolls: width 1000, row 960, no padding and 30 px
        // margins on the row gives 960 + 60 = 1020, which is greater than 1000, so the strip scrolls.
        return getWidth() < childWidth + getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin;
    }

    public void updateConsumers(Participant[] participants, boolean screenshareOnly) {

        // Unless screenshareOnly, participants[0] gets no thumbnail. With 4 participants and 5
        // thumbnails: offset 1, size 3 and maxSize 5. Slots 0 to 2 take participants 1 to 3, then
        // at slot 3 j is 4, past the array, so thumbnails 3 and 4 are removed.
        int offset = screenshareOnly ? 0 : 1;
        int size = screenshareOnly ? participants.length : participants.length - 1;
        int childCount = container.getChildCount();
        int maxSize = Math.max(childCount, size);
        for (int i = 0, j = offset; i < maxSize; ++i, ++j) {
            MyVideoConsumerThumbnailView thumbnail = (MyVideoConsumerThumbnailView) container.getChildAt(i);
            Participant participant = j < participants.length ? participants[j] : null;
            if (thumbnail == null && participant == null) {
                break;
            }
            else if (thumbnail == null) {
                // Every earlier slot already had a view, so the new one lands at index i.
                addThumbnail(participant);
            }
            else if (participant == null) {
                removeThumbnails(i);
                break;
            }
            else {
                // A thumbnail already bound to this participant is only redrawn; otherwise the
                // participant is pointed at it.
                if (participant.videoConsumer() != thumbnail) {
                    participant.videoConsumer(thumbnail);
                }
                else {
                    thumbnail.postInvalidate();
                }
            }
        }
    }

    private void removeThumbnails(int index) {

        container.removeViews(index, container.getChildCount() - index);
    }

    private void addThumbnail(Participant participant) {

        MyVideoConsumerThumbnailView thumbnail = createThumbnail();
        // Each thumbnail wraps its width and fills the strip's height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(thumbnail, lp);
        participant.videoConsumer(thumbnail);
    }

    private MyVideoConsumerThumbnailView createThumbnail() {

        MyVideoConsumerThumbnailView thumbnail = new MyVideoConsumerThumbnailView(getContext());
        // New thumbnails start hidden, and their debug overlay follows the on-screen display
        // setting.
        thumbnail.setVisibility(View.GONE);
        thumbnail.setDebugEnabled(Universal.settings().onScreenDisplay().get());
        return thumbnail;
    }
}
