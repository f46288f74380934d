/*
 * Groups the library's integer codes into nested final classes, one per kind of value, each
 * pairing public int constants with a static valueOf that turns a code back into its constant's
 * name. Codes are plain ints, so nothing ties a value to its group: 0 is HOST, UNREGISTERED,
 * PERMANENT, INTERNAL, UNKNOWN and SD at once, and the caller must pick the right class to decode
 * with. Every valueOf except DataChannelType's returns null for a code it does not list.
 */
package net.midanex.sdk.internal;

/**
 * All the library internal constants.
 * <br/>Do not manipulate directly these constants.
 *
 */
public final class Constants {
	public static final class DataChannelType {
		public static final int OUT_OF_BAND = 0x2000;
		public static final int IN_BAND = 0x2010;
		public static final int ACK = 0x2030;
		public static String valueOf(final int value) {
            // Case labels must be distinct compile-time constants, so giving two constants of one
            // class the same value stops that class's switch from compiling; this holds for every
            // valueOf in this file.
            switch (value) {
                case OUT_OF_BAND: return "OUT_OF_BAND";
                case IN_BAND: return "IN_BAND";
                case ACK: return "ACK";
            }
            // Unlike the other lookups, an unlisted code comes back as lowercase hex without a 0x
            // prefix instead of null: 0x2020 gives "2020" and -1 gives "ffffffff".
            return Integer.toHexString(value);
        }
	}

	/**
	 * Registration states count up from 0, so valueOf(3) or any negative code gives null.
	 */
	public static final class RegistrationStatus {
		public static final int UNREGISTERED = 0;
		public static final int REGISTERED = 1;
		public static final int ALREADY_REGISTERED = 2;
		public static String valueOf(final int value) {
            switch (value) {
                case UNREGISTERED: return "UNREGISTERED";
                case REGISTERED: return "REGISTERED";
                case ALREADY_REGISTERED: return "ALREADY_REGISTERED";
            }
            return null;
        }
	}

	/**
	 * Action codes are not contiguous: 0 to 8 run in order, DEFAULT takes 9, LIST jumps to 10 and
	 * JOIN_WITH_HASH to 17, so 11 to 16 and everything above 17 decode to null. These codes also
	 * do not match the ordinals of ErrorEvent.Action, where HOST has ordinal 3 against code 0
	 * here.
	 */
	public static final class MeetingPointAction {
		public static final int HOST = 0;
		public static final int JOIN = 1;
		public static final int ACCEPT = 2;
		public static final int DENY = 3;
		public static final int CANCEL = 4;
		public static final int STOP = 5;
		public static final int INVITE = 6;
		public static final int LOCK = 7;
		/**
		 * AUTOACCEPT is 8 here but 9 in MeetingPointControl, so a code decoded with the wrong
		 * class gets the wrong name.
		 */
		public static final int AUTOACCEPT= 8;
		public static final int JOIN_WITH_HASH = 17;
		public static final int LIST = 10;
		/**
		 * Derived from AUTOACCEPT, so DEFAULT is 8 + 1 = 9; if AUTOACCEPT became 9, DEFAULT would
		 * become 10 and clash with LIST in the switch below.
		 */
		public static final int DEFAULT = AUTOACCEPT + 1;
		public static String valueOf(final int value) {
            switch (value) {
                case HOST: return "HOST";
                case JOIN: return "JOIN";
                case ACCEPT: return "ACCEPT";
                case DENY: return "DENY";
                case CANCEL: return "CANCEL";
                case STOP: return "STOP";
                case INVITE: return "INVITE";
                case LOCK: return "LOCK";
                case AUTOACCEPT: return "AUTOACCEPT";
                case JOIN_WITH_HASH: return "JOIN_WITH_HASH";
                case LIST: return "LIST";
                case DEFAULT: return "DEFAULT";
            }
            return null;
        }
	}

