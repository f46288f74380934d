/*
 * Tests the USB camera path of the call screen. grant opens the screen, attaches the Device and
 * grants permission, after which the call's video producer is a UvcProducer whose TextureView
 * preview sits in the producer wrapper. Camera work runs on a UsbSenderHandlerThread looper, so
 * settle drains that looper and then the main one, and surfaceAvailable gives the preview a
 * surface as the system would. Assertions count the in-band messages the far side received and the
 * frames on its video sink. tearDown detaches the device and removes the screen as a listener, so
 * the next test starts with neither.
 */
package com.lanmezo.universal.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.MockApi;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.CallScreen;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.Sink;

/**
 * A USB camera attached through the library's stand-in during a call, as the call screen joins it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UvcProducerTest.Nv21Jpeg.class)
public class UvcProducerTest {

    /**
     * The phone's JPEG encoder, which Robolectric lacks: an NV21 image, cropped to rect, at the
     * quality asked.
     */
    @Implements(YuvImage.class)
    public static class Nv21Jpeg {
        /**
         * Robolectric injects the YuvImage whose compressToJpeg is being run.
         */
        @RealObject
        private YuvImage image;

        /**
         * Replaces compressToJpeg: it converts the NV21 pixels inside rect to RGB and writes them
         * with ImageIO at quality / 100. It always returns true.
         */
        @Implementation
        protected boolean compressToJpeg(final Rect rect, final int quality, final OutputStream stream) throws IOException {
            final byte[] yuv = image.getYuvData();
            final int width = image.getWidth();
            final BufferedImage rgb = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
            for (int y = rect.top; y < rect.bottom; y++) {
                for (int x = rect.left; x < rect.right; x++) {
                    // NV21 stores the full Y plane first, then interleaved chroma pairs at half
                    // resolution, using row y / 2 and the column rounded down to even. Worked: at
                    // 640x480, pixel (3,5) reads its pair at 307200 + 2 * 640 + 2 = 308482.
                    final int uv = width * image.getHeight() + y / 2 * width + (x & ~1);
                    // V comes before U in each pair, and both are centred by subtracting 128.
                    // Masking with 0xFF reads the signed bytes as 0..255.
                    final float luma = yuv[y * width + x] & 0xFF, v = (yuv[uv] & 0xFF) - 128, u = (yuv[uv + 1] & 0xFF) - 128;
                    // The usual YUV-to-RGB coefficients are used, with each channel clamped so
                    // Color accepts it.
                    rgb.setRGB(x - rect.left, y - rect.top, new Color(clamp(luma + 1.402f * v),
                            clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u)).getRGB());
                }
            }
            // This uses the first JPEG writer the JVM's ImageIO offers.
            final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            final ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(ImageIO.createImageOutputStream(stream));
            writer.write(null, new IIOImage(rgb, null, null), param);
            return true;
        }

        private static int clamp(final float value) {
            // Rounds first, then clamps into 0..255; for example 300.4 becomes 255 and -3.2
            // becomes 0.
            return Math.max(0, Math.min(255, Math.round(value)));
        }
    }

    @Rule
    public final MockApi api = new MockApi();

    private final Device device = new Device("usb1");
    private final DeviceManager devices = DeviceManager.instance(null);
    private CallActivity screen;

    @After
    public void tearDown() {
        devices.detach(device);
        devices.removeDeviceListener(screen);
    }

    private static List<String> sent() {
        final List<String> sent = new ArrayList<>();
        for (final byte[] data : Rtcc.instance().farSide().inBand()) {
            sent.add(new String(data));
        }
        return sent;
    }

    private static int count(final String message) {
        return Collections.frequency(sent(), message);
    }

    /**
     * The call screen, and the camera granted: its preview is in the producer's place.
     */
    private UvcProducer grant() throws Exception {
        screen = CallScreen.open(api, "", "");
        devices.attach(device);
        devices.grantPermission(device);
        // The producer is read right after the grant, so the switch to UvcProducer happens within
        // grantPermission without a looper run.
        return (UvcProducer) Rtcc.instance().call().get().video().producer();
    }

    private MyVideoProducerWrapper wrapper() {
        return (MyVideoProducerWrapper) screen.findViewById(R.id.universal_call_producer);
    }

    private TextureView preview() {
        // Index 1 is the USB camera's preview; 0 is the phone camera and 2 the player, as noted at
        // 912.
        return (TextureView) wrapper().getChildAt(1);
    }

    /**
     * The system gives the preview its surface.
     */
    private void surfaceAvailable() {
        final SurfaceTexture texture = new SurfaceTexture(0);
        preview().setSurfaceTexture(texture);
        // Calls the listener by hand with a 640x480 size, which is the size the frames and
        // snapshot later report.
        preview().getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
    }

    /**
     * The looper of the producer's sender thread: the newest, as a restarted producer has a new one.
     */
    private static Looper sender() {
        Looper sender = null;
        // Java thread ids increase as threads are created, so the highest id picks the newest
        // sender thread.
        for (final Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("UsbSenderHandlerThread")
                    && (sender == null || looper.getThread().getId() > sender.getThread().getId())) {
                sender = looper;
            }
        }
        return sender;
    }

    /**
     * Runs what the sender thread has queued, then the callbacks it posted to the main thread.
     */
    private static void settle() {
        // The sender looper is drained first because it posts its results to the main thread;
        // draining main first would leave them queued.
        shadowOf(sender()).idle();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void grantedCameraSendsItsFramesHoldsZoomsAndSharesItsSnapshot() throws Exception {
        final UvcProducer uvc = grant();
        surfaceAvailable();
        settle();
        // The phone camera, started with the call, had told that it has no torch.
        assertEquals(Arrays.asList("RTCCTORCHUNAVAILABLE", "RTCCSTARTEDCAMERA"), sent());
        // Stopped and started again, on the surface it had.
        Rtcc.instance().farSide().deliverInBand("RTCCSTOPCAMERA".getBytes());
        // Stopping is awaited through api.until until the third message arrives, rather than
        // through settle.
        api.until(() -> sent().size() == 3);
        Rtcc.instance().farSide().deliverInBand("RTCCSTARTCAMERA".getBytes());
        settle();
        assertEquals(Arrays.asList("RTCCTORCHUNAVAILABLE", "RTCCSTARTEDCAMERA", "RTCCSTOPPEDCAMERA", "RTCCSTARTEDCAMERA"), sent());

        // An NV21 frame of 640x480 is 640 * 480 luma bytes plus half as many chroma bytes, 460800
        // in all.
        final ByteBuffer frame = ByteBuffer.allocateDirect(640 * 480 * 3 / 2);
        assertTrue(device.getCamera().pushFrame(frame));
        final Sink.Video sink = Rtcc.instance().farSide().video();
        // pushFrame reaches the sink without any looper run, so exactly one frame is counted.
        assertEquals(1, sink.frames());
        assertEquals(640, sink.lastWidth());

        // On hold, the frozen frame is sent again about 30 times a second.
        Rtcc.instance().farSide().deliverInBand("RTCCSTARTHOLD".getBytes());
        settle();
        for (int tick = 0; tick < 3; tick++) {
            ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
            shadowOf(sender()).idle();
        }
        // Five frames means the one pushed frame plus four repeats over the 120 ms the clock was
        // advanced.
        assertEquals(5, sink.frames());
        assertTrue(uvc.isPaused());
        Rtcc.instance().farSide().deliverInBand("RTCCSTOPHOLD".getBytes());
        settle();
        // Each hold change is answered exactly once, even though settle ran several times.
        assertEquals(1, count("RTCCSTARTEDHOLD"));
        assertEquals(1, count("RTCCSTOPPEDHOLD"));

        // The camera takes 300 %, and the answer is what it reads back.
        Rtcc.instance().farSide().deliverInBand("RTCCZOOMCAMERA012C".getBytes());
        assertEquals(300, device.getCamera().getZoom());
        assertEquals(1, count("RTCCZOOMEDCAMERA012C"));

        // A snapshot turns the USB camera's current frame into the shared image. The JPEG, the
        // mode and the image producer are all set before the assertions below.
        Rtcc.instance().farSide().deliverInBand("RTCCSTARTSNAPSHOT".getBytes());
        settle();
        assertEquals(1, count("RTCCSTARTEDSNAPSHOT"));
        final Call call = Rtcc.instance().call().get();
        // The JPEG path is kept as a Uri under SCREENSHARE_URI. Its 640 width comes from the
        // 640x480 frame encoded through Nv21Jpeg.
        final File file = new File(((Uri) call.parameters().extras().getParcelable("SCREENSHARE_URI")).getPath());
        assertEquals(640, ImageIO.read(file).getWidth());
        assertSame(CallActivity.ScreenshareProducerMode.IMAGE_CAMERA, call.parameters().extras().getSerializable("SCREENSHARE_MODE"));
        assertSame(screen.findViewById(R.id.universal_call_image), call.screenshare().producer());
        // The snapshot is also queued in the media uploads.
        assertEquals(1, Universal.media().uploads().size());
    }

    @Test
    public void startsQueuedTogetherAndARepeatedGrantStartTheCameraOnce() throws Exception {
        final UvcProducer uvc = grant();
        settle();
        final Looper sender = sender();
        // Pausing the sender looper lets the new surface and the second grant both queue a start
        // before either runs.
        shadowOf(sender).pause();
        surfaceAvailable();
        devices.grantPermission(device);
        shadowOf(sender).unPause();
        // Both queued starts run together here, and the camera still starts once, as counted at
        // 910.
        settle();
        // Granted again while capturing.
        devices.grantPermission(device);
        settle();
        assertEquals(1, count("RTCCSTARTEDCAMERA"));
        assertSame(uvc, Rtcc.instance().call().get().video().producer());
        // The phone camera, the USB camera's preview and the player.
        assertEquals(3, wrapper().getChildCount());
        // A new surface while capturing: the camera stops and starts again on it.
        surfaceAvailable();
        settle();
        assertEquals(1, count("RTCCSTOPPEDCAMERA"));
        assertEquals(2, count("RTCCSTARTEDCAMERA"));

        // Detaching while capturing puts the phone camera view back as producer and removes the
        // preview, leaving two children in the wrapper.
        devices.detach(device);
        assertTrue(Rtcc.instance().call().get().video().producer() instanceof MyVideoProducerCameraView);
        assertEquals(2, wrapper().getChildCount());
    }
}
