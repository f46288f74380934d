/*
 * Runs a Device's camera as the video producer for a Call: frames from the camera's frame callback
 * go to the bound Sink.Video, and the preview is drawn into a TextureView's SurfaceTexture. The
 * public lifecycle and control methods post action codes to SenderHandler, whose HandlerThread
 * runs the matching do* method, while UI callbacks are posted back to the main looper. The flags
 * isStarted, isCapturing and isPaused, together with previewSize and sink, are shared between
 * these threads and gate both the do* methods and frame delivery. onBind must come before onStart
 * for doStart to proceed, and a surface must arrive before capture can begin; surface arrival and
 * start can happen in either order because each one requests a start again. While paused, the last
 * live frame is re-sent at about 30 frames per second.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.uvc.Camera;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceListener;
import com.lanmezo.uvc.DeviceManager;
import com.lanmezo.uvc.FrameCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.internal.view.VideoProducerCameraView;
import net.midanex.sdk.util.Logger;

/**
 * Implements the scale-gesture callback so that pinches seen by scaleDetector change the zoom, and
 * the DeviceListener so that a permission grant can retry a start.
 */
public class UvcProducer implements MyScaleGestureDetector.OnScaleCallback, MyVideoProducer, DeviceListener {

    private static final String TAG = "UvcProducer";
    private static final Logger log = Logger.VIDEO_PRODUCER;

    /**
     * Used for the DeviceManager lookup and as the owner of the private files where snapshots are
     * written.
     */
    private final Context context;
    private Device device;

    private Call call;
    private Sink.Video sink;
    private Call.Parameters parameters = new Call.Parameters();
    /**
     * Held weakly so the producer does not keep the view alive; it starts empty, so get() returns
     * null until a surface arrives.
     */
    private WeakReference<TextureView> textureViewReference = new WeakReference<>(null);


    /**
     * Weak so the UI listener can be collected; every posted callback null-checks both the
     * reference and its target.
     */
    private WeakReference<MyVideoProducerCameraView.OnCameraCallback> cameraCallback;
    /**
     * All OnCameraCallback notifications are posted here so they run on the main thread, not on
     * the sender thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private OnScreenDebug debug = new OnScreenDebug();

    /**
     * isStarted spans onStart to onStop; isCapturing is true only after a preview was started
     * successfully; isPaused means the display is detached and the last frame is being repeated.
     * Both the sender thread and the frame callback read these flags.
     */
    private boolean isStarted;
    private boolean isCapturing;
    private boolean isPaused;
    /**
     * Set by doStart and doUpdate from the size the camera reports, and null after doStop; onFrame
     * drops frames while it is null.
     */
    private Size previewSize;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * Non-null only between onStart and onStop; control methods that find it null do nothing.
     */
    private SenderHandler senderHandler;

    MyScaleGestureDetector scaleDetector;

    public UvcProducer(Context context, Device device) {
        this.context = context;
        this.device = device;
        this.scaleDetector = new MyScaleGestureDetector(context, this);
    }

    public SurfaceTexture surfaceTexture() {
        return surfaceTexture;
    }

    public Device device() {
        return device;
    }

    public void setOnCameraCallback(MyVideoProducerCameraView.OnCameraCallback callback) {
        cameraCallback = new WeakReference<>(callback);
    }