	/**
	 * Shares its simple name with the meetingpoint event base class, so code that uses both must
	 * qualify one of them.
	 */
	public static final class MeetingPointEvent {
		public static final int CONFIG = 0x3000;
		public static final int CONTROL = 0x3010;
		public static String valueOf(final int value) {
            switch (value) {
                case CONFIG: return "CONFIG";
                case CONTROL: return "CONTROL";
            }
            return null;
        }
	}

	/**
	 * Control codes start at 1, so 0 decodes to null; DEFAULT is AUTOACCEPT + 1 = 10, and ERROR
	 * sits apart at 0x80 (128), leaving 11 to 127 unnamed.
	 */
	public static final class MeetingPointControl {
		public static final int HOSTED = 1;
		public static final int ACCEPTED = 2;
		public static final int DENIED = 3;
		public static final int CANCELLED = 4;
		public static final int STOPPED = 5;
		public static final int REQUESTED = 6;
		public static final int INVITED = 7;
		public static final int LOCKED = 8;
		public static final int AUTOACCEPT= 9;
		public static final int DEFAULT = AUTOACCEPT + 1;
		public static final int ERROR = 0x80;
		public static String valueOf(final int value) {
            switch (value) {
                case HOSTED: return "HOSTED";
                case ACCEPTED: return "ACCEPTED";
                case DENIED: return "DENIED";
                case CANCELLED: return "CANCELLED";
                case STOPPED: return "STOPPED";
                case REQUESTED: return "REQUESTED";
                case INVITED: return "INVITED";
                case LOCKED: return "LOCKED";
                case AUTOACCEPT: return "AUTOACCEPT";
                case DEFAULT: return "DEFAULT";
                case ERROR: return "ERROR";
            }
            return null;
        }
	}

	/**
	 * Config codes run from 0x1 to 0x5, plus ERROR at 0x80, the same value as
	 * MeetingPointControl.ERROR, so the bare number does not tell which group it came from.
	 */
	public static final class MeetingPointConfig {
		public static final int CREATED = 0x1;
		public static final int UPDATED = 0x2;
		public static final int URL = 0x3;
		public static final int DELETED = 0x4;
		public static final int DETAILS = 0x5;
		public static final int ERROR = 0x80;
		public static String valueOf(final int value) {
            switch (value) {
                case CREATED: return "CREATED";
                case UPDATED: return "UPDATED";
                case URL: return "URL";
                case DELETED: return "DELETED";
                case DETAILS: return "DETAILS";
                case ERROR: return "ERROR";
            }
            return null;
        }
	}

	/**
	 * Meeting point types are 0 to 2; any other code gives null.
	 */
	public static final class MeetingPointType {
		public static final int PERMANENT = 0;
		public static final int SCHEDULED = 1;
		public static final int ADHOC = 2;
		public static String valueOf(final int value) {
            switch (value) {
                case PERMANENT: return "PERMANENT";
                case SCHEDULED: return "SCHEDULED";
                case ADHOC: return "ADHOC";
            }
            return null;
        }
	}

	public static final class UserType {
		public static final int INTERNAL = 0;
		public static final int EXTERNAL = 1;
		public static final int SUFFIX = 2;
		/**
		 * SIX_DIGITS jumps to 6, so codes 3 to 5 give null.
		 */
		public static final int SIX_DIGITS = 6;
		public static String valueOf(final int value) {
            switch (value) {
                case INTERNAL: return "INTERNAL";
                case EXTERNAL: return "EXTERNAL";
                case SUFFIX: return "SUFFIX";
                case SIX_DIGITS: return "SIX_DIGITS";
            }
            return null;
        }
	}

