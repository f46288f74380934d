/*
 * Checks small parts of the engine SDK. These are the toString of meeting-point, presence and dead
 * events, how PresenceRequestEvent holds its values, and how Utils cleans a uid list. The rest
 * covers the device type by screen size, the version string and the names of protocol codes. The
 * two device tests set the screen size with Robolectric qualifiers; every test stands alone.
 */
package net.midanex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.event.meetingpoint.UpdateEvent;
import net.midanex.sdk.event.presence.PresenceRequestEvent;
import net.midanex.sdk.event.util.DeadEvent;
import net.midanex.sdk.internal.Constants;
import net.midanex.sdk.internal.util.Utils;
import net.midanex.sdk.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EngineSupportTest {

    @Test
    public void eventsDescribeThemselves() {
        final MeetingPoint meetingPoint = new MeetingPoint("mp1");

        assertEquals("RequestEvent{id='mp1', type=JOIN, uid='u1', displayName='null'}",
                new RequestEvent(meetingPoint, RequestEvent.Type.JOIN, "u1", null).toString());
        assertEquals("UpdateEvent{id='mp1'}", new UpdateEvent(meetingPoint).toString());
        assertEquals("DeadEvent{event=class net.midanex.sdk.event.meetingpoint.UpdateEvent}",
                new DeadEvent<>(new UpdateEvent(meetingPoint)).toString());
        // An ErrorEvent with a null meeting point can be built, but its toString throws
        // NullPointerException when it reads the id; the test fails if it does not.
        try {
            new ErrorEvent(null, ErrorEvent.Action.JOIN, "refused").toString();
            fail("a meeting point event without meeting point cannot print its id");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void presenceRequestKeepsItsOwnCopyAndAnswersUnknownUids() {
        final Map<String, Integer> values = new HashMap<>(Collections.singletonMap("u1", 1));
        final PresenceRequestEvent event = new PresenceRequestEvent(values, true);
        // Changing the caller's map after construction does not reach the event, so u2 stays
        // unknown and get returns the default -1.
        values.put("u2", 2);

        assertEquals(1, event.get("u1", -1));
        assertEquals(-1, event.get("u2", -1));
        assertEquals("PresenceRequestEvent{values={u1\u21921}, isRoster=true}", event.toString());
    }

    @Test
    public void uidInputDropsInvalidAndRepeatedUids() {
        assertNull(Utils.consolidateUidInput(null, Logger.ENGINE));
        // A null array gives null; the repeated agent1, the empty string and the uid containing a
        // space are dropped, and the result is sorted first because its order is not relied on.
        final String[] uids = Utils.consolidateUidInput(new String[]{"agent1", "agent1", "", "bad uid", "guest2"}, Logger.ENGINE);
        Arrays.sort(uids);
        assertArrayEquals(new String[]{"agent1", "guest2"}, uids);
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void phoneIsDescribedWithTheAppVersion() {
        final Context context = RuntimeEnvironment.getApplication();

        assertEquals(Constants.DeviceType.APHONE, Utils.findDeviceType(context));
        // The version string is a fixed engine part followed by the app's version name and code
        // joined by a colon.
        assertEquals("1.12.0:8691909|1158|" + Utils.appVersionName(context) + ':' + Utils.appVersionCode(context),
                Utils.version(context));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void tabletIsAnApad() {
        assertEquals(Constants.DeviceType.APAD, Utils.findDeviceType(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void protocolCodesMapToTheirNames() {
        // A code with a name maps to that name; an unnamed DataChannelType code gives its number
        // in hex (0x2020 gives "2020"), while unnamed MeetingPointAction and Profile codes give
        // null, and SEND | RECV gives "BOTH".
        assertEquals("IN_BAND", Constants.DataChannelType.valueOf(Constants.DataChannelType.IN_BAND));
        assertEquals("2020", Constants.DataChannelType.valueOf(0x2020));
        assertEquals("JOIN_WITH_HASH", Constants.MeetingPointAction.valueOf(17));
        assertNull(Constants.MeetingPointAction.valueOf(11));
        assertEquals("BOTH", Constants.Direction.valueOf(Constants.Direction.SEND | Constants.Direction.RECV));
        assertNull(Constants.Profile.valueOf(4));
    }
}
