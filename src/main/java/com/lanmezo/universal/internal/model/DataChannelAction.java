/*
 * Names each in-band data-channel command and maps it to wire text beginning with RTCC. The enum
 * can send these commands and can recognize received ones. A constant built with one string sends
 * just that text. A constant built with a parameter appends values through a String.format
 * pattern, as POINTER.send(0x4000, 0) sends RTCCPTR40000000. valueOf works the other way: it scans
 * constants in declaration order for the first whose text begins the received bytes and puts the
 * rest in a Wrapper. Every send method returns false without sending while
 * UniversalService.ignoreAndFilterInbandDatachannel is set.
 */
package com.lanmezo.universal.internal.model;

import com.lanmezo.universal.internal.service.UniversalService;

import java.util.Locale;

import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.Rtcc;

public enum DataChannelAction {
    // Inband actions
    POINTER("RTCCPTR", "%04X%04X"),
    DRAW("RTCCDRAW", "%04X%04X"),
    DROP("RTCCDROP", "%04X%04X"),
    /**
     * POINTER2, DRAW2 and DROP2 share bases with POINTER, DRAW and DROP, so valueOf returns the
     * earlier constant for either form, and extra holds the whole parameter. POINTER2.send(1, 2,
     * 3, 4) sends RTCCPTR00010002|03|04.
     */
    POINTER2("RTCCPTR", "%04X%04X|%02X|%02X"),
    DRAW2("RTCCDRAW", "%04X%04X|%02X|%02X"),
    DROP2("RTCCDROP", "%04X%04X|%02X|%02X"),
    ERASE("RTCCERASE"),

    TORCH_AVAILABLE("RTCCTORCHAVAILABLE"),
    TORCH_UNAVAILABLE("RTCCTORCHUNAVAILABLE"),

    START_LIGHT("RTCCSTARTLIGHT"),
    STARTED_LIGHT("RTCCSTARTEDLIGHT"),
    STOP_LIGHT("RTCCSTOPLIGHT"),
    STOPPED_LIGHT("RTCCSTOPPEDLIGHT"),

    START_MUTE("RTCCSTARTMUTE"),
    STARTED_MUTE("RTCCSTARTEDMUTE"),
    STOP_MUTE("RTCCSTOPMUTE"),
    STOPPED_MUTE("RTCCSTOPPEDMUTE"),

    CHANGED_SOUND_TO_SPEAKER("RTCCLOUDSPEAKER"),
    CHANGED_SOUND_TO_HEADSET("RTCCEARSPEAKER"),

    START_HOLD("RTCCSTARTHOLD"),
    STARTED_HOLD("RTCCSTARTEDHOLD"),
    STOP_HOLD("RTCCSTOPHOLD"),
    STOPPED_HOLD("RTCCSTOPPEDHOLD"),

    START_CAMERA("RTCCSTARTCAMERA"),
    STARTED_CAMERA("RTCCSTARTEDCAMERA"),
    STOP_CAMERA("RTCCSTOPCAMERA"),
    STOPPED_CAMERA("RTCCSTOPPEDCAMERA"),
    SET_CAMERA_FRONT("RTCCSETCAMERAFRONT"),
    SETTED_CAMERA_FRONT("RTCCSETTEDCAMERAFRONT"),
    SET_CAMERA_REAR("RTCCSETCAMERAREAR"),
    SETTED_CAMERA_REAR("RTCCSETTEDCAMERAREAR"),
    /**
     * ZOOM_CAMERA.send(16) sends RTCCZOOMCAMERA0010.
     */
    ZOOM_CAMERA("RTCCZOOMCAMERA", "%04X"),
    ZOOMED_CAMERA("RTCCZOOMEDCAMERA", "%04X"),
    FOCUS("RTCCFOCUS"),

    START_LOCATION("RTCCSTARTLOCATION"),
    LOCATION("RTCCLOCATION", DataChannelParser.Location.FORMAT),
    STOP_LOCATION("RTCCSTOPLOCATION"),
    LOCATION_POPUP_ACCEPT("RTCCMSGLOCATION12"),
    LOCATION_POPUP_DENY("RTCCMSGLOCATION11"),
    LOCATION_SERVICES_ENTER("RTCCMSGLOCATION20"),
    LOCATION_SERVICES_ACCEPT("RTCCMSGLOCATION22"),
    LOCATION_SERVICES_DENY("RTCCMSGLOCATION21"),

