/*
 * Runs a real OkHttp client against a local MockWebServer, with the User-Agent interceptor first
 * and the logging interceptor second. ShadowLog then gives back what was logged under the OkHttp
 * tag. Each test sets the logging level it needs and checks one thing: the User-Agent, the request
 * and response lines, the size summaries, long bodies cut to a budget, or bodies left out.
 */
package com.lanmezo.universal.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class HttpLoggingTest {

    /**
     * A fresh server per test, started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The client holds this same instance, so a test can still change its level after the client
     * is built.
     */
    private final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    private OkHttpClient client;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The interceptor order of ApiGenerator: User-Agent first, then logging.
        client = new OkHttpClient.Builder()
                .addInterceptor(new UserAgentInterceptor())
                .addInterceptor(logging)
                .build();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The caller's own User-Agent is sent so the interceptor can be seen to overwrite it; the
     * response is closed to release the connection.
     */
    private void post(final String body) throws Exception {
        client.newCall(new Request.Builder()
                .url(server.url("/api/v1.7/serviceQualities"))
                .header("User-Agent", "host app")
                .post(RequestBody.create(MediaType.parse("application/json"), body))
                .build()).execute().close();
    }

    private static List<ShadowLog.LogItem> logs() {
        return ShadowLog.getLogsForTag("OkHttp");
    }

    /**
     * With no level set, the logging interceptor writes nothing.
     */
    @Test
    public void userAgentReplacesTheCallersValue() throws Exception {
        server.enqueue(new MockResponse());
        post("{}");

        assertEquals("Universal/3.11.0 Rtcc/1.12.0 Mucl/1158 Android/" + Build.VERSION.SDK_INT,
                server.takeRequest().getHeader("User-Agent"));
        assertTrue(logs().isEmpty());
    }

    @Test
    public void userAgentTurnsEveryNonPrintableCodePointIntoAQuestionMark() throws Exception {
        // toHumanReadableAscii is private, so it is reached by reflection, and it is static, hence
        // invoke is called with null.
        final Method ascii = UserAgentInterceptor.class.getDeclaredMethod("toHumanReadableAscii", String.class);
        ascii.setAccessible(true);

        // The accented letter and the emoji each become one question mark. The emoji is two
        // surrogate chars but a single code point.
        assertEquals("Android/?1 ?", ascii.invoke(null, "Android/é1 \uD83D\uDE00"));
        assertEquals("Android/35", ascii.invoke(null, "Android/35"));
    }

    @Test
    public void basicLogsOnlyTheRequestLineAndTheSummary() throws Exception {
        // BASIC logs one message per direction: the request line with the request size, then the
        // status with the response size, never the body text.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        server.enqueue(new MockResponse().setBody("{\"url\":\"record\"}"));
        post("{\"a\":1}");

        assertEquals(2, logs().size());
        assertTrue(logs().get(0).msg.startsWith("--> POST " + server.url("/api/v1.7/serviceQualities")));
        // The request body {"a":1} is 7 characters, and the response body {"url":"record"} is 16.
        assertTrue(logs().get(0).msg.endsWith("(7-byte body)"));
        assertTrue(logs().get(1).msg.contains("<-- 200 OK"));
        assertTrue(logs().get(1).msg.contains("16-byte body)"));
        assertFalse(logs().get(1).msg.contains("record"));
    }

    @Test
    public void bodyLevelShowsHeadersAndTrimsLongBodiesToTheBudget() throws Exception {
        // The END line reports the full 5000 bytes, while the logged body is cut so the whole
        // message stays under 3 KiB plus 100 characters.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        final StringBuilder longBody = new StringBuilder();
        for (int i = 0; i < 5000; i++) {
            longBody.append('x');
        }
        server.enqueue(new MockResponse().setBody(longBody.toString()));
        post("{\"a\":1}");

        final String request = logs().get(0).msg;
        assertTrue(request.contains("Content-Type: application/json; charset=utf-8"));
        assertTrue(request.contains("User-Agent: Universal/3.11.0"));
        assertTrue(request.contains("\n{\"a\":1}\n--> END POST (7-byte body)"));
        final String response = logs().get(1).msg;
        assertTrue(response.endsWith("<-- END HTTP (5000-byte body)"));
        assertTrue(response.length() < 3 * 1024 + 100);
    }

    @Test
    public void bodyLevelLogsAMultipartWhoseFirstPartFillsTheBudget() throws Exception {
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        server.enqueue(new MockResponse());
        client.newCall(new Request.Builder()
                .url(server.url("/api/v1.7/user/uploads"))
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("first", new String(new char[4000]).replace('\0', 'x'))
                        .addFormDataPart("second", "second")
                        .build())
                .build()).execute().close();

        // The request reaches the server once; the log holds a 6-byte body line, the length of the
        // second part's value.
        assertEquals(1, server.getRequestCount());
        assertTrue(logs().get(0).msg.contains("\n(6-byte body)"));
    }

    @Test
    public void bodyLevelOmitsBinaryAndEncodedBodies() throws Exception {
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // A leading zero byte makes the first body binary, 1 plus 4 data bytes giving 5. The br
        // Content-Encoding marks the second as encoded, so neither body text is logged.
        server.enqueue(new MockResponse().setBody(new Buffer().writeByte(0).writeUtf8("data")));
        post("{}");
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "br").setBody("compressed"));
        post("{}");

        // Each exchange logs a request then a response, so indexes 1 and 3 are the two responses.
        assertTrue(logs().get(1).msg.endsWith("<-- END HTTP (binary 5-byte body omitted)"));
        assertTrue(logs().get(3).msg.endsWith("<-- END HTTP (encoded body omitted)"));
    }
}
