/*
 * Exercises the call screen under Robolectric against a session opened by CallScreen.open, with
 * the SDK's farSide playing the remote party. Tests push in-band commands with deliver and read
 * the screen's replies with lastInBand, so each check is a command followed by the expected
 * acknowledgement. The button and types helpers look up the buttons of a CallButtonBar by type and
 * in bar order, so assertions name button types instead of child indexes. Every test opens its own
 * screen with its own local and remote button lists, and the MockApi rule answers the HTTP calls
 * the session makes.
 */
package com.lanmezo.universal.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Context;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanmezo.universal.R;
import com.lanmezo.universal.agent.MockApi;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.view.CallButtonBar;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.internal.view.MyVideoConsumerThumbnailContainer;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.VideoModule;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    @Rule
    public final MockApi api = new MockApi();

    /**
     * Reads the whole list of messages sent to the far side and decodes only the newest one, so
     * earlier replies are ignored; returns null instead of throwing when nothing was sent yet.
     */
    private static String lastInBand() {
        final List<byte[]> sent = Rtcc.instance().farSide().inBand();
        return sent.isEmpty() ? null : new String(sent.get(sent.size() - 1));
    }

    /**
     * Encodes the command with the platform default charset, the same way lastInBand decodes
     * replies, so plain ASCII commands round-trip unchanged.
     */
    private static void deliver(final String command) {
        Rtcc.instance().farSide().deliverInBand(command.getBytes());
    }

    /**
     * Linear scan that returns the first child of the requested type, or null when the bar lacks
     * it, in which case the calling test fails on its first use of the button; every child is
     * cast, so the bar must hold only CallButtonImageView children.
     */
    private static CallButtonImageView button(final CallActivity activity, final int bar, final CallButtonImageView.Type type) {
        final CallButtonBar buttons = (CallButtonBar) activity.findViewById(bar);
        for (int index = 0; index < buttons.getChildCount(); index++) {
            final CallButtonImageView button = (CallButtonImageView) buttons.getChildAt(index);
            if (button.getType() == type) {
                return button;
            }
        }
        return null;
    }

    /**
     * Joins each child's type with a trailing space and trims the last one, giving for example
     * "MICRO FLASH" for two buttons, or an empty string for an empty bar.
     */
    private static String types(final CallActivity activity, final int bar) {
        final CallButtonBar buttons = (CallButtonBar) activity.findViewById(bar);
        final StringBuilder types = new StringBuilder();
        for (int index = 0; index < buttons.getChildCount(); index++) {
            types.append(((CallButtonImageView) buttons.getChildAt(index)).getType()).append(' ');
        }
        return types.toString().trim();
    }

    @Test
    public void activeCallOpensTheScreenWithBothBarsAndItsEndClosesIt() throws Exception {
        // SHARE_STOP goes before the first share button once; repeats and unknown ordinals drop.
        final CallActivity activity = CallScreen.open(api, "0,16,0,8,99,7", "0,5,11,6");

        // The order in the string is the order of the bar's children, so this checks both which
        // buttons survive the configuration and where they sit.
        assertEquals("MICRO SHARE_STOP SNAPSHOT SHARE_PHOTO HANGUP", types(activity, R.id.universal_call_local_bar));
        assertEquals("MICRO FLASH SHARE_STOP SHARE_MEDIA", types(activity, R.id.universal_call_remote_bar));
        // An activated MICRO button means the microphone is live; later tests see it turn off once
        // the recorder is muted.
        assertTrue(button(activity, R.id.universal_call_local_bar, CallButtonImageView.Type.MICRO).isActivated());
        assertTrue(Rtcc.instance().call().get().video().isSending());

        // Ending the call from the far side is enough to finish the screen, with no user action.
        Rtcc.instance().farSide().endCall();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remoteCommandIsCarriedOutAndAcknowledged() throws Exception {
        CallScreen.open(api, "0", "");
        final Call call = Rtcc.instance().call().get();

        // Each command is answered with its past-tense form, such as STARTMUTE becoming
        // STARTEDMUTE, after the engine state has changed.
        deliver("RTCCSTARTMUTE");
        assertTrue(call.audio().isRecorderMuted());
        assertEquals("RTCCSTARTEDMUTE", lastInBand());

        // 1.17 is a hair under 117 percent as a float: the answer gives back the percent set.
        deliver("RTCCZOOMCAMERA0075");
        // A delta of 0f demands exact float equality with the zoom the command set.
        assertEquals(1.17f, call.parameters().cameraZoom(), 0f);
        assertEquals("RTCCZOOMEDCAMERA0075", lastInBand());

        deliver("RTCCSTOPCAMERA");
        assertFalse(call.video().isSending());
        assertEquals("RTCCSTOPPEDCAMERA", lastInBand());

        // send returns true and appends its argument verbatim after the command prefix.
        assertTrue(DataChannelAction.START_SHARE.send("https://example.com/a"));
        assertEquals("RTCCSTARTSHAREhttps://example.com/a", lastInBand());
    }

    /**
     * Only the rear camera of the camera service has a torch; the front one starts.
     */
    @Test
    public void torchOfTheCameraSideIsAnnouncedAndLitOnlyThere() throws Exception {
        // Registers a single camera "0" that faces back and has a flash; no front camera with a
        // torch exists.
        final CameraCharacteristics rear = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(rear).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(rear).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        final CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", rear);
        final CallActivity activity = CallScreen.open(api, "5", "");
        final CallButtonImageView flash = button(activity, R.id.universal_call_local_bar, CallButtonImageView.Type.FLASH);

        // The screen starts on the front camera, so it announces the torch as unavailable as soon
        // as it opens.
        assertEquals("RTCCTORCHUNAVAILABLE", lastInBand());
        deliver("RTCCSTARTLIGHT");
        // A light request while the torch is unavailable is answered with the same unavailable
        // announcement rather than an acknowledgement, and the FLASH button stays disabled.
        assertEquals("RTCCTORCHUNAVAILABLE", lastInBand());
        assertFalse(flash.isEnabled());

        deliver("RTCCSETCAMERAREAR");
        final List<byte[]> sent = Rtcc.instance().farSide().inBand();
        // Another message follows the availability announcement after the switch, so the
        // announcement is read second from last.
        assertEquals("RTCCTORCHAVAILABLE", new String(sent.get(sent.size() - 2)));
        assertTrue(flash.isEnabled());
        deliver("RTCCSTARTLIGHT");
        assertEquals("RTCCSTARTEDLIGHT", lastInBand());
        // The torch mode of camera "0" in the shadow camera service proves the light was really
        // switched on, not just acknowledged.
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertTrue(flash.isActivated());

        // A rotation changes neither the camera side nor its torch.
        activity.recreate();
        // Runs the work the re-created screen posts to the main looper before its state is
        // checked.
        ShadowLooper.idleMainLooper();
        final MyVideoProducerCameraView camera = (MyVideoProducerCameraView) Rtcc.instance().call().get().video().producer();
        assertNotSame(activity.findViewById(R.id.universal_call_producer_camera), camera);
        // The producer kept by the call is still on the rear camera after the screen is
        // re-created.
        assertEquals(VideoModule.CameraSource.REAR, camera.getSource());
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // The newest message after re-creation still reports the torch as available.
        assertEquals("RTCCTORCHAVAILABLE", lastInBand());
    }

    @Test
    public void localButtonActsOnTheEngineAndIsReportedInTheCase() throws Exception {
        final CallActivity activity = CallScreen.open(api, "0", "");

        final CallButtonImageView micro = button(activity, R.id.universal_call_local_bar, CallButtonImageView.Type.MICRO);
        // A click on the local MICRO button mutes the engine directly, without asking the far
        // side.
        micro.performClick();

        assertTrue(Rtcc.instance().call().get().audio().isRecorderMuted());
        assertFalse(micro.isActivated());
        String report;
        // Takes the PATCH requests for case report c9 in turn and skips those that do not mention
        // micro, since other report updates can be sent first.
        do {
            report = api.take("PATCH external/case-reports/c9").getBody().readUtf8();
        } while (!report.contains("micro"));
        // The report body is passed as the failure message so a wrong report shows its content.
        assertTrue(report, report.contains("\"on\""));
    }

    @Test
    public void remoteButtonAsksTheRemoteSideAndItsAcknowledgementUpdatesTheBar() throws Exception {
        // No local buttons; the remote bar holds MICRO and SHARE_STOP.
        final CallActivity activity = CallScreen.open(api, "", "0,11");
        final CallButtonImageView micro = button(activity, R.id.universal_call_remote_bar, CallButtonImageView.Type.MICRO);
        final CallButtonImageView shareStop = button(activity, R.id.universal_call_remote_bar, CallButtonImageView.Type.SHARE_STOP);
        assertTrue(micro.isActivated());

        micro.performClick();
        assertEquals("RTCCSTARTMUTE", lastInBand());
        // The click only asks the far side; the button keeps its state until an acknowledgement
        // arrives.
        assertTrue(micro.isActivated());

        deliver("RTCCSTARTEDMUTE");
        // The STARTEDMUTE acknowledgement is what turns the remote MICRO button off.
        assertFalse(micro.isActivated());
        micro.performClick();
        // With the remote microphone now shown as muted, the same button asks to stop muting.
        assertEquals("RTCCSTOPMUTE", lastInBand());

        // The far side's screen is stopped from here while it is received.
        assertFalse(shareStop.isEnabled());
        Rtcc.instance().farSide().shareScreen(true);
        assertTrue(shareStop.isEnabled());
        shareStop.performClick();
        // Stopping the far side's screen is asked for with a STOPPICTURE command.
        assertEquals("RTCCSTOPPICTURE", lastInBand());
        Rtcc.instance().farSide().shareScreen(false);
        // SHARE_STOP follows the far side's screen share and is disabled again once it stops.
        assertFalse(shareStop.isEnabled());
    }

    @Test
    public void participantGetsAThumbnailAndTheFullscreenViewGoesBelow() throws Exception {
        final CallActivity activity = CallScreen.open(api, "2", "");
        final FrameLayout views = (FrameLayout) activity.findViewById(R.id.universal_call_views);
        final View producer = activity.findViewById(R.id.universal_call_producer);
        final View consumer = activity.findViewById(R.id.universal_call_consumer);
        final MyVideoConsumerThumbnailContainer thumbnails = (MyVideoConsumerThumbnailContainer) activity.findViewById(R.id.universal_call_thumbnails);

        final Participant participant = Rtcc.instance().farSide().addParticipant("p2");
        final Participant other = Rtcc.instance().farSide().addParticipant("p3");
        // The container's first child is the strip that holds one consumer view per added
        // participant, in join order.
        final ViewGroup strip = (ViewGroup) thumbnails.getChildAt(0);
        // The thumbnail is added as soon as the participant joins, before the main looper runs;
        // visibility is checked only after it idles.
        assertSame(strip.getChildAt(0), participant.videoConsumer());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, strip.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, strip.getChildAt(1).getVisibility());
        // The 96 px strip's thumbnails are shaped as the 120x160 picture-in-picture.
        assertEquals(72, strip.getChildAt(1).getWidth());
        // Side margins narrow the strip below its 144 px row, which then scrolls.
        ((FrameLayout.LayoutParams) thumbnails.getLayoutParams()).setMargins(100, 0, 100, 0);
        thumbnails.requestLayout();
        ShadowLooper.idleMainLooper();
        // A down event at 10,10 goes through interception first, as a real touch would;
        // onTouchEvent returns true only because the narrowed strip now has content to scroll.
        final MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        thumbnails.onInterceptTouchEvent(down);
        assertTrue(thumbnails.onTouchEvent(down));
        Rtcc.instance().farSide().removeParticipant(participant);
        // Removing the first participant drops its thumbnail, and the other participant's view
        // moves to index 0.
        assertEquals(1, strip.getChildCount());
        assertSame(strip.getChildAt(0), other.videoConsumer());
        // The fullscreen consumer view belongs to the first participant left in the call.
        assertSame(consumer, Rtcc.instance().call().get().participants()[0].videoConsumer());
        // A guest's sending camera fills the screen, under the thumbnails and the consumer.
        assertTrue(views.indexOfChild(producer) < views.indexOfChild(thumbnails));
        assertTrue(views.indexOfChild(thumbnails) < views.indexOfChild(consumer));

        // Clicking VIDEO reverses the stacking, so the consumer goes to the bottom and the
        // producer goes on top.
        button(activity, R.id.universal_call_local_bar, CallButtonImageView.Type.VIDEO).performClick();
        assertTrue(views.indexOfChild(consumer) < views.indexOfChild(thumbnails));
        assertTrue(views.indexOfChild(thumbnails) < views.indexOfChild(producer));
    }

    @Test
    public void collimatorCommandShowsTheFramingGuide() throws Exception {
        final CallActivity activity = CallScreen.open(api, "", "");
        final View camera = activity.findViewById(R.id.universal_call_producer_camera);
        // The bitmap takes the camera view's laid-out size, so the view must already be measured
        // when the screen opens.
        final Bitmap bitmap = Bitmap.createBitmap(camera.getWidth(), camera.getHeight(), Bitmap.Config.ARGB_8888);

        camera.draw(new Canvas(bitmap));
        // Before the command the top-left pixel of the camera view is fully transparent.
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));

        deliver("RTCCSTARTCOLLIMATOR");
        assertEquals("RTCCSTARTEDCOLLIMATOR", lastInBand());
        camera.draw(new Canvas(bitmap));
        // Once the guide is on, drawing the view covers that same corner pixel.
        assertTrue(Color.alpha(bitmap.getPixel(0, 0)) > 0);
    }

    @Test
    public void firstMatchingCommandWinsAndItsParameterFollows() {
        // One wrapper is reused across calls; each match overwrites extra with the text after the
        // command prefix.
        final DataChannelAction.Wrapper wrapper = new DataChannelAction.Wrapper();
        assertEquals(DataChannelAction.POINTER, DataChannelAction.valueOf("RTCCPTR006400C8|01|02".getBytes(), wrapper));
        assertEquals("006400C8|01|02", wrapper.extra);
        // RTCCOCRSUCCESS resolves to OCR_SUCCESS, not to OCR with "SUCCESS" as its parameter, so
        // OCR_SUCCESS must be checked before OCR.
        assertEquals(DataChannelAction.OCR_SUCCESS, DataChannelAction.valueOf("RTCCOCRSUCCESS".getBytes(), wrapper));
        assertEquals(DataChannelAction.OCR, DataChannelAction.valueOf("RTCCOCRtext".getBytes(), wrapper));
        assertEquals("text", wrapper.extra);
        // The prefix must start the message; a single leading character means no command matches
        // and null is returned.
        assertNull(DataChannelAction.valueOf("XRTCCERASE".getBytes(), wrapper));
    }

    @Test
    public void barIsUpdatedOnlyWhileTheCallIsActive() throws Exception {
        final CallActivity activity = CallScreen.open(api, "0", "");
        final CallButtonImageView micro = button(activity, R.id.universal_call_local_bar, CallButtonImageView.Type.MICRO);
        final Call call = Rtcc.instance().call().get();
        final CallButtonBar bar = (CallButtonBar) activity.findViewById(R.id.universal_call_local_bar);

        // The call ends before the mute, so the bar no longer follows the engine.
        Rtcc.instance().farSide().endCall();
        call.audio().mute(true);
        bar.update(call);
        // The update after the end is ignored, so MICRO keeps its last active state although the
        // microphone is muted.
        assertTrue(micro.isActivated());
    }
}
