/*
 * Works one video on two threads. The main thread owns the MediaPlayer and a repeating tick, and a
 * HandlerThread owns a MediaMetadataRetriever that decodes the frame at each position the tick
 * sends. loadUri builds both, the prepared flag marks the player usable, and release tears them
 * down in order: the tick is removed, the player is released, and then a FINISH message frees the
 * retriever and ends the thread. Frames reach the screen through the volatile shown field, and
 * reach the call through the sink set by onBind; pushing also needs onStart. DataChannelAction
 * messages report the playback state to the remote side.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.util.Trace;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.midanex.sdk.Call;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoProducer;

/**
 * The video producer used while an image or a video is played into the call instead of the
 * camera; the button bar and the case reports tell that case by this type. loadUri plays a video
 * with MediaPlayer; about every 100 ms the frame at the player's position is taken from the video,
 * shown in this view and, while the producer is started, pushed to the call's video sink. The
 * remote player commands drive the playback through MediaPlayerController (onPlayerCommand).
 */
public class MyVideoProducerPlayerView extends View implements VideoProducer, MediaPlayerController {
    private static final String TAG = "MyVideoProducerPlayerView: ";
    /**
     * Milliseconds between frame grabs, so about 10 frames a second reach the sink.
     */
    private static final long FRAME_INTERVAL = 100;
    /**
     * Sink format of RGBA_8888 frames.
     */
    private static final int FORMAT_RGBA = 3;

    /**
     * Runs tick on the main thread, where the player is used.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Null while no video is loaded; prepared once it can play.
     */
    private MediaPlayer player;
    /**
     * False while loading and after release. Every player call checks it first, so commands sent
     * before preparation do nothing.
     */
    private boolean prepared;
    /**
     * Whether playback goes on once a seek started by startSeek is done.
     */
    private boolean resumeAfterSeek;
    /**
     * A new handler and thread for each loaded video; null when none is loaded.
     */
    private FrameHandler frameHandler;
    /**
     * Written by the producer callbacks and read on the frame thread, so it is volatile.
     */
    private volatile Sink.Video sink;
    private volatile boolean isStarted;
    /**
     * The last frame taken, drawn by onDraw.
     */
    private volatile Bitmap shown;

    public MyVideoProducerPlayerView(final Context context) {
        super(context);
    }

