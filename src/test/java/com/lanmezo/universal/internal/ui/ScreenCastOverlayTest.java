/*
 * Tests screen casting from the call screen: the far side or a button asks for it, the capture
 * permission screen answers, and the screen then runs a ScreenCastOverlay as the call's producer.
 * answer plays that permission screen, overlayWindows counts the views added as application
 * overlays, and lastInBand flushes the main looper before reading the newest reply. The single
 * test walks through a grant, a stop, a refusal and a grant without overlay permission, and each
 * step relies on the state the previous one left behind.
 */
package com.lanmezo.universal.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.lanmezo.universal.R;
import com.lanmezo.universal.agent.MockApi;
import com.lanmezo.universal.internal.view.CallButtonImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

@RunWith(RobolectricTestRunner.class)
public class ScreenCastOverlayTest {

    @Rule
    public final MockApi api = new MockApi();

    /**
     * Idles the main looper first so replies posted there are sent before reading; unlike the
     * other tests' helper, this throws if nothing was sent.
     */
    private static String lastInBand() {
        shadowOf(Looper.getMainLooper()).idle();
        final List<byte[]> sent = Rtcc.instance().farSide().inBand();
        return new String(sent.get(sent.size() - 1));
    }

    /**
     * The capture permission screen's answer; a grant carries the projection's binder, as the
     * system puts it.
     */
    private static void answer(final CallActivity activity, final int resultCode) {
        // The grant carries a binder under the projection extra key, so the screen can build a
        // projection from the result.
        final Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        // Consumes the next intent started for a result, so a capture request must already be
        // pending or the lookup fails.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, new Intent().putExtras(extras));
    }

    /**
     * Counts only views whose window type is TYPE_APPLICATION_OVERLAY, so the call screen's own
     * windows are not counted.
     */
    private static int overlayWindows() {
        final WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        int count = 0;
        for (final View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void grantedCastRunsUnderTheOverlayAndWithoutOverlayPermissionOnlyNotifies() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        final CallActivity activity = CallScreen.open(api, "15", "");
        final Call call = Rtcc.instance().call().get();

        activity.onCallButtonClick(CallButtonImageView.Type.SCREENCAST, false);
        // The request is announced to the far side before any answer from the permission screen.
        assertEquals("RTCCSCREENCAST0", lastInBand());
        answer(activity, Activity.RESULT_OK);
        assertTrue(call.screenshare().producer() instanceof ScreenCastOverlay);
        assertEquals("RTCCSTARTEDSCREENCAST", lastInBand());
        // A granted cast adds exactly one overlay window.
        assertEquals(1, overlayWindows());

        // Where the remote side points (pointer action 14) is marked on the call screen.
        Rtcc.instance().bus().post(new CallOverlay.LocationEvent(0.5f, 0.25f));
        final View marker = activity.findViewById(R.id.universal_call_remote_location);
        final View screen = activity.findViewById(R.id.universal_call_views);
        assertEquals(View.VISIBLE, marker.getVisibility());
        // A vertical position of 0.25 puts the marker's centre a quarter of the way down the call
        // views, within one pixel; the horizontal 0.5 is not checked.
        assertEquals(screen.getHeight() / 4f, marker.getY() + marker.getHeight() / 2f, 1f);

        Rtcc.instance().farSide().deliverInBand("RTCCSTOPSCREENCAST".getBytes());
        assertEquals("RTCCSTOPPEDSCREENCAST", lastInBand());
        assertNull(call.screenshare().producer());
        // Stopping removes both the producer and its overlay window.
        assertEquals(0, overlayWindows());

        Rtcc.instance().farSide().deliverInBand("RTCCSTARTSCREENCAST".getBytes());
        answer(activity, Activity.RESULT_CANCELED);
        // A refusal on the permission screen is reported to the far side and no cast starts.
        assertEquals("RTCCSCREENCAST1", lastInBand());

        // Without overlay permission even a grant does not start the cast; a notification is
        // posted under the overlay-permission id instead.
        ShadowSettings.setCanDrawOverlays(false);
        Rtcc.instance().farSide().deliverInBand("RTCCSTARTSCREENCAST".getBytes());
        answer(activity, Activity.RESULT_OK);
        assertEquals("RTCCSCREENCAST2", lastInBand());
        assertNull(call.screenshare().producer());
        assertNotNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.universal_overlay_permission_notification_id));
    }
}