    @Override
    public void onBind(Call call, Sink.Video sink) {
        Log.d(TAG, "onBind() called with: call = [" + call + "], sink = [" + sink + "]");
        this.call = call;
        this.sink = sink;
        // Profile, zoom and autofocus now come from the call's parameters, and the scale detector
        // is seeded with the call's current zoom.
        this.parameters = call.parameters();
        this.scaleDetector.configure(call.parameters().cameraZoom());
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart() called");
        // Registered so onDevicePermissionGranted can retry a start that found no usable device.
        DeviceManager.instance(context).addDeviceListener(this);
        isStarted = true;
        // Each start gets a fresh thread; the teardown in onStop quits it, so a handler is never
        // reused after a stop.
        final HandlerThread handlerThread = new HandlerThread("UsbSenderHandlerThread");
        handlerThread.start();
        senderHandler = new SenderHandler(this, handlerThread);
        // The start may do nothing yet if no call, surface or connected device is ready;
        // onSurfaceTextureAvailable and onDevicePermissionGranted request it again later.
        senderHandler.request(SenderHandler.ACTION_START);
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    @SuppressLint("WrongThread")
    public void onStop() {
        Log.d(TAG, "onStop() called");
        DeviceManager.instance(context).removeDeviceListener(this);
        isStarted = false;

        if (senderHandler != null) {
            // Messages run in order, so the stop completes before teardown quits the looper, and
            // teardown drops anything queued behind it.
            senderHandler.request(SenderHandler.ACTION_STOP);
            senderHandler.request(SenderHandler.ACTION_TEARDOWN);
            // With the handler gone, later pause, resume, snapshot and update calls do nothing.
            senderHandler = null;
        }

        final TextureView textureView = textureViewReference.get();
        // Either way the view reference, surfaceTexture and surface are dropped, so the next
        // onSurfaceTextureAvailable is not mistaken for the texture already in use.
        if (textureView != null && textureView.isAvailable()) {
            textureViewReference.clear();
            surfaceTexture = null;
            surface = null;
        } else {
            textureViewReference.clear();

            if (surfaceTexture != null) {
                Log.d(TAG, "onStop: surfaceTexture.release()");
                surfaceTexture = null;
            }

            if (surface != null) {
                Log.d(TAG, "onStop: surface.release()");
                surface = null;
            }
        }

    }

    @Override
    public void onUnbind() {
        Log.d(TAG, "onUnbind() called");
        call = null;
        sink = null;
        // After unbinding, setters write into a new Parameters object instead of the call's.
        parameters = new Call.Parameters();

        if (cameraCallback != null) {
            cameraCallback.clear();
        }
    }

    public void onSurfaceTextureAvailable(TextureView textureView, SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureAvailable() called with: textureView = [" + textureView + "], surface = [" + surface + "]");
        // A repeated notification for the texture already in use changes nothing and triggers no
        // restart.
        if (surfaceTexture == surface) {
            Log.d(TAG, "onSurfaceTextureAvailable: same SurfaceTexture");
            return;
        }

        textureViewReference = new WeakReference<>(textureView);
        surfaceTexture = surface;
        // The camera draws its preview into this Surface, which wraps the texture.
        this.surface = new Surface(surfaceTexture);

        // With a new surface, a running capture is restarted (stop, then start) so it draws into
        // the new surface; otherwise a start is attempted.
        if (isStarted) {
            if (!isCapturing) {
                senderHandler.request(SenderHandler.ACTION_START);
            } else {
                senderHandler.request(SenderHandler.ACTION_RESTART);
            }
        }
    }

    @Override
    public void onDeviceAttached(Device device) {
    }

    @Override
    public void onDeviceDetached(Device device) {
    }

    @Override
    public void onDevicePermissionGranted(Device device) {
        Log.d(TAG, "onDevicePermissionGranted() called with: device = [" + device + "]");
        // Retries only when started but not yet capturing; the guards in doStart still decide
        // whether capture proceeds.
        if (isStarted) {
            if (!isCapturing) {
                senderHandler.request(SenderHandler.ACTION_START);
            }
        }
    }

    @Override
    public void onDevicePermissionDenied(Device device) {
    }

    /**
     * Releases the call's producer only when it is this instance, so any other producer set on the
     * call is left alone.
     */
    public void teardown() {
        if (call != null) {
            final VideoModule video = call.video();
            if (video.producer() == this) {
                video.releaseProducer();
            }
        }
    }

    @Override
    public Size getPreviewSize() {
        return previewSize;
    }

    // VideoProducer

    private void doStart() {
        // Runs on the sender thread. Each guard below returns with isCapturing still false, so a
        // later START or RESTART request can try again.
        Log.d(TAG, "doStart() called");

        if (call == null) {
            Log.e(TAG, "doStart: call is null");
            return;
        }

        if (!isStarted) {
            Log.e(TAG, "doStart: !isStarted");
            return;
        }

        if (surfaceTexture == null) {
            Log.e(TAG, "doStart: surfaceTexture is null");
            return;
        }

        if (surface == null) {
            Log.e(TAG, "doStart: surface is null");
            return;
        }

        if (device == null) {
            Log.e(TAG, "doStart: device is null");
            return;
        }

        if (!device.isConnected()) {
            Log.e(TAG, "doStart: device is not connected");
            return;
        }

        final Camera camera = device.getCamera();

        try {
            // The display surface is set before the preview is sized and started.
            camera.setPreviewDisplay(surface);

            // Format
            final VideoModule.Profile videoProfile = parameters.videoProfile();

            if (videoProfile != null) {
                // The profile's high and low values are requested as width and height, and the
                // camera may choose another size. For example, a request for 1280 by 720 that
                // reads back as 1280 by 960 leads to a second call with 1280 by 960, so the camera
                // is set to the size it reports.
                camera.setPreviewSize(videoProfile.high, videoProfile.low);
                final com.lanmezo.uvc.Size realPreviewSize = camera.getPreviewSize();
                if (realPreviewSize != null) {
                    if (realPreviewSize.width != videoProfile.high || realPreviewSize.height != videoProfile.low) {
                        camera.setPreviewSize(realPreviewSize.width, realPreviewSize.height);
                    }
                }
            }

            // After the preview starts, the frame callback is attached; frames reaching onFrame
            // are dropped until previewSize is set below.
            camera.startPreview();

            // Params
            camera.updateCameraParams();

            // FrameCallback
            camera.setFrameCallback(senderHandler, 4);

            // Zoom and focus
            camera.setZoom((int) (parameters.cameraZoom() * 100));
            // The zoom above is sent as the factor times 100, truncated, so 1.5 becomes 150.
            camera.setAutoFocus(parameters.cameraAutofocus());

            // Set only after every camera call has succeeded; an exception leaves the flags
            // unchanged and skips the data-channel message and the callback below.
            isCapturing = true;
            isPaused = false;
        } catch (Exception e) {
            Log.e(TAG, "doStart: ", e);
            return;
        }

        //**** Update flags
        final com.lanmezo.uvc.Size realPreviewSize = camera.getPreviewSize();

        // Falls back to 640 by 480 when the camera reports no size.
        previewSize = (realPreviewSize == null)
                ? new Size(640, 480)
                : new Size(realPreviewSize.width, realPreviewSize.height);


        // Datachannel
        DataChannelAction.STARTED_CAMERA.send();

        // Runs later on the main thread, and is skipped if the listener was collected or cleared
        // by onUnbind.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraCallback != null) {
                    final VideoProducerCameraView.OnCameraCallback tempCameraCallback = cameraCallback.get();
                    if (tempCameraCallback != null) {
                        tempCameraCallback.onCameraStart();
                    }
                }
            }
        });
    }

    /**
     * Runs on the sender thread. Unlike doStart it does not check call, isStarted or the surface,
     * so it still runs from onStop and RESTART after isStarted has gone false.
     */
    private void doStop() {
        Log.d(TAG, "doStop() called");

        if (device == null) {
            Log.e(TAG, "doStart: device is null");
            return;
        }

        if (!device.isConnected()) {
            Log.e(TAG, "doStop: device is not connected");
            return;
        }

        // Datachannel
        DataChannelAction.STOPPED_CAMERA.send();

        // Stop preview
        final Camera camera = device.getCamera();
        try {
            // Detaching the frame callback comes first. If either call throws, isCapturing stays
            // true, but previewSize is still cleared below, so onFrame drops frames.
            camera.setFrameCallback(null, 4);
            camera.stopPreview();
            isCapturing = false;
        } catch (Exception e) {
            Log.e(TAG, "doStop: ", e);
        }

        previewSize = null;

        isPaused = false;

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraCallback != null) {
                    final VideoProducerCameraView.OnCameraCallback tempCameraCallback = cameraCallback.get();
                    if (tempCameraCallback != null) {
                        tempCameraCallback.onCameraStop();
                    }
                }
            }
        });
    }

    @Override
    public void resume() {
        // Posts to the sender thread and does nothing when the producer is not started; pause and
        // snapshot post the same way.
        if (senderHandler != null) {
            senderHandler.sendEmptyMessage(SenderHandler.ACTION_RESUME);
        }
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Reattaches the preview surface that doPause removed. isPaused is cleared before the attempt,
     * so the paused-frame loop ends on its next run and onFrame resumes pushing live frames.
     */
    private void doResume() {
        Log.d(TAG, "doResume() called");

        if (call == null) {
            Log.e(TAG, "doResume: call is null");
            return;
        }

        if (!isStarted) {
            Log.e(TAG, "doResume: !isStarted");
            return;
        }

        if (!isCapturing) {
            Log.e(TAG, "doResume: !isCapturing");
            return;
        }

        if (surfaceTexture == null) {
            Log.e(TAG, "doResume: surfaceTexture is null");
            return;
        }

        if (surface == null) {
            Log.e(TAG, "doResume: surface is null");
            return;
        }

        if (device == null) {
            Log.e(TAG, "doResume: device is null");
            return;
        }

        isPaused = false;

        try {
            device.getCamera().setPreviewDisplay(surface);
            DataChannelAction.STOPPED_HOLD.send();
        } catch (Exception e) {
            log.e("Error while resuming the preview", e);
            // A failed reattach marks the capture as stopped, and the null previewSize makes
            // onFrame drop frames; the resume callback below is still posted.
            isCapturing = false;
            previewSize = null;
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraCallback != null) {
                    final VideoProducerCameraView.OnCameraCallback tempCameraCallback = cameraCallback.get();
                    if (tempCameraCallback != null) {
                        tempCameraCallback.onCameraResume();
                    }
                }
            }
        });

    }

    @Override
    public void pause() {
        if (senderHandler != null) {
            senderHandler.sendEmptyMessage(SenderHandler.ACTION_PAUSE);
        }
    }

    private void doPause() {
        Log.d(TAG, "doPause() called");

        // Pausing needs a running capture, a live sender thread and a connected device; otherwise
        // it returns without notifying the UI.
        if (!isCapturing) {
            return;
        }

        if (senderHandler == null) {
            return;
        }

        if (device == null) {
            return;
        }

        if (!device.isConnected()) {
            return;
        }

        isPaused = true;
        // Detaching the display ends preview drawing, and onFrame now drops frames because
        // isPaused is set, so lastFrame keeps the last live frame. The SEND_FRAME message that
        // follows carries no buffer, so the loop starts from lastFrame.
        device.getCamera().setPreviewDisplay((Surface) null);

        // Keep sending the last frame while paused
        senderHandler.sendEmptyMessage(SenderHandler.ACTION_SEND_FRAME);

        // Datachannel
        DataChannelAction.STARTED_HOLD.send();

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraCallback != null) {
                    final VideoProducerCameraView.OnCameraCallback tempCameraCallback = cameraCallback.get();
                    if (tempCameraCallback != null) {
                        tempCameraCallback.onCameraPause();
                    }
                }
            }
        });
    }

    public void snapshot() {
        if (senderHandler != null) {
            senderHandler.sendEmptyMessage(SenderHandler.ACTION_SNAPSHOT);
        }
    }

    private void doSnapshot() {
        Log.d(TAG, "doSnapshot() called");

        // Same guards as doPause; the snapshot is taken from lastFrame, the most recent frame
        // copied by onFrame.
        if (!isCapturing) {
            return;
        }

        if (senderHandler == null) {
            return;
        }

        if (device == null) {
            return;
        }

        if (!device.isConnected()) {
            return;
        }

        // The call comes from Rtcc's current call rather than the bound field; when there is no
        // file or no call, the method ends here without a callback.
        final File file = saveSnapshot(context, senderHandler.lastFrame, previewSize);
        final Call call = Rtcc.instance().call().get();
        if (file == null || call == null) {
            return;
        }
        final ScreenshareModule screenshare = call.screenshare();

        // No snapshot is shared while a screenshare is being received; otherwise sending starts if
        // needed, and the image is handed over through the parameters' extras as a mode and a file
        // URI.
        if (screenshare.isReceiving()) {
            return;
        }

        if (!screenshare.isSending()) {
            screenshare.start();
        }

        final Bundle extras = parameters.extras();
        extras.putSerializable("SCREENSHARE_MODE", CallActivity.ScreenshareProducerMode.IMAGE_CAMERA);
        extras.putParcelable("SCREENSHARE_URI", Uri.fromFile(file));

        // The snapshot file reaches the UI through onCameraSnapshot on the main thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraCallback != null) {
                    final MyVideoProducerCameraView.OnCameraCallback tempCameraCallback = cameraCallback.get();
                    if (tempCameraCallback != null) {
                        tempCameraCallback.onCameraSnapshot(file);
                    }
                }
            }
        });
    }

    /**
     * Encodes the frame as an NV21 YuvImage of the given size and writes a quality-100 JPEG, named
     * by the current time in milliseconds, into the app's private files directory; at 640 by 480
     * the whole 640 by 480 rectangle is compressed.
     */
    private static File saveSnapshot(Context context, ByteBuffer yuv, Size size) {
        log.d("Snapshot PictureSize:" + size.width + "x" + size.height);
        final String filename = System.currentTimeMillis() + ".jpg";

        FileOutputStream out = null;
        try {
            out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            ((Buffer) yuv).rewind();
            // The buffer was just rewound, so every byte from the start of the frame is copied
            // into the array.
            final byte[] bytes = new byte[yuv.remaining()];
            yuv.get(bytes);
            final YuvImage yuvImage = new YuvImage(bytes, ImageFormat.NV21, size.width, size.height, null);
            yuvImage.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write deletes the partial file and returns null, which doSnapshot treats as
            // nothing to share.
            context.deleteFile(filename);
            return null;
        } finally {
            // Closes the stream if the try block failed before closing it; errors from this close
            // are ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }

        return new File(context.getFilesDir(), filename);
    }

    private void restartOnlyIfAlreadyStarted() {
        if (isStarted && isCapturing && senderHandler != null) {
            senderHandler.request(SenderHandler.ACTION_RESTART);
        }
    }

    /**
     * setProfile and setAutoFocusEnabled use this to apply changed parameters to a running
     * capture.
     */
    private void update() {
        if (senderHandler != null) {
            senderHandler.sendEmptyMessage(SenderHandler.ACTION_UPDATE);
        }
    }

    /**
     * Reapplies the parameters to a running capture on the sender thread: it stops the preview,
     * clears the callback, then repeats the setup from doStart. When nothing is capturing it
     * returns, and the next doStart uses the stored parameters.
     */
    private void doUpdate() {
        Log.d(TAG, "doUpdate() called");

        if (device == null) {
            Log.e(TAG, "doStart: device is null");
            return;
        }

        if (!device.isConnected()) {
            Log.e(TAG, "doUpdate: device is not connected");
            return;
        }

        if (!isCapturing) {
            Log.e(TAG, "doUpdate: !isCapturing");
            return;
        }

        final Camera camera = device.getCamera();

        // Only an unpaused capture is stopped before reconfiguring.
        if (!isPaused) {
            camera.stopPreview();
        }

        camera.setFrameCallback(null, 4);

        // Cleared before reconfiguring, so an exception leaves the capture marked stopped, and
        // setZoom does not touch the camera until an update or start succeeds.
        isCapturing = false;

        // Settings the camera rejects leave it stopped, as a failed start does, instead of
        // throwing on the sender thread.
        try {
            camera.setPreviewDisplay(surface);

            // Format
            final VideoModule.Profile videoProfile = parameters.videoProfile();

            if (videoProfile != null) {
                camera.setPreviewSize(videoProfile.high, videoProfile.low); // Preview size might be different from requested values
                final com.lanmezo.uvc.Size realPreviewSize = camera.getPreviewSize();
                if (realPreviewSize != null) {
                    if (realPreviewSize.width != videoProfile.high || realPreviewSize.height != videoProfile.low) {
                        camera.setPreviewSize(realPreviewSize.width, realPreviewSize.height);
                    }
                }
            }

            // Start preview
            final com.lanmezo.uvc.Size realPreviewSize = camera.getPreviewSize();
            // Here the size is read before startPreview, and it becomes previewSize below with the
            // same 640 by 480 fallback as in doStart.
            camera.startPreview();

            // Params
            camera.updateCameraParams();

            // FrameCallback
            camera.setFrameCallback(senderHandler, 4);

            // Zoom and focus
            camera.setZoom((int) (parameters.cameraZoom() * 100));
            camera.setAutoFocus(parameters.cameraAutofocus());

            // Update flags
            previewSize = (realPreviewSize == null)
                    ? new Size(640, 480)
                    : new Size(realPreviewSize.width, realPreviewSize.height);
            // An update only changes the flags; it sends no data-channel message and no UI
            // callback.
            isCapturing = true;
        } catch (Exception e) {
            Log.e(TAG, "doUpdate: ", e);
        }
    }

    // OnScaleCallback
    public boolean isZoomAvailable() {
        // Zoom gestures are allowed whenever the producer is started, even before capture begins.
        return isStarted();
    }

    @Override
    public void onScale(float scaleFactor) {
        setZoom(scaleFactor);
    }

    // Accessors
    public void setZoom(float zoom) {
        if (log.d) {
            log.d("setZoom(%f)", zoom);
        }

        // The value is stored first, so it applies at the next start even when no capture is
        // running.
        this.parameters.cameraZoom(zoom);

        if (isCapturing && device != null && device.isConnected()) {
            device.getCamera().setZoom((int) (zoom * 100));
            // While capturing, the value sent to the data channel is read back from the camera, so
            // if the camera reports a zoom other than the one requested, the reported value is
            // sent.
            zoom = getZoom();
        }

        // DataChannel
        DataChannelAction.ZOOMED_CAMERA.send(ViewUtils.floatPercentToIntPercent(zoom));
    }

    public void resetZoom() {
        log.d("resetZoom()");

        this.scaleDetector.reset();
        setZoom(0.f);
    }

    public float getZoom() {
        if (this.device != null && device.isConnected()) {
            // Converts the camera's integer zoom back to a factor, so 150 becomes 1.5; without a
            // connected device it reports 0.
            return device.getCamera().getZoom() / 100.f;
        } else {
            return 0.f;
        }
    }

    public boolean isAutofocusAvailable() {
        return true;
    }

    public void setProfile(VideoModule.Profile profile) {
        if (log.d) {
            log.d("setProfile(%s)", profile);
        }

        // Stored even when idle; the UPDATE message reconfigures only a running capture.
        this.parameters.videoProfile(profile);
        update();
    }

    public VideoModule.Profile getProfile() {
        return this.parameters.videoProfile();
    }

    public void setAutoFocusEnabled(boolean enabled) {
        if (log.d) {
            log.d("setAutoFocusEnabled(%b)", enabled);
        }

        this.parameters.cameraAutofocus(enabled);
        update();
    }

    public boolean isAutofocusEnabled() {
        return this.parameters.cameraAutofocus();
    }

    @Override
    public OnScreenDebug onScreenDebug() {
        return debug;
    }

    /**
     * Runs every do* action on its own HandlerThread and receives camera frames as the
     * FrameCallback, keeping a copy of the last frame for pausing and snapshots. It holds the
     * producer weakly, and each action is skipped once the producer is gone.
     */
    private static class SenderHandler extends Handler implements FrameCallback {

        private static final int ACTION_START = 1;
        private static final int ACTION_STOP = 2;
        private static final int ACTION_PAUSE = 3;
        private static final int ACTION_RESUME = 4;
        private static final int ACTION_RESTART = 5;
        private static final int ACTION_SEND_FRAME = 6;
        private static final int ACTION_SNAPSHOT = 7;
        private static final int ACTION_UPDATE = 8;
        private static final int ACTION_TEARDOWN = -1;


        /**
         * The repeat interval for paused frames is 1000 / 30 = 33 ms in integer division, about 30
         * frames per second.
         */
        private static final long TIMEOUT = 1000L / 30;

        private final WeakReference<UvcProducer> reference;
        private final HandlerThread handlerThread;

        /**
         * A direct buffer holding a copy of the most recent live frame; it is replaced when the
         * frame size changes and cleared on teardown.
         */
        private ByteBuffer lastFrame;

        public SenderHandler(UvcProducer producer, HandlerThread handlerThread) {
            super(handlerThread.getLooper());
            this.reference = new WeakReference<>(producer);
            this.handlerThread = handlerThread;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final UvcProducer producer = reference.get();

            switch (msg.what) {
                case ACTION_START: {
                    // Removing queued duplicates collapses several pending start requests into
                    // this single run.
                    removeMessages(ACTION_START);

                    if (producer != null) {
                        producer.doStart();
                    }

                    break;
                }

                case ACTION_STOP: {
                    removeMessages(ACTION_STOP);

                    if (producer != null) {
                        producer.doStop();
                    }

                    break;
                }

                case ACTION_PAUSE: {
                    if (producer != null) {
                        producer.doPause();
                    }

                    break;
                }

                case ACTION_RESUME: {
                    if (producer != null) {
                        producer.doResume();
                    }

                    break;
                }

                case ACTION_RESTART: {
                    if (producer != null) {
                        // Stop and start run back to back on this thread, so no other queued
                        // action runs between them.
                        producer.doStop();
                        producer.doStart();
                    }

                    break;
                }

                case ACTION_SEND_FRAME: {
                    // The first message from doPause has no buffer and falls back to lastFrame;
                    // later messages carry the buffer that sendPausedFrame re-posted.
                    final Object obj = msg.obj;

                    if (obj instanceof ByteBuffer) {
                        sendPausedFrame((ByteBuffer) obj);
                    } else if (lastFrame != null) {
                        sendPausedFrame(lastFrame);
                    }

                    break;
                }

                case ACTION_SNAPSHOT: {
                    if (producer != null) {
                        producer.doSnapshot();
                    }

                    break;
                }

                case ACTION_UPDATE: {
                    if (producer != null) {
                        producer.doUpdate();
                    }

                    break;
                }

                case ACTION_TEARDOWN: {
                    // Drops every pending message, including a scheduled paused frame, so the loop
                    // ends before the looper quits.
                    removeCallbacksAndMessages(null);
                    lastFrame = null;
                    handlerThread.quit();

                    break;
                }
            }
        }

        public void request(int action) {
            sendEmptyMessage(action);
        }

        /**
         * Called for each camera frame. Frames are dropped when the producer, sink or previewSize
         * is missing, or while stopped or paused, which also keeps lastFrame frozen during a
         * pause.
         */
        @Override
        public void onFrame(ByteBuffer buffer) {

            // Preconditions
            final UvcProducer uvcProducer = reference.get();
            if (uvcProducer == null) {
                return;
            }

            final Sink.Video sink = uvcProducer.sink;
            if (sink == null) {
                return;
            }

            final Size previewSize = uvcProducer.previewSize;
            if (previewSize == null) {
                return;
            }

            if (!uvcProducer.isStarted) { // May have been stopped meanwhile
                return;
            }

            if (uvcProducer.isPaused) {
                return;
            }

            if (buffer == null) {
                return;
            }

            // Ok
            if (lastFrame == null || lastFrame.capacity() != buffer.capacity()) {
                // A new direct buffer with the frame's byte order is made on first use or when the
                // frame capacity changes, for example on a switch from 640 by 480 to 1280 by 720;
                // otherwise the existing buffer is rewound and overwritten.
                lastFrame = ByteBuffer.allocateDirect(buffer.capacity());
                lastFrame.order(buffer.order());
            } else {
                ((Buffer) lastFrame).rewind();
            }

            // The frame is pushed to the sink before it is copied into lastFrame.
            sink.push(buffer, previewSize.width, previewSize.height, 0, 0, 2);
            lastFrame.put(buffer);
        }

        /**
         * Pushes a held frame while paused and reschedules itself; it stops rescheduling once the
         * producer is gone or unbound, previewSize is cleared, or the producer is stopped or
         * resumed.
         */
        private void sendPausedFrame(ByteBuffer buffer) {
            // Preconditions
            final UvcProducer uvcProducer = reference.get();
            if (uvcProducer == null) {
                return;
            }

            final Sink.Video sink = uvcProducer.sink;
            if (sink == null) {
                return;
            }

            final Size previewSize = uvcProducer.previewSize;
            if (previewSize == null) {
                return;
            }

            if (!uvcProducer.isStarted) { // May have been stopped meanwhile
                return;
            }

            // Resuming clears isPaused, which ends the loop here.
            if (!uvcProducer.isPaused) {
                return;
            }

            // The copy left lastFrame's position at its end: the whole frame is sent each time.
            ((Buffer) buffer).rewind();
            final long now = System.currentTimeMillis();
            // The next send waits for what remains of the 33 ms interval: a push that takes 10 ms
            // leads to a 23 ms wait, and one that takes 40 ms leads to no wait. If push returns
            // false, the full 33 ms is used.
            final long duration = sink.push(buffer, previewSize.width, previewSize.height, 0, 0, 2)
                    ? Math.max(0, TIMEOUT - (System.currentTimeMillis() - now))
                    : TIMEOUT;

            this.sendMessageDelayed(Message.obtain(this, ACTION_SEND_FRAME, buffer), duration);
        }
    }
}