    START_SCREENCAST("RTCCSTARTSCREENCAST"),
    SCREENCAST_ENTER("RTCCSCREENCAST0"),
    SCREENCAST_ACCEPT("RTCCSCREENCAST2"),
    SCREENCAST_DENY("RTCCSCREENCAST1"),
    STARTED_SCREENCAST("RTCCSTARTEDSCREENCAST"),
    STOP_SCREENCAST("RTCCSTOPSCREENCAST"),
    STOPPED_SCREENCAST("RTCCSTOPPEDSCREENCAST"),

    START_SNAPSHOT("RTCCSTARTSNAPSHOT"),
    STARTED_SNAPSHOT("RTCCSTARTEDSNAPSHOT"),
    SNAPSHOT("RTCCSNAPSHOT"),
    STOP_SNAPSHOT("RTCCSTOPSNAPSHOT"),
    STOPPED_SNAPSHOT("RTCCSTOPPEDSNAPSHOT"),

    START_COLLIMATOR("RTCCSTARTCOLLIMATOR"),
    STARTED_COLLIMATOR("RTCCSTARTEDCOLLIMATOR"),
    STOP_COLLIMATOR("RTCCSTOPCOLLIMATOR"),
    STOPPED_COLLIMATOR("RTCCSTOPPEDCOLLIMATOR"),

    OCR_SUCCESS("RTCCOCRSUCCESS"),
    OCR_ERROR("RTCCOCRERROR"),
    // After the constants whose bases it begins, as valueOf takes the first match.
    OCR("RTCCOCR", "%s"),

    GET_IP_ADDRESS("RTCCGETIP"),
    IP_ADDRESS("RTCCIP", "%s"),

    GET_PROPERTIES("RTCCGETPROPERTIES"),
    PROPERTIES("RTCCPROPERTIES", "%s"),

    GET_STATE("RTCCGETSTATE"),
    STATE("RTCCSTATE", "%s"),

    GET_DEVICE_STATUS("RTCCGETSTATUS"),
    DEVICE_STATUS("RTCCSTATUS", "%s"),

    START_PICTURE("RTCCSTARTPICTURE"),
    STARTED_PICTURE("RTCCSTARTEDPICTURE"),
    SELECT_MEDIA("RTCCSELECTMEDIA"),
    SELECTING_MEDIA("RTCCSELECTINGMEDIA"),
    CANCELLED_MEDIA("RTCCCANCELLEDMEDIA"),
    SELECT_PHOTO("RTCCSELECTPHOTO"),
    SELECTING_PHOTO("RTCCSELECTINGPHOTO"),
    SELECTED_PHOTO("RTCCSELECTEDPHOTO"),
    CANCELLED_PHOTO("RTCCCANCELLEDPHOTO"),
    SELECT_PICTURE("RTCCSELECTPICTURE"),
    SELECTING_PICTURE("RTCCSELECTINGPICTURE"),
    SELECTED_PICTURE("RTCCSELECTEDPICTURE"),
    CANCELLED_PICTURE("RTCCCANCELLEDPICTURE"),
    STOP_PICTURE("RTCCSTOPPICTURE"),
    STOPPED_PICTURE("RTCCSTOPPEDPICTURE"),

    SELECT_VIDEO("RTCCSELECTVIDEO"),
    SELECTING_VIDEO("RTCCSELECTINGVIDEO"),
    SELECTED_VIDEO("RTCCSELECTEDVIDEO"),
    CANCELLED_VIDEO("RTCCCANCELLEDVIDEO"),
    SEEK_PLAYER("RTCCSEEKPLAYER", "%d"),
    STARTED_PLAYER("RTCCSTARTEDPLAYER"),
    STOP_PLAYER("RTCCSTOPPLAYER"),
    STOPPED_PLAYER("RTCCSTOPPEDPLAYER"),
    RESUME_PLAYER("RTCCRESUMEPLAYER"),
    RESUMED_PLAYER("RTCCRESUMEDPLAYER"),
    PAUSE_PLAYER("RTCCPAUSEPLAYER"),
    PAUSED_PLAYER("RTCCPAUSEDPLAYER"),