    public MyVideoProducerPlayerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Plays the video from its start, in place of any video loaded before. STARTED_PLAYER is sent
     * once it plays; a video that cannot be played is unloaded, which sends STOPPED_PLAYER.
     */
    public void loadUri(final Uri uri) {
        Trace.d(TAG + "loadUri() " + uri);
        // Any earlier player and frame thread are freed first, so only one video is loaded at a
        // time. release sends no message, so replacing a video does not report STOPPED_PLAYER.
        release();
        final HandlerThread thread = new HandlerThread("PlayerFrameHandlerThread");
        thread.start();
        // The frame thread gets its own context and uri, and opens its retriever on the first
        // TAKE.
        frameHandler = new FrameHandler(thread.getLooper(), getContext().getApplicationContext(), uri);
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                prepared = true;
                mediaPlayer.start();
                DataChannelAction.STARTED_PLAYER.send();
                // Ticks begin only once the video is prepared, and a tick stops rescheduling
                // itself when prepared turns false.
                uiHandler.post(tick);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mediaPlayer) {
                // The last frame stays; the remote side sees the player paused and may resume it,
                // which plays the video again from its start.
                DataChannelAction.PAUSED_PLAYER.send();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
                Trace.w(TAG + "onError() " + what + "/" + extra);
                // Returning true marks the error as handled, so MediaPlayer does not follow it
                // with a completion callback.
                unloadUri();
                return true;
            }
        });
        try {
            player.setDataSource(getContext(), uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Trace.w(TAG + "loadUri() " + e);
            unloadUri();
        }
    }

    /**
     * Stops and drops the video and sends STOPPED_PLAYER.
     */
    public void unloadUri() {
        Trace.d(TAG + "unloadUri()");
        release();
        DataChannelAction.STOPPED_PLAYER.send();
    }

    /**
     * Carries out a remote player command and answers it: PAUSE_PLAYER with PAUSED_PLAYER,
     * RESUME_PLAYER with RESUMED_PLAYER, STOP_PLAYER (which unloads the video) with
     * STOPPED_PLAYER; SEEK_PLAYER, whose extra is the position in milliseconds, has no answer.
     * Returns false, doing nothing, for any other action, for a bad position, or while no video
     * is ready to play.
     */
    public boolean onPlayerCommand(final DataChannelAction action, final String extra) {
        // Before preparation even STOP_PLAYER is refused, so a command cannot unload a video that
        // is still loading.
        if (!prepared) {
            return false;
        }
        switch (action) {
            case PAUSE_PLAYER:
                pause();
                DataChannelAction.PAUSED_PLAYER.send();
                return true;
            case RESUME_PLAYER:
                resume();
                DataChannelAction.RESUMED_PLAYER.send();
                return true;
            case STOP_PLAYER:
                unloadUri();
                return true;
            case SEEK_PLAYER:
                try {
                    // The extra is parsed before pausing, so a bad or null extra fails without
                    // stopping playback; Integer.parseInt(null) also throws NumberFormatException.
                    final int position = Integer.parseInt(extra);
                    startSeek();
                    seekTo(position);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            default:
                return false;
        }
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void resume() {
        // The prepared check comes first because player is null while no video is loaded.
        if (prepared && !player.isPlaying()) {
            player.start();
        }
    }

    /**
     * Pauses the playback until seekTo, which resumes it if it was playing.
     */
    @Override
    public void startSeek() {
        // This is saved before pause, which would make isPlaying false.
        resumeAfterSeek = isPlaying();
        pause();
    }

    /**
     * position is in milliseconds, from 0 to getDuration.
     */
    @Override
    public void seekTo(final int position) {
        if (!prepared) {
            return;
        }
        player.seekTo(position);
        // The flag is cleared once used, so a seekTo without startSeek never starts playback.
        if (resumeAfterSeek) {
            resumeAfterSeek = false;
            player.start();
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    /**
     * In milliseconds, 0 while no video can play.
     */
    @Override
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public void onBind(final Call call, final Sink.Video sink) {
        Trace.d(TAG + "onBind()");
        this.sink = sink;
    }

    @Override
    public void onStart() {
        Trace.d(TAG + "onStart()");
        isStarted = true;
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onStop() {
        Trace.d(TAG + "onStop()");
        isStarted = false;
    }

    @Override
    public void onUnbind() {
        Trace.d(TAG + "onUnbind()");
        sink = null;
    }

    /**
     * The video stops with the screen that shows it, without a message to the remote side.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this, the player and the frame thread would outlive the view.
        release();
    }

    /**
     * The last frame, fitted in the view with its ratio kept.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final Bitmap frame = shown;
        if (frame == null || frame.isRecycled()) {
            return;
        }
        // Example: a 1000x500 view and a 640x480 frame give ratio min(1.5625, 1.0417) = 1.0417, so
        // the frame is drawn at 667x500 with bars of about 167 px on the left and right.
        final float ratio = Math.min(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight());
        final float width = frame.getWidth() * ratio;
        final float height = frame.getHeight() * ratio;
        final float left = (getWidth() - width) / 2;
        final float top = (getHeight() - height) / 2;
        canvas.drawBitmap(frame, null, new RectF(left, top, left + width, top + height), paint);
    }

    /**
     * Hands the player's position to the frame thread every FRAME_INTERVAL while a video is
     * loaded; the player is only used on this, the main, thread.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (prepared) {
                // The position goes as arg1. Repeated positions while paused still lead to a push,
                // so the sink keeps receiving frames.
                frameHandler.obtainMessage(FrameHandler.TAKE, player.getCurrentPosition(), 0).sendToTarget();
                uiHandler.postDelayed(this, FRAME_INTERVAL);
            }
        }
    };

    /**
     * Runs on the main thread, since it touches the player and the fields that tick reads.
     */
    private void release() {
        uiHandler.removeCallbacks(tick);
        prepared = false;
        resumeAfterSeek = false;
        if (player != null) {
            player.release();
            player = null;
        }
        if (frameHandler != null) {
            // TAKE messages already queued are still handled before FINISH.
            frameHandler.sendEmptyMessage(FrameHandler.FINISH);
            frameHandler = null;
        }
    }

    /**
     * Takes frames from the video on its own thread, since that may take longer than a frame.
     * A position already taken, or one without a frame, pushes the last frame again, so a paused
     * video keeps sending its frame.
     */
    private class FrameHandler extends Handler {
        static final int TAKE = 1;
        static final int FINISH = 2;

        private final Context context;
        private final Uri uri;
        private MediaMetadataRetriever retriever;
        /**
         * Starts at -1 so that the first TAKE, even at position 0, decodes a frame.
         */
        private int position = -1;
        /**
         * The pixels of frame, copied once per new frame and pushed again for repeats.
         */
        private ByteBuffer buffer;
        private Bitmap frame;

        FrameHandler(final Looper looper, final Context context, final Uri uri) {
            super(looper);
            this.context = context;
            this.uri = uri;
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case TAKE:
                    take(msg.arg1);
                    break;
                case FINISH:
                    if (retriever != null) {
                        try {
                            retriever.release();
                        } catch (IOException e) {
                            Trace.w(TAG + "release() " + e);
                        }
                    }
                    // A video loaded since may already show its own frame.
                    if (shown == frame) {
                        shown = null;
                        postInvalidate();
                    }
                    // Quitting the looper ends the HandlerThread; messages sent after this are
                    // dropped.
                    getLooper().quit();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        private void take(final int position) {
            if (position != this.position) {
                this.position = position;
                final Bitmap taken = frameAt(position);
                if (taken != null) {
                    frame = taken;
                    // A new buffer for each frame, sized to the bitmap: a 640x480 ARGB_8888 frame
                    // takes 1,228,800 bytes.
                    buffer = ByteBuffer.allocate(frame.getByteCount());
                    frame.copyPixelsToBuffer(buffer);
                    // The frame is published through the volatile field, then postInvalidate asks
                    // the main thread to redraw.
                    shown = frame;
                    postInvalidate();
                }
            }
            final Sink.Video sink = MyVideoProducerPlayerView.this.sink;
            if (buffer != null && sink != null && isStarted) {
                // copyPixelsToBuffer leaves the position at the end, so the buffer is rewound
                // before each push.
                buffer.rewind();
                sink.push(buffer, frame.getWidth(), frame.getHeight(), 0, 0, FORMAT_RGBA);
            }
        }

        /**
         * ARGB_8888, whose bytes are in RGBA order; null when the video has no frame there.
         */
        private Bitmap frameAt(final int position) {
            try {
                if (retriever == null) {
                    retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(context, uri);
                }
                // Converts milliseconds to microseconds. The long literal keeps positions past
                // 2,147,483 ms (about 35 minutes) from overflowing int.
                final Bitmap bitmap = retriever.getFrameAtTime(position * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
                if (bitmap == null || bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                    return bitmap;
                }
                // Other configs are copied to ARGB_8888 so the buffer always has the byte order
                // the sink is told.
                return bitmap.copy(Bitmap.Config.ARGB_8888, false);
            } catch (RuntimeException e) {
                // Returning null makes take push the last frame again.
                Trace.w(TAG + "frameAt() " + e);
                return null;
            }
        }
    }
}
