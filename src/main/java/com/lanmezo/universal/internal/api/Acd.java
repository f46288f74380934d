/*
 * Builds the JSON message that describes this client for a session: use case and product ids from
 * the Configuration, a phone-or-tablet OS tag, fixed mobile flags, the current Rtcc user's display
 * name and IP, and an optional PIN and case id. Each put goes through a safePut overload that
 * prints a JSONException instead of throwing, so a failed put leaves that key out and the rest of
 * the message is still built.
 */
package com.lanmezo.universal.internal.api;

import android.content.Context;
import android.text.TextUtils;

import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.model.Configuration;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

import org.json.JSONException;
import org.json.JSONObject;

public class Acd {
    public static JSONObject createMessage(Context context, Configuration configuration){
        JSONObject message = new JSONObject();
        Reference.Usecase usecase = configuration.usecase();
        // Use case and product are optional; a null one leaves its key absent instead of writing a
        // null id.
        if (usecase != null) {
            safePut(message, "usecase", usecase.id);
        }
        Reference.Product product = configuration.product();
        if (product != null) {
            safePut(message, "product", product.id);
        }
        safePut(message, "isMobile", true);
        // Smallest width in dp does not change with rotation; for example 720 dp gives "apad" and
        // 360 dp gives "aphone".
        int smallestScreenWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
        safePut(message, "os", smallestScreenWidth >= 600 ? "apad" : "aphone");
        safePut(message, "clientMode", "mobileApp");
        User rtccUser = Rtcc.instance().user();
        // The display name and IP are added only when the Rtcc instance currently has a user.
        if (rtccUser != null) {
            safePut(message, "displayname", rtccUser.displayName());
            safePut(message,"ip",rtccUser.ip());
        }
        String pin = configuration.pin();
        // TextUtils.isEmpty treats null and "" alike, so neither an unset nor a blank PIN is sent.
        if (!TextUtils.isEmpty(pin)) {
            safePut(message, "sixDigits", pin);
        }
        String caseId = configuration.caseId();
        if (!TextUtils.isEmpty(caseId)) {
            safePut(message, "caseAttendee", caseId);
        }
        return message;
    }

    private static void safePut(JSONObject jsonObject, String key, int value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void safePut(JSONObject jsonObject, String key, boolean value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void safePut(JSONObject jsonObject, String key, String value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
