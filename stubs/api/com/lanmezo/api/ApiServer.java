// Stand-in for the vendor's REST API server (https://api[-env].lanmezo.com/api/v1.7/): a small
// working server on 127.0.0.1 that keeps its state in memory. Not the real service.
package com.lanmezo.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Answers the endpoints the library calls, under /api/v1.7/, from what it was seeded with and
 * what earlier calls created. The seed is JSON:
 * {"registrations": [{"token", "pin", "login", "displayname"}], "usecases": {the body of
 * GET user/usecases}, "references": {"REF": {the "reference" object of GET attendee/references}},
 * "conferenceInvitations": {"42": {the body of GET external/conferenceInvitations/42}},
 * "propositions": {"p-1": {"reference": "REF", "state": "created"}}}.
 * A registration token and PIN turn into a login and password once; signing in with those gives a
 * session token that every user/ call must carry, and every external/ call must carry a known
 * reference. A seeded conference's case_id is a case from the start. Invitations, notifications,
 * recordings, case reports, agent requests and uploads are kept as they are created and changed;
 * a proposition is accepted or canceled, and an accepted one signed.
 */
public final class ApiServer extends Dispatcher {
    private static final String PREFIX = "/api/v1.7/";
    private static final Pattern TOKEN = Pattern.compile("Token token=\"([^\"]*)\"");
    private static final Pattern REFERENCE = Pattern.compile("Token reference=\"([^\"]*)\"");
    private static final Pattern LOGIN = Pattern.compile("login=\"([^\"]*)\"");

    private final MockWebServer server = new MockWebServer();
    private final JsonObject seed;
    private final Map<String, JsonObject> agents = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, JsonObject> invitations = new HashMap<>();
    private final Map<String, JsonObject> recordings = new HashMap<>();
    private final Map<String, List<JsonObject>> caseReports = new HashMap<>();
    private final Map<String, JsonObject> agentRequests = new HashMap<>();
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private int serviceQualities;

    public ApiServer(final String seed) {
        this.seed = new JsonParser().parse(seed).getAsJsonObject();
        for (final Map.Entry<String, JsonElement> invitation : this.seed.getAsJsonObject("conferenceInvitations").entrySet()) {
            for (final JsonElement conference : invitation.getValue().getAsJsonObject().getAsJsonArray("conferences")) {
                if (conference.getAsJsonObject().has("case_id")) {
                    caseReports.put(conference.getAsJsonObject().get("case_id").getAsString(), new ArrayList<JsonObject>());
                }
            }
        }
        server.setDispatcher(this);
    }