    START_SHARE("RTCCSTARTSHARE", "%s"),
    STARTED_SHARE("RTCCSTARTEDSHARE"),
    STOP_SHARE("RTCCSTOPSHARE"),
    STOPPED_SHARE("RTCCSTOPPEDSHARE"),

    PROPOSITION("RTCCPROPOSITION", "%s"),

    MESSAGING("RTCCMSGCHAT", "%s");

    /**
     * Prefix every base starts with, checked once before the per-constant scan.
     */
    private static final byte[] RTCC = "RTCC".getBytes();

    /**
     * Wire bytes of the base in the platform default charset; the bases are plain ASCII.
     */
    private final byte[] baseBytes;
    /**
     * Null for constants without a parameter; otherwise base plus pattern, so formatted text
     * already starts with the base.
     */
    private final String format;

    DataChannelAction(String base) {
        baseBytes = base.getBytes();
        format = null;
    }

    DataChannelAction(String base, String parameter) {
        baseBytes = base.getBytes();
        this.format = base + parameter;
    }

    /**
     * Sends only the base bytes through the data channel of Rtcc.instance() and returns what
     * sendInBand returns.
     */
    public boolean send() {
        if (UniversalService.ignoreAndFilterInbandDatachannel) {
            return false;
        }
        return Rtcc.instance().dataChannel().sendInBand(baseBytes);
    }

    public boolean send(DataChannelModule module) {
        if (UniversalService.ignoreAndFilterInbandDatachannel) {
            return false;
        }
        // A null module gives false with nothing sent.
        return module != null && module.sendInBand(baseBytes);
    }

    public boolean send(Object... args) {
        if (UniversalService.ignoreAndFilterInbandDatachannel) {
            return false;
        }
        // Needs a constant built with a parameter, as format is null for the others. Locale.US
        // keeps numbers such as %d and %.6f in ASCII digits with a dot, whatever the device
        // locale.
        byte[] bytes = String.format(Locale.US, format, args).getBytes();
        return Rtcc.instance().dataChannel().sendInBand(bytes);
    }

    public boolean send(DataChannelModule module, Object... args) {
        if (UniversalService.ignoreAndFilterInbandDatachannel) {
            return false;
        }
        byte[] bytes = String.format(Locale.US, format, args).getBytes();
        // Formats before checking module, so a null module still returns false after formatting.
        return module != null && module.sendInBand(bytes);
    }

    /**
     * The wrapper must not be null once a constant matches, since extra is written on it; with no
     * match it keeps its old value and null is returned.
     */
    public static DataChannelAction valueOf(byte[] data, Wrapper wrapper) {
        // Rejects data that is null, shorter than four bytes or not starting with RTCC.
        if (!startWith(data, RTCC, 0)) {
            return null;
        }
        final int offset = RTCC.length;
        // Checks for each command
        for (DataChannelAction action : values()) {
            // Offset 4 skips re-checking RTCC. For example, RTCCPTR40000000 first matches POINTER
            // and extra becomes 40000000.
            if (startWith(data, action.baseBytes, offset)) {
                // We found one command
                // Check if the command has parameter
                if (action.format == null) {
                    // Wrapper contains no parameter
                    wrapper.extra = null;
                    return action;
                }
                // Wrapper contains parameter
                wrapper.extra = new String(data, action.baseBytes.length, data.length - action.baseBytes.length);
                return action;
            }
        }
        return null;
    }

    private static boolean startWith(byte[] data, byte[] bytes, int offset) {
        if (data == null || bytes == null || data.length < bytes.length) {
            return false;
        }
        // Compares both arrays at the same indices from offset to bytes.length - 1, so offset only
        // skips a prefix already known to match, and data longer than bytes still matches.
        for (int i = offset, l = bytes.length; i < l; ++i) {
            if (data[i] != bytes[i]) {
                return false;
            }
        }
        return true;
    }

    public final static class Wrapper {
        /**
         * Set by valueOf to the text after the matched base, or to null for a constant without a
         * parameter.
         */
        public String extra;
    }

}
