/*
 * Exercises LocationService during a guest call: fixes are fed straight into its location
 * callback, then the in-band message, the call's LAST_LOCAL_LOCATION extra and the case report
 * written when the service is destroyed are inspected. activeCall must run before fix or
 * reportedLocation, because both use the controller it creates. The last two tests build the
 * service without a session to check what makes it stop itself.
 */
package com.lanmezo.universal.internal.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.MockApi;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.Callable;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.global.ConnectionEvent;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Rule
    public final MockApi api = new MockApi();

    /**
     * Set by activeCall or by the test itself; fix and reportedLocation fail with a null
     * controller if neither has run.
     */
    private ServiceController<LocationService> controller;

    /**
     * A guest session with case report c9 whose call the far side has answered.
     */
    private void activeCall() throws Exception {
        // These replies cover the reference fetch, the case report creation that yields id c9, and
        // every later update of c9 that reportedLocation reads.
        api.answer("GET attendee/references/REF1", 200, "{\"reference\":{}}");
        api.answer("POST external/case-reports", 201, "{\"caseReport\":{\"id\":\"c9\"}}");
        api.answer("PATCH external/case-reports/c9", 204, "");
        Universal.start("https://x.lanmezo.com/ppr/?lanmezo=REF1&role=guest&uid=u1");
        api.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Rtcc.instance().call().get() != null && Rtcc.instance().farSide().answer();
            }
        });
        api.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Universal.is(Universal.Status.ACTIVE);
            }
        });
        // The service is created only once the call is ACTIVE, so its fixes have a running call to
        // attach to.
        controller = Robolectric.buildService(LocationService.class).create();
    }

    /**
     * Hands the service a fix the way the fused location client does.
     */
    private void fix(final double latitude, final double longitude, final float accuracy) {
        final Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Time 0 is the epoch, so the formatted date falls in 1969 or 1970 depending on the
        // device's zone, which is why the pattern in the first test accepts both years.
        location.setTime(0);
        // The callback is read by reflection from the private field locationCallback, so renaming
        // that field breaks every test that uses fix.
        final LocationCallback callback = ReflectionHelpers.getField(controller.get(), "locationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    /**
     * The location of the next USER_LOCATION report once the service is destroyed.
     */
    private JSONObject reportedLocation() throws Exception {
        // The best fix reaches the case report only when the service is destroyed, so destroy
        // comes before reading the updates.
        controller.destroy();
        // Updates with other states, such as the connection or call states, are skipped until one
        // carries user_location.
        while (true) {
            final JSONObject report = new JSONObject(api.take("PATCH external/case-reports/c9").getBody().readUtf8())
                    .getJSONObject("caseReport");
            if ("user_location".equals(report.optString("state"))) {
                return report.getJSONObject("location");
            }
        }
    }

    @Test
    public void fixGoesToTheFarSideAndBestOneToTheCaseReport() throws Exception {
        activeCall();
        fix(48.8566, 2.3522, 12.7f);

        // The time is written in the device's time zone.
        final String sent = new String(Rtcc.instance().farSide().inBand().get(0));
        // Coordinates are written with six decimals, and the accuracy is written without decimals:
        // 12.7 appears as 12 here, while the case report keeps 12.7.
        assertTrue(sent, sent.matches("RTCCLOCATION48\\.856600:2\\.352200\\|19[67]\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:00 [+-]\\d{4}\\|12"));
        // The extra holds the same text as the in-band message without its RTCCLOCATION prefix.
        assertEquals(sent.substring("RTCCLOCATION".length()),
                Rtcc.instance().call().get().parameters().extras().getString("LAST_LOCAL_LOCATION"));
        final JSONObject location = reportedLocation();
        assertEquals(48.8566, location.getDouble("latitude"), 1e-9);
        assertEquals(12.7, location.getDouble("accuracy"), 1e-6);
    }

    @Test
    public void bestFixIsTheLatestOfTheMostAccurate() throws Exception {
        activeCall();
        // Accuracies 20, 25, 20 and 21: the smallest is 20, held by the first and third fixes, and
        // the later of those two wins, so latitude 3 is reported.
        fix(1, 1, 20);
        fix(2, 2, 25);
        fix(3, 3, 20);
        fix(4, 4, 21);

        // Every fix is sent to the far side whatever its accuracy, one message for each.
        assertEquals(4, Rtcc.instance().farSide().inBand().size());
        assertEquals(3, reportedLocation().getDouble("latitude"), 1e-9);
    }

    @Test
    public void anyConnectionEventStopsTheService() {
        controller = Robolectric.buildService(LocationService.class).create();
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // A CONNECTED event is enough to stop the service, so no particular connection status is
        // needed.
        Rtcc.instance().bus().post(new ConnectionEvent(ConnectionEvent.Status.CONNECTED));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void endedCallStopsTheService() {
        // The call is set up directly on the engine, without a Universal session, so only the
        // call's end can stop the service.
        Rtcc.instance().connect("u1", "User One");
        Rtcc.instance().call().create("agent1", null);
        Rtcc.instance().farSide().answer();
        controller = Robolectric.buildService(LocationService.class).create();

        Rtcc.instance().farSide().endCall();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        Rtcc.instance().disconnect();
    }
}