	/**
	 * Device codes run without gaps from 0 to 9, so valueOf names every value in that range and
	 * returns null outside it; ERROR is an ordinary member at 7.
	 */
	public static final class DeviceType {
		public static final int UNKNOWN = 0;
		public static final int PC = 1;
		public static final int MAC = 2;
		public static final int IPAD = 3;
		public static final int IPHONE = 4;
		public static final int APAD = 5;
		public static final int APHONE = 6;
		public static final int ERROR = 7;
		public static final int CONVERSATIONS = 8;
		public static final int LINUX = 9;
		public static String valueOf(final int value) {
            switch (value) {
                case UNKNOWN: return "UNKNOWN";
                case PC: return "PC";
                case MAC: return "MAC";
                case IPAD: return "IPAD";
                case IPHONE: return "IPHONE";
                case APAD: return "APAD";
                case APHONE: return "APHONE";
                case ERROR: return "ERROR";
                case CONVERSATIONS: return "CONVERSATIONS";
                case LINUX: return "LINUX";
            }
            return null;
        }
	}

	/**
	 * Profile codes rise from 0 to 3 in declaration order, with SD lowest and HD highest.
	 */
	public static final class Profile {
		public static final int SD = 0;
		public static final int MD = 1;
		public static final int MHD = 2;
		public static final int HD = 3;
		public static String valueOf(final int value) {
            switch (value) {
                case SD: return "SD";
                case MD: return "MD";
                case MHD: return "MHD";
                case HD: return "HD";
            }
            return null;
        }
	}

	public static final class Direction {
		public static final int SEND = 0x9201;
		public static final int RECV = 0x9202;
		/**
		 * BOTH is numerically SEND | RECV (0x9201 | 0x9202 = 0x9203), but valueOf matches whole
		 * values only and does not split a combined code.
		 */
		public static final int BOTH = 0x9203;
		public static String valueOf(final int value) {
            switch (value) {
                case SEND: return "SEND";
                case RECV: return "RECV";
                case BOTH: return "BOTH";
            }
            return null;
        }
	}

	/**
	 * Declaration order is not numeric order, with INCOMING (0x7110) listed after PAUSED. The
	 * switch matches exact values, so a code such as ACTIVE_WEBRTC (0x7131) decodes to its own
	 * name, not to ACTIVE.
	 */
	public static final class CallStatus {
		public static final int RINGING = 0x7120;
		public static final int ACTIVE = 0x7130;
		public static final int ACTIVE_WEBRTC = 0x7131;
		public static final int ACTIVE_DRIVER = 0x7132;
		public static final int ENDED = 0x7140;
		public static final int LOCAL_ENDED = 0x7141;
		public static final int DEAD_PARTY = 0x7142;
		public static final int PROCEEDING = 0x7150;
		public static final int PAUSED = 0x7160;
		public static final int INCOMING = 0x7110;
		public static final int RECORD_STARTED = 0x71A0;
		public static final int RECORD_PAUSED = 0x71A1;
		public static final int RECORD_STOPPED = 0x71B0;
		public static String valueOf(final int value) {
            switch (value) {
                case RINGING: return "RINGING";
                case ACTIVE: return "ACTIVE";
                case ACTIVE_WEBRTC: return "ACTIVE_WEBRTC";
                case ACTIVE_DRIVER: return "ACTIVE_DRIVER";
                case ENDED: return "ENDED";
                case LOCAL_ENDED: return "LOCAL_ENDED";
                case DEAD_PARTY: return "DEAD_PARTY";
                case PROCEEDING: return "PROCEEDING";
                case PAUSED: return "PAUSED";
                case INCOMING: return "INCOMING";
                case RECORD_STARTED: return "RECORD_STARTED";
                case RECORD_PAUSED: return "RECORD_PAUSED";
                case RECORD_STOPPED: return "RECORD_STOPPED";
            }
            return null;
        }
	}

	/**
	 * Call types sit at the top of the 16-bit range, 0xfffb to 0xffff; 0xfffc and any value
	 * outside this set give null.
	 */
	public static final class CallType {
		public static final int HOST = 0xfffe;
		public static final int ATTENDEE = 0xfffd;
		public static final int SIX_DIGITS = 0xfffb;
		public static final int PHONE = 0xffff;
		public static String valueOf(final int value) {
            switch (value) {
                case HOST: return "HOST";
                case ATTENDEE: return "ATTENDEE";
                case SIX_DIGITS: return "SIX_DIGITS";
                case PHONE: return "PHONE";
            }
            return null;
        }
	}

