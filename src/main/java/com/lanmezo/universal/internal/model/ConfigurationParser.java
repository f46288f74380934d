/*
 * Turns a URL or android.net.Uri into a Configuration by copying its host, a normalized path and a
 * fixed set of query parameters into a Configuration.Builder, then building it. Each parameter is
 * read with getQueryParameter and set only when present. Numeric parameters are parsed, and
 * keyword parameters are mapped to Input enums. A value that fails to parse or matches no keyword
 * leaves that setting untouched, except mode. The invitation parameter is read last because it
 * overwrites role and mode.
 */
package com.lanmezo.universal.internal.model;

import android.net.Uri;
import android.text.TextUtils;

import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;
import com.lanmezo.universal.util.Trace;

public class ConfigurationParser {

    /**
     * Parses the string with Uri.parse and continues with the Uri overload, so both entry points
     * give the same result.
     */
    public static Configuration parse(String url) {
        return parse(Uri.parse(url));
    }

    /**
     * The full URI text goes into both rawReferrer and rawUri. For a repeated key
     * getQueryParameter gives the first value, so appid=a&appid=b sets appid a, and a present but
     * empty key such as pin= sets the empty string. Query lookups need a hierarchical URI; on an
     * opaque one such as mailto:x getQueryParameter throws UnsupportedOperationException.
     */
    public static Configuration parse(Uri uri) {
        Configuration.Builder builder = new Configuration.Builder();

        builder.rawReferrer(uri.toString());

        builder.rawUri(uri.toString());

        String host = uri.getHost();
        // Host is skipped when null or empty, as for a URI with no authority part.
        if (!TextUtils.isEmpty(host)) {
            builder.host(host);
        }
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path)) {
            // Leading slashes collapse to one, so //a/b becomes /a/b, while a/b, as a relative URI
            // gives it, gets one prepended; slashes later in the path are kept.
            if (path.startsWith("/")) {
                builder.path(path.replaceAll("^/+", "/"));
            } else {
                builder.path("/" + path);
            }
        }

        // MODE
        String mode = uri.getQueryParameter("mode");
        // An unrecognized value leaves inputMode null and still calls mode, so mode=xyz hands null
        // to the builder rather than skipping it. Matching is exact and case-sensitive, so PHONE
        // matches nothing.
        if (mode != null) {
            Input.Mode inputMode = null;
            switch (mode) {
                case "phone":
                    inputMode = Input.Mode.PHONE;
                    break;
                case "sixdigits":
                    inputMode = Input.Mode.SIX_DIGITS;
                    break;
                case "joininternal":
                    inputMode = Input.Mode.JOIN_INTERNAL;
                    break;
                case "joinexternal":
                // Both join and joinexternal give JOIN_EXTERNAL.
                case "join":
                    inputMode = Input.Mode.JOIN_EXTERNAL;
                    break;
                case "internal":
                    inputMode = Input.Mode.INTERNAL;
                    break;
                case "host":
                    inputMode = Input.Mode.HOST;
                    break;
                case "waitexternal":
                    inputMode = Input.Mode.WAIT_EXTERNAL;
                    break;
                case "waitinternal":
                    inputMode = Input.Mode.WAIT_INTERNAL;
                    break;
                case "acdexternal":
                    inputMode = Input.Mode.ACD_EXTERNAL;
                    break;
                case "appregister":
                    inputMode = Input.Mode.AGENT_REGISTER;
                    break;
            }
            builder.mode(inputMode);
        }

        // APPID
        String appid = uri.getQueryParameter("appid");
        if (appid != null) {
            builder.appid(appid);
        }

        // UID
        String uid = uri.getQueryParameter("uid");
        if (uid != null) {
            builder.uid(uid);
        }

        // PIN
        String pin = uri.getQueryParameter("pin");
        if (pin != null) {
            builder.pin(pin);
        }

        // TOKEN
        String token = uri.getQueryParameter("token");
        if (token != null) {
            builder.token(token);
        }

        // SUFFIX
        String suffix = uri.getQueryParameter("suffix");
        if (suffix != null) {
            builder.suffix(suffix);
        }

        // HASH
        String hash = uri.getQueryParameter("hash");
        if (hash != null) {
            builder.hash(hash);
        }

        // DISPLAY NAME
        String displayname = uri.getQueryParameter("displayname");
        if (displayname != null) {
            builder.displayName(displayname);
        }

        // LANMEZO
        String lanmezo = uri.getQueryParameter("lanmezo");
        if (lanmezo != null) {
            builder.lanmezo(lanmezo);
        }

        // CALLEEID
        String calleeid = uri.getQueryParameter("calleeid");
        if (calleeid != null) {
            builder.calleeId(calleeid);
        }
        // CALLEETYPE
        String calleeidtype = uri.getQueryParameter("calleeidtype");
        if (calleeidtype != null) {
            // Decimal only: calleeidtype=12 sets 12, while 0xC or an empty value throws
            // NumberFormatException, which goes to Trace.e and leaves calleeType unset.
            try {
                builder.calleeType(Integer.valueOf(calleeidtype));
            } catch (NumberFormatException e) {
                Trace.e(e);
            }
        }

        // EXTERNALTOKEN
        String externaltoken = uri.getQueryParameter("externaltoken");
        if (externaltoken != null) {
            builder.externalToken(externaltoken);
        }

        // EXTRA DATA
        String extraData = uri.getQueryParameter("sendtext");
        // The value comes from the sendtext key, not from a key named after extraData.
        if (extraData != null) {
            builder.extraData(extraData);
        }

        // MPID
        String mpid = uri.getQueryParameter("mpid");
        if (mpid != null) {
            builder.mpid(mpid);
        }

        // TIMEOUT
        String timeout = uri.getQueryParameter("timeout");
        if (timeout != null) {
            // Same decimal rule as calleeidtype, so timeout=30 sets 30 and timeout=abc leaves it
            // unset.
            try {
                builder.timeout(Integer.valueOf(timeout));
            } catch (NumberFormatException e) {
                Trace.e(e);
            }
        }

        // ACDMASK
        String acdmask = uri.getQueryParameter("acdmask");
        if (acdmask != null) {
            try {
                // Read as hexadecimal: ff gives 255 and -1 gives -1, but FFFFFFFFFFFFFFFF
                // overflows a signed long and goes to Trace.e, so the top bit can be set only
                // through a negative value.
                builder.acdMask(Long.parseLong(acdmask, 16));
            } catch (NumberFormatException e) {
                Trace.e(e);
            }
        }

        // ACDVALUE
        String acdvalue = uri.getQueryParameter("acdvalue");
        if (acdvalue != null) {
            try {
                // Same hexadecimal rules as acdmask.
                builder.acdValue(Long.parseLong(acdvalue, 16));
            } catch (NumberFormatException e) {
                Trace.e(e);
            }
        }

        // TOKENLIVESIGHT
        String tokenlivesight = uri.getQueryParameter("tokenlivesight");
        if (tokenlivesight != null) {
            builder.tokenLiveSight(tokenlivesight);
        }

        // ENV
        String env = uri.getQueryParameter("env");
        if (env != null) {
            // The env key fills envLiveSight.
            builder.envLiveSight(env);
        }

        // VIDEO PROFILE
        String videoprofile = uri.getQueryParameter("videoprofile");
        if (videoprofile != null) {
            // Only lowercase sd and md are mapped; any other value, such as SD, leaves
            // videoProfile unset.
            switch (videoprofile) {
                case "sd":
                    builder.videoProfile(Input.VideoProfile.SD);
                    break;
                case "md":
                    builder.videoProfile(Input.VideoProfile.MD);
                    break;
            }
        }

        // VIDEO OUT
        String videoout = uri.getQueryParameter("videoout");
        if (videoout != null) {
            // Only front, rear and no are mapped; other values leave videoOut unset.
            switch (videoout) {
                case "front":
                    builder.videoOut(Input.VideoOut.FRONT);
                    break;
                case "rear":
                    builder.videoOut(Input.VideoOut.REAR);
                    break;
                case "no":
                    builder.videoOut(Input.VideoOut.NO);
                    break;
            }
        }

        // VIDEO OUT STARTUP
        String videooutstartup = uri.getQueryParameter("videooutstartup");
        if (videooutstartup != null) {
            // The on/off switches here and below set TRUE or FALSE and ignore any other value,
            // such as true or 1.
            switch (videooutstartup) {
                case "on":
                    builder.videoOutStartup(Boolean.TRUE);
                    break;
                case "off":
                    builder.videoOutStartup(Boolean.FALSE);
                    break;
            }
        }

        // VIDEO POINTER OUT
        String videoptrout = uri.getQueryParameter("videoptrout");
        if (videoptrout != null) {
            switch (videoptrout) {
                case "on":
                    builder.videoOutPointer(Boolean.TRUE);
                    break;
                case "off":
                    builder.videoOutPointer(Boolean.FALSE);
                    break;
            }
        }

        // MUTE
        String mute = uri.getQueryParameter("mute");
        if (mute != null) {
            switch (mute) {
                case "on":
                    builder.mute(Boolean.TRUE);
                    break;
                case "off":
                    builder.mute(Boolean.FALSE);
                    break;
            }
        }

        // SHARED URL
        String sharedurl = uri.getQueryParameter("sharedurl");
        if (sharedurl != null) {
            builder.sharedUrl(sharedurl);
        }

        // CASEID
        String caseid = uri.getQueryParameter("caseId");
        // The key is caseId with a capital I, and keys match case-sensitively, so caseid= is not
        // read.
        if (caseid != null) {
            builder.caseId(caseid);
        }

        // ROLE
        String role = uri.getQueryParameter("role");
        // A missing role becomes the empty string because a switch on a null String throws
        // NullPointerException; the empty string matches no case, so role stays unset.
        if (role == null) {
            role = "";
        }
        switch (role) {
            case "host":
                builder.role(Input.Role.HOST);
                break;
            case "guest":
                builder.role(Input.Role.GUEST);
                break;
        }

        // CUSTOMER_ID
        String customerid = uri.getQueryParameter("customer_id");
        if (customerid != null) {
            builder.customerId(customerid);
        }
        // PHONE_NUMBER
        String phoneNumber = uri.getQueryParameter("phone_number");
        if (phoneNumber != null) {
            builder.phoneNumber(phoneNumber);
        }
        // INVITATION
        String invitation = uri.getQueryParameter("invitation");
        if (invitation != null) {
            // The three calls run only after Integer.valueOf succeeds, so a non-numeric invitation
            // changes nothing. A valid one overrides role and mode read earlier, so
            // mode=host&role=host&invitation=7 ends with invitation 7, ATTENDEE and JOIN_EXTERNAL.
            try {
                builder.invitation(Integer.valueOf(invitation));
                builder.role(Input.Role.ATTENDEE);
                builder.mode(Input.Mode.JOIN_EXTERNAL);
            } catch (NumberFormatException e) {
                Trace.e(e);
            }
        }

        return builder.build();
    }
}