    public void start(final int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /**
     * "METHOD path body" of every request received, in order.
     */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    @Override
    public synchronized MockResponse dispatch(final RecordedRequest request) {
        final byte[] bytes = request.getBody().readByteArray();
        final String body = new String(bytes, StandardCharsets.UTF_8);
        final String path = request.getPath().startsWith(PREFIX) ? request.getPath().substring(PREFIX.length()) : request.getPath();
        received.add(request.getMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
        final String[] parts = path.split("\\?")[0].split("/");
        final String call = request.getMethod() + " " + parts[0] + (parts.length > 1 ? "/" + parts[1] : "");
        final String id = parts.length > 2 ? parts[2] : null;
        final String authorization = request.getHeader("X-Authorization");
        if (parts[0].equals("user") && login(authorization) == null) {
            return answer(401, null);
        }
        if (parts[0].equals("external") && reference(authorization) == null) {
            return answer(401, null);
        }
        final JsonObject json = body.startsWith("{") ? new JsonParser().parse(body).getAsJsonObject() : null;
        switch (call) {
            case "GET attendee/references":
                final JsonObject reference = seed.getAsJsonObject("references").getAsJsonObject(parts[2]);
                return reference == null ? answer(404, null) : answer(200, wrap("reference", reference));
            case "GET external/conferenceInvitations":
                final JsonElement invitation = seed.getAsJsonObject("conferenceInvitations").get(id);
                return invitation == null ? answer(404, null) : answer(200, invitation);
            case "POST serviceQualities":
                return answer(201, wrap("serviceQuality", property("url", "http://127.0.0.1:" + server.getPort() + PREFIX + "serviceQualities/" + ++serviceQualities)));
            case "POST external/agentRequests":
                return requestAgent(reference(authorization));
            case "PUT external/agentRequests":
                return change(agentRequests, id, json.getAsJsonObject("agentRequest"), null);
            case "POST external/notifications":
            case "POST user/notifications":
                notifications.add(json.getAsJsonObject("notification"));
                return answer(201, wrap("notification", property("id", String.valueOf(notifications.size()))));
            case "POST public/appRegister":
                return register(json.getAsJsonObject("register"));
            case "POST public/signIn":
                return signIn(form(body));
            case "GET user/usecases":
                return answer(200, seed.get("usecases"));
            case "PATCH user/uappToken":
                agents.get(login(authorization)).add("uappToken", json.getAsJsonObject("uappToken"));
                return answer(204, null);
            case "POST user/sessions":
                return answer(204, null);
            case "POST user/mobile-invitations":
                return invite(login(authorization), json.getAsJsonObject("mobileInvitation"));
            case "GET user/mobile-invitations":
                return invitations.containsKey(id) ? answer(200, wrap("mobileInvitation", invitations.get(id))) : answer(404, null);
            case "DELETE user/mobile-invitations":
                return answer(invitations.remove(id) != null ? 204 : 404, null);
            case "POST user/recordings":
                final JsonObject recording = json.getAsJsonObject("recording");
                recording.addProperty("id", UUID.randomUUID().toString());
                recordings.put(recording.get("id").getAsString(), recording);
                return answer(201, wrap("recording", recording));
            case "PUT user/recordings":
                return change(recordings, id, json.getAsJsonObject("recording"), "recording");
            case "POST external/case-reports":
            case "POST user/case-reports":
                return openCase(json.getAsJsonObject("caseReport"), reference(authorization));
            case "PATCH external/case-reports":
            case "PATCH user/case-reports":
                if (!caseReports.containsKey(id)) {
                    return answer(404, null);
                }
                caseReports.get(id).add(json.getAsJsonObject("caseReport"));
                return answer(204, null);
            case "PATCH external/propositions":
                return decide(proposition(reference(authorization), id), json.getAsJsonObject("proposition").get("state").getAsString());
            case "POST external/propositions":
                return sign(proposition(reference(authorization), id), request.getHeader("Content-Type"), bytes);
            case "POST user/uploads":
                return upload(login(authorization), authorization, json.getAsJsonObject("upload"));
            default:
                return answer(404, null);
        }
    }

    /**
     * Null unless the proposition was made under that reference.
     */
    private JsonObject proposition(final String reference, final String id) {
        final JsonObject propositions = seed.getAsJsonObject("propositions");
        final JsonObject proposition = propositions != null && id != null ? propositions.getAsJsonObject(id) : null;
        return proposition != null && reference.equals(proposition.get("reference").getAsString()) ? proposition : null;
    }

    /**
     * A created proposition can be accepted or canceled; an accepted one, until it is signed,
     * canceled.
     */
    private static MockResponse decide(final JsonObject proposition, final String state) {
        if (proposition == null) {
            return answer(404, null);
        }
        final String current = proposition.get("state").getAsString();
        if (!("created".equals(current) && ("accepted".equals(state) || "canceled".equals(state))
                || "accepted".equals(current) && "canceled".equals(state) && !proposition.has("signature"))) {
            return answer(409, null);
        }
        proposition.addProperty("state", state);
        return answer(204, null);
    }

    /**
     * An accepted proposition takes one signature: a PNG in the multipart part "signature".
     */
    private static MockResponse sign(final JsonObject proposition, final String contentType, final byte[] body) {
        if (proposition == null) {
            return answer(404, null);
        }
        if (!"accepted".equals(proposition.get("state").getAsString()) || proposition.has("signature")) {
            return answer(409, null);
        }
        final byte[] png = part(contentType, body, "signature", "image/png");
        final byte[] magic = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        if (png == null || png.length < magic.length || !Arrays.equals(magic, Arrays.copyOf(png, magic.length))) {
            return answer(422, null);
        }
        proposition.addProperty("signature", Base64.getEncoder().encodeToString(png));
        return answer(201, null);
    }

    /**
     * The content of the multipart body's part of that name and type, or null.
     */
    private static byte[] part(final String contentType, final byte[] body, final String name, final String type) {
        final Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(contentType != null ? contentType : "");
        if (!boundary.find()) {
            return null;
        }
        // ISO-8859-1 turns each byte into one char and back.
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        for (final String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
            final int end = part.indexOf("\r\n\r\n");
            if (end >= 0 && part.substring(0, end).contains("name=\"" + name + "\"")
                    && part.substring(0, end).contains("Content-Type: " + type)) {
                return part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private MockResponse register(final JsonObject register) {
        final JsonArray registrations = seed.getAsJsonArray("registrations");
        for (int i = 0; i < registrations.size(); i++) {
            final JsonObject registration = registrations.get(i).getAsJsonObject();
            if (registration.get("token").equals(register.get("token")) && registration.get("pin").equals(register.get("pin"))) {
                // A registration token is good for one registration.
                registrations.remove(i);
                final JsonObject agent = registration.deepCopy();
                agent.addProperty("password", UUID.randomUUID().toString());
                agents.put(agent.get("login").getAsString(), agent);
                final JsonObject credentials = new JsonObject();
                credentials.add("login", agent.get("login"));
                credentials.add("password", agent.get("password"));
                return answer(201, credentials);
            }
        }
        return answer(403, null);
    }

    private MockResponse signIn(final Map<String, String> form) {
        final JsonObject agent = agents.get(form.get("user[login]"));
        if (agent == null || !agent.get("password").getAsString().equals(form.get("user[password]"))) {
            return answer(401, null);
        }
        final String token = UUID.randomUUID().toString();
        sessions.put(token, form.get("user[login]"));
        final JsonObject session = new JsonObject();
        session.addProperty("token", token);
        session.add("login", agent.get("login"));
        session.add("displayname", agent.get("displayname"));
        session.addProperty("expiresIn", 3600);
        return answer(200, wrap("session", session));
    }

    /**
     * The guest's link names the agent, the invitation's suffix and the usecase's reference (its
     * hash in the seeded use cases).
     */
    private MockResponse invite(final String login, final JsonObject invitation) {
        String hash = "";
        final JsonArray usecases = seed.getAsJsonObject("usecases").getAsJsonArray("usecases");
        for (final JsonElement usecase : usecases) {
            if (usecase.getAsJsonObject().get("id").equals(invitation.get("usecase"))) {
                hash = usecase.getAsJsonObject().get("hash").getAsString();
            }
        }
        invitation.addProperty("url", "https://x.lanmezo.com/?lanmezo=" + hash + "&role=guest&uid=" + login
                + "&suffix=" + invitation.get("suffix").getAsString());
        invitations.put(invitation.get("suffix").getAsString(), invitation);
        return answer(201, wrap("mobileInvitation", invitation));
    }

    /**
     * Each request waits behind the ones already waiting for the same reference, two minutes each.
     */
    private MockResponse requestAgent(final String reference) {
        int ahead = 0;
        for (final JsonObject request : agentRequests.values()) {
            if (reference.equals(request.get("reference").getAsString()) && "waiting_time".equals(request.get("status").getAsString())) {
                ahead++;
            }
        }
        final JsonObject request = new JsonObject();
        request.addProperty("id", UUID.randomUUID().toString());
        request.addProperty("reference", reference);
        request.addProperty("status", "waiting_time");
        request.addProperty("estimatedTime", 120 * (ahead + 1));
        agentRequests.put(request.get("id").getAsString(), request);
        return answer(201, wrap("agentRequest", request));
    }

    /**
     * A guest is asked for consent when its reference has one.
     */
    private MockResponse openCase(final JsonObject report, final String reference) {
        final String id = UUID.randomUUID().toString();
        caseReports.put(id, new ArrayList<>(Collections.singletonList(report)));
        final JsonObject answer = property("id", id);
        if (reference != null) {
            final JsonObject referenced = seed.getAsJsonObject("references").getAsJsonObject(reference);
            answer.addProperty("showConsent", referenced.has("consent"));
        }
        return answer(201, wrap("caseReport", answer));
    }

    /**
     * An upload names the signed-in agent as well as its session, and is kept under a new id with
     * that agent's login.
     */
    private MockResponse upload(final String login, final String authorization, final JsonObject upload) {
        final Matcher matcher = LOGIN.matcher(authorization);
        if (!matcher.find() || !matcher.group(1).equals(login)) {
            return answer(401, null);
        }
        upload.addProperty("login", login);
        upload.addProperty("id", UUID.randomUUID().toString());
        uploads.put(upload.get("id").getAsString(), upload);
        return answer(201, wrap("upload", property("id", upload.get("id").getAsString())));
    }

    /**
     * Answers with the changed object wrapped under name, or with no body when name is null.
     */
    private MockResponse change(final Map<String, JsonObject> kept, final String id, final JsonObject changes, final String name) {
        final JsonObject object = kept.get(id);
        if (object == null) {
            return answer(404, null);
        }
        for (final Map.Entry<String, JsonElement> change : changes.entrySet()) {
            object.add(change.getKey(), change.getValue());
        }
        return name == null ? answer(204, null) : answer(200, wrap(name, object));
    }

    private String login(final String authorization) {
        final Matcher matcher = TOKEN.matcher(authorization != null ? authorization : "");
        return matcher.find() ? sessions.get(matcher.group(1)) : null;
    }

    private String reference(final String authorization) {
        final Matcher matcher = REFERENCE.matcher(authorization != null ? authorization : "");
        return matcher.find() && seed.getAsJsonObject("references").has(matcher.group(1)) ? matcher.group(1) : null;
    }

    private static Map<String, String> form(final String body) {
        final Map<String, String> fields = new HashMap<>();
        try {
            for (final String field : body.split("&")) {
                final String[] pair = field.split("=", 2);
                fields.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
        return fields;
    }

    private static JsonObject property(final String name, final String value) {
        final JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object;
    }

    private static JsonObject wrap(final String name, final JsonElement content) {
        final JsonObject object = new JsonObject();
        object.add(name, content);
        return object;
    }

    private static MockResponse answer(final int code, final JsonElement body) {
        final MockResponse response = new MockResponse().setResponseCode(code);
        return body == null ? response : response.setHeader("Content-Type", "application/json").setBody(new Gson().toJson(body));
    }
}