	/**
	 * Call codes span several ranges, 0x6100, 0x7100 to 0x7300 and 0x9210 to 0x9304, and their
	 * declaration order is not numeric: FLOORLIST (0x7200) comes after PARTICIPANTLIST (0x7201).
	 */
	public static final class Call {
		public static final int PARTICIPANTLIST = 0x7201;
		public static final int FLOORLIST = 0x7200;
		public static final int PARTICIPANTCHANGE = 0x7202;
		public static final int CALL_STATUS = 0x7100;
		public static final int SIP_ID = 0x7300;
		public static final int VIDEO_PROFILE = 0x9210;
		public static final int VIDEO_START = 0x9230;
		public static final int VIDEO_STOP = 0x9240;
		public static final int SHARE_START = 0x9303;
		public static final int SHARE_STOP = 0x9304;
		public static final int CALL_CREATED = 0x6100;
		public static String valueOf(final int value) {
            switch (value) {
                case PARTICIPANTLIST: return "PARTICIPANTLIST";
                case FLOORLIST: return "FLOORLIST";
                case PARTICIPANTCHANGE: return "PARTICIPANTCHANGE";
                case CALL_STATUS: return "CALL_STATUS";
                case SIP_ID: return "SIP_ID";
                case VIDEO_PROFILE: return "VIDEO_PROFILE";
                case VIDEO_START: return "VIDEO_START";
                case VIDEO_STOP: return "VIDEO_STOP";
                case SHARE_START: return "SHARE_START";
                case SHARE_STOP: return "SHARE_STOP";
                case CALL_CREATED: return "CALL_CREATED";
            }
            return null;
        }
	}

	/**
	 * Connection status codes share the 0x11 upper byte with Event.CONNECTION_STATUS (0x1100), yet
	 * this valueOf does not list 0x1100 and returns null for it.
	 */
	public static final class ConnectionStatus {
		public static final int DISCONNECTED = 0x1110;
		public static final int CONNECTED = 0x1120;
		public static final int SERVERUNREACHABLE = 0x1150;
		public static final int AUTHENTICATED = 0x1160;
		public static final int HAP_ERROR = 0x11A3;
		public static final int SPEEDTEST_ERROR = 0x11A4;
		public static final int SPEEDTEST_OK = 0x11A7;
		public static final int SIP_OK = 0x11C0;
		public static final int SIP_NOK = 0x11C1;
		public static String valueOf(final int value) {
            switch (value) {
                case DISCONNECTED: return "DISCONNECTED";
                case CONNECTED: return "CONNECTED";
                case SERVERUNREACHABLE: return "SERVERUNREACHABLE";
                case AUTHENTICATED: return "AUTHENTICATED";
                case HAP_ERROR: return "HAP_ERROR";
                case SPEEDTEST_ERROR: return "SPEEDTEST_ERROR";
                case SPEEDTEST_OK: return "SPEEDTEST_OK";
                case SIP_OK: return "SIP_OK";
                case SIP_NOK: return "SIP_NOK";
            }
            return null;
        }
	}

	/**
	 * Shares its simple name with net.midanex.sdk.event.Event, which the event classes import, so
	 * a file using both must qualify one of them.
	 */
	public static final class Event {
		public static final int CONNECTION_STATUS = 0x1100;
		public static final int AUTHENTICATION_NEEDED = 0x1200;
		public static final int URISIPSTATUS = 0x1500;
		public static String valueOf(final int value) {
            switch (value) {
                case CONNECTION_STATUS: return "CONNECTION_STATUS";
                case AUTHENTICATION_NEEDED: return "AUTHENTICATION_NEEDED";
                case URISIPSTATUS: return "URISIPSTATUS";
            }
            return null;
        }
	}

}
