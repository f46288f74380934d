/*
 * Wraps the library's REST calls through a LanmeZoApi obtained per Environment, and reports each
 * outcome through a dedicated callback interface. Reference fetching and invitation lookup build
 * their requests from a Configuration and the environment it selects. The invitation handler then
 * parses the JSON body to find the invited conference and its host member. The agent notification
 * runs through NotifyAgent, which is its own Retrofit callback, while quality-of-service uploads
 * choose an API key from the settings' default environment. FCM token fetching goes through
 * UniversalFcmIntentService and a ResultReceiver instead of HTTP.
 */
package com.lanmezo.universal.internal.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.os.ConfigurationCompat;
import android.support.v4.os.LocaleListCompat;
import android.text.TextUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.agent.model.ExternalNotification;
import com.lanmezo.universal.internal.api.model.QualityOfService;
import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.internal.fcm.UniversalFcmIntentService;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Environment;
import com.lanmezo.universal.util.Trace;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LanmeZoClient {

    private static final String TAG = "LanmeZoClient: ";

    /**
     * Keyed by Environment and passed to ApiGenerator.get on every get call, so every caller in
     * the process shares the same map.
     */
    private static final Map<Environment, LanmeZoApi> apis = new HashMap<Environment, LanmeZoApi>(1);

    public static LanmeZoApi get(Environment environment) {
        return ApiGenerator.get(LanmeZoApi.class, apis, environment);
    }

    /**
     * Falls back in order: the first locale of the application's current resource configuration,
     * then Locale.getDefault(), then English, so callers always get a non-null Locale.
     */
    private static Locale getCurrentLocale() {
        final LocaleListCompat systemLocales = ConfigurationCompat.getLocales(Universal.context().getResources().getConfiguration());
        Locale locale = !systemLocales.isEmpty() ? systemLocales.get(0) : null;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale == null ? Locale.ENGLISH : locale;
    }

    /**
     * Sends the two-letter language of the current locale (for example "fr" for a French device)
     * with the lanmezo id. On success, the body is turned into a Reference and merged into the
     * given configuration. HTTP errors, transport failures and any exception while parsing all end
     * in onFetchReferenceFailure, so the callback is called exactly once.
     */
    public static void fetchReference(final Configuration configuration, final FetchReferenceCallback callback) {
        Trace.d(TAG + "fetchReference()");
        final Environment environment = Environment.with(configuration);
        final String lanmezoId = configuration.lanmezo();
        final String language = getCurrentLocale().getLanguage();
        get(environment).fetchReference(language, lanmezoId).enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    Trace.e(TAG + "fetchReference.onResponse() " + response.code() + " " + response.message());
                    callback.onFetchReferenceFailure();
                } else {
                    Trace.d(TAG + "fetchReference.onResponse()");
                    try {
                        // The URL of the request that was actually sent is passed to
                        // Reference.valueOf together with the body, so the parsed reference knows
                        // which endpoint produced it.
                        final String url = call.request().url().toString();
                        final Reference reference = Reference.valueOf(url, response.body());
                        callback.onFetchReferenceSuccess(reference.toConfiguration(configuration));
                    } catch (final Exception e) {
                        Trace.e(TAG + "fetchReference.onResponse()\n" + Util.printStackTrace(e));
                        callback.onFetchReferenceFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Trace.e(TAG + "fetchReference.onFailure()\n" + Util.printStackTrace(t));
                callback.onFetchReferenceFailure();
            }
        });
    }

    /**
     * The ResultReceiver's Handler is created on the calling thread, so that thread must have a
     * Looper, and the result is delivered back on it.
     */
    public static void fetchFcmToken(Context context, final FetchFcmTokenCallback callback) {
        UniversalFcmIntentService.fetch(context.getApplicationContext(), new ResultReceiver(new Handler()) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                switch (resultCode) {
                    case UniversalFcmIntentService.RESULT_ERROR:
                        callback.onFetchFcmTokenFailure();
                        break;
                    case UniversalFcmIntentService.RESULT_SUCCESS:
                        // A missing or empty token is reported as a failure even when the service
                        // signals success.
                        final String token = resultData.getString(UniversalFcmIntentService.RESULT_TOKEN, null);
                        if (!TextUtils.isEmpty(token)) {
                            callback.onFetchFcmTokenSuccess(token);
                        } else {
                            callback.onFetchFcmTokenFailure();
                        }
                        break;
                    // Any other result code is ignored, so in that case neither callback method
                    // runs.
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The request authenticates with the lanmezo id as a reference header. A null invitation id is
     * sent as 0 rather than being rejected locally.
     */
    public static void fetchInvitation(Configuration config, final InvitationCallback callback) {
        Trace.d(TAG + "fetchInvitation()");
        final Integer invitationId = config.invitation();
        final String reference = Headers.Authorization.REFERENCE.with(config.lanmezo());
        final Environment environment = Environment.with(config);
        get(environment).fetchInvitation(reference, invitationId != null ? invitationId.intValue() : 0).enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    Trace.d(TAG + "fetchInvitation.onResponse()");
                    final String body = response.body();
                    // Expiry is checked first, and each find* helper parses the body on its own.
                    // Only a missing mpid turns a non-expired invitation into a failure; uid,
                    // suffix and caseId may still be null (suffix may be empty) when passed to
                    // onInvitationSuccess.
                    final boolean expired = isExpired(body);
                    if (!expired) {
                        final String mpid = findMpid(body);
                        final String uid = findUid(body);
                        final String suffix = findSuffix(body);
                        final String caseId = findCaseId(body);
                        if (!TextUtils.isEmpty(mpid)) {
                            callback.onInvitationSuccess(mpid, uid, suffix, caseId);
                        } else {
                            callback.onInvitationFailure();
                        }
                    } else {
                        Trace.e(TAG + "fetchInvitation.onResponse() Invitation has expired!");
                        callback.onInvitationFailure();
                    }
                } else {
                    Trace.e(TAG + "fetchInvitation.onResponse() " + response.code() + " " + response.message());
                    callback.onInvitationFailure();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Trace.e(TAG + "fetchInvitation.onFailure()\n" + Util.printStackTrace(t));
                callback.onInvitationFailure();
            }

            // Looks up the conference whose "id" equals conferenceInvitation.conference and treats
            // it as expired when its "expired" field is present, non-null and non-empty. For
            // example,
            // {"conferenceInvitation":{"conference":7},"conferences":[{"id":7,"expired":"x"}]}
            // gives true, while "expired":null or no conference with id 7 gives false.
            private boolean isExpired(String body) {
                try {
                    final JSONObject object = new JSONObject(body);
                    final int conferenceId = object.getJSONObject("conferenceInvitation").getInt("conference");
                    final JSONArray conferences = object.getJSONArray("conferences");
                    for (int i = 0; i < conferences.length(); i++) {
                        final JSONObject conference = conferences.getJSONObject(i);
                        if (conference.getInt("id") == conferenceId) {
                            final String expired = !conference.isNull("expired") ? conference.optString("expired", null) : null;
                            return !TextUtils.isEmpty(expired);
                        }
                    }
                } catch (final JSONException e) {
                    // On error default to NOT EXPIRED
                }
                return false;
            }

            // Returns the first conference whose id matches the invitation's conference, or null
            // when none matches. A body without the expected keys throws JSONException to the
            // caller.
            private JSONObject findConference(String body) throws JSONException {
                final JSONObject object = new JSONObject(body);
                final int conferenceId = object.getJSONObject("conferenceInvitation").getInt("conference");
                final JSONArray conferences = object.getJSONArray("conferences");
                for (int i = 0; i < conferences.length(); i++) {
                    final JSONObject conference = conferences.getJSONObject(i);
                    if (conference.getInt("id") == conferenceId) {
                        return conference;
                    }
                }
                return null;
            }

            // Any parsing failure, a missing "mpi" field or no matching conference all yield null,
            // which fetchInvitation treats as failure.
            private String findMpid(String body) {
                try {
                    final JSONObject conference = findConference(body);
                    return conference != null ? conference.getString("mpi") : null;
                } catch (final Exception e) {}
                return null;
            }

            // Reads "case_id" from the matching conference; errors are swallowed and give null,
            // which is still passed on as a success.
            private String findCaseId(String body) {
                try {
                    final JSONObject conference = findConference(body);
                    return conference != null ? conference.getString("case_id") : null;
                } catch (final Exception e) {
                }
                return null;
            }

            // optString returns an empty string, not null, when "suffix" is absent, so only an
            // unparsable body or a missing conferenceInvitation gives null.
            private String findSuffix(String body) {
                try {
                    final JSONObject object = new JSONObject(body);
                    final JSONObject conferenceInvitation = object.getJSONObject("conferenceInvitation");
                    return conferenceInvitation.optString("suffix");
                } catch (final JSONException e) {
                    return null;
                }
            }

            // Maps the conference's "host" id to the member with the same "id" and returns that
            // member's "login". It returns null when there is no matching conference or member, or
            // when any field is missing.
            private String findUid(String body) {
                try {
                    final JSONObject conference = findConference(body);
                    if (conference != null) {
                        final JSONObject root = new JSONObject(body);
                        final JSONArray members = root.getJSONArray("members");
                        final int hostId = conference.getInt("host");
                        for (int i = 0; i < members.length(); i++) {
                            final JSONObject member = members.getJSONObject(i);
                            if (member.getInt("id") == hostId) {
                                return member.getString("login");
                            }
                        }
                    }
                } catch (final Exception e) {}
                return null;
            }
        });
    }

    /**
     * Exactly one of the two methods is called per fetchReference call; on success it receives the
     * configuration produced from the fetched reference.
     */
    public interface FetchReferenceCallback {

        void onFetchReferenceSuccess(Configuration configuration);

        void onFetchReferenceFailure();

    }

    public interface FetchFcmTokenCallback {

        void onFetchFcmTokenSuccess(String fcmToken);

        void onFetchFcmTokenFailure();
    }

    /**
     * Success always carries a non-empty mpid; the other three values can be null (suffix can also
     * be empty).
     */
    public interface InvitationCallback {

        void onInvitationSuccess(String mpid, String uid, String suffix, String caseId);

        void onInvitationFailure();
    }

    /**
     * Builds a 16-character string whose characters are each drawn uniformly by nextInt(62) from
     * the 62 digits and ASCII letters, giving 62^16 possible values.
     */
    @SuppressLint("TrulyRandom")
    public static String generateRandomSuffix() {
        final char[] charset = "0123456789azertyuiopqsdfghjklmwxcvbnAZERTYUIOPQSDFGHJKLMWXCVBN".toCharArray();
        final SecureRandom random = ApiGenerator.newSecureRandom();
        final StringBuilder builder = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            final int at = random.nextInt(charset.length);
            builder.append(charset[at]);
        }
        return builder.toString();
    }

    /**
     * Each call uses a fresh NotifyAgent, so no state is shared between notifications.
     */
    public static void notifyAgent(Configuration configuration, NotifyAgentCallback callback) {
        new NotifyAgent(configuration, callback).execute();
    }

    public interface NotifyAgentCallback {

        void onNotifyAgentSuccess();

        void onNotifyAgentFailure();
    }

    /**
     * Sends one external notification built from the configuration and forwards the single success
     * or failure to the stored callback.
     */
    public static class NotifyAgent implements Callback<ExternalNotification.Response> {

        private static final String TAG = "NotifyAgent: ";

        private final Configuration configuration;

        private final NotifyAgentCallback callback;

        NotifyAgent(Configuration config, NotifyAgentCallback callback) {
            this.configuration = config;
            this.callback = callback;
        }

        void execute() {
            Trace.d(TAG + "execute()");

            final String lanmezoId = configuration.lanmezo();
            final String uid = configuration.uid();
            final String suffix = configuration.suffix();
            final SecureRandom random = ApiGenerator.newSecureRandom();
            final ExternalNotification.Request.Parameters parameters = new ExternalNotification.Request.Parameters(uid, suffix);
            final ExternalNotification.Request.Message[] messages = new ExternalNotification.Request.Message[]{
                    new ExternalNotification.Request.SmsMessage(uid),
                    new ExternalNotification.Request.NotificationMessage(uid),
            };
            // Both messages, SMS and notification, target the same uid. The uid and suffix are
            // also sent as parameters, along with the case id and the literal mode "direct".
            final ExternalNotification.Request request = new ExternalNotification.Request(lanmezoId, "direct", configuration.caseId(), parameters, messages);
            final String reference = Headers.Authorization.REFERENCE.with(lanmezoId);
            // The request authenticates with the lanmezo id as a reference. It does not use the
            // API keys that uploadQualityOfService uses.
            LanmeZoClient.get(Environment.with(configuration)).notify(reference, request).enqueue(this);
        }

        @Override
        public void onResponse(Call<ExternalNotification.Response> call, Response<ExternalNotification.Response> response) {
            // Any 2xx response counts as success; the response body is not inspected.
            if (response.isSuccessful()) {
                Trace.d(TAG + "onResponse()");
                final ExternalNotification.Response body = response.body();
                callbackOnSuccess();
            } else {
                Trace.e("onResponse() " + response.code() + " " + response.message());
                callbackOnFailure();
            }
        }

        @Override
        public void onFailure(Call<ExternalNotification.Response> call, Throwable t) {
            Trace.e("onFailure()\n" + Util.printStackTrace(t));
            callbackOnFailure();
        }

        private void callbackOnSuccess() {
            callback.onNotifyAgentSuccess();
        }

        private void callbackOnFailure() {
            callback.onNotifyAgentFailure();
        }
    }

    /**
     * The environment comes from the global settings, not from a Configuration, and each known
     * environment maps to its own API key. Any other environment fails immediately without sending
     * a request.
     */
    public static void uploadQualityOfService(final QualityOfService service, final UploadQualityOfServiceCallback callback) {
        final Environment environment = Universal.settings().defaultEnvironment().get();
        final String apiKey;
        switch (environment) {
            case PROD:
                apiKey = Headers.Authorization.API_KEY.with("PROD_API_KEY_PLACEHOLDER");
                break;
            case PPR:
                apiKey = Headers.Authorization.API_KEY.with("PPR_API_KEY_PLACEHOLDER");
                break;
            case QUALIF:
                apiKey = Headers.Authorization.API_KEY.with("QUALIF_API_KEY_PLACEHOLDER");
                break;
            default:
                callback.onUploadQualityOfServiceFailure();
                return;
        }
        get(environment).uploadQualityOfService(apiKey, new QualityOfService.Request(service)).enqueue(new Callback<QualityOfService.Response>() {

            @Override
            public void onResponse(Call<QualityOfService.Response> call, Response<QualityOfService.Response> response) {
                if (!response.isSuccessful()) {
                    Trace.e(TAG + "uploadQualityOfService.onResponse() " + response.code() + " " + response.message());
                    callback.onUploadQualityOfServiceFailure();
                } else {
                    Trace.d(TAG + "uploadQualityOfService.onResponse()");
                    final QualityOfService.Response body = response.body();
                    // A successful response with an empty body still succeeds and passes a null
                    // record URL.
                    callback.onUploadQualityOfServiceSuccess(body != null ? body.url() : null);
                }
            }

            @Override
            public void onFailure(Call<QualityOfService.Response> call, Throwable t) {
                Trace.e(TAG + "uploadQualityOfService.onFailure()\n" + Util.printStackTrace(t));
                callback.onUploadQualityOfServiceFailure();
            }
        });
    }

    /**
     * recordUrl can be null even on success.
     */
    public interface UploadQualityOfServiceCallback {

        void onUploadQualityOfServiceSuccess(String recordUrl);

        void onUploadQualityOfServiceFailure();
    }
}
