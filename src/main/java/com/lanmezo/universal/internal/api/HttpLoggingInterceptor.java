package com.lanmezo.universal.internal.api;

import a.c;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.aa;
import okhttp3.ab;
import okhttp3.ac;
import okhttp3.ad;
import okhttp3.i;
import okhttp3.internal.c.e;
import okhttp3.s;
import okhttp3.u;
import okhttp3.v;
import okhttp3.w;
import okhttp3.y;

/**
 * Logs each request and its response at the configured Level through Log.i under the tag "OkHttp".
 * Body text is trimmed so each entry stays near 3 * 1024 characters.
 */
public final class HttpLoggingInterceptor implements u {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TAG = "OkHttp";

    public enum Level {
        NONE,
        BASIC,
        HEADERS,
        BODY
    }

    /**
     * volatile so that a setLevel call from another thread is seen by the next intercept call.
     */
    private volatile Level level = Level.NONE;

    public HttpLoggingInterceptor setLevel(Level level) {
        if (level == null) throw new NullPointerException("level == null. Use Level.NONE instead.");
        this.level = level;
        return this;
    }

    public Level getLevel() {
        return level;
    }

    private static void log(String message) {
        Log.i(TAG, message);
    }

    @Override
    public ac intercept(u.a_2 chain) throws IOException {
        StringBuilder stringBuilder = new StringBuilder(1024);

        // Read once so that a concurrent setLevel cannot change the level partway through one
        // request.
        Level level = this.level;

        aa request = chain.a();
        // At NONE, no text is built and nothing is logged.
        if (level == Level.NONE) {
            return chain.a(request);
        }

        boolean logBody = level == Level.BODY;
        // BODY implies headers as well. BASIC logs only the request line, the body size and a
        // one-line response summary.
        boolean logHeaders = logBody || level == Level.HEADERS;

        ab requestBody = request.d();
        boolean hasRequestBody = requestBody != null;

        i connection = chain.b();
        stringBuilder.append("--> ").append(request.b()).append(' ')
                .append(request.a()).append(' ')
                .append(connection != null ? connection.a() : "");
        if (!logHeaders && hasRequestBody) {
            stringBuilder.append('\n').append(" (").append(requestBody.b()).append("-byte body)");
        }

        if (logHeaders) {
            if (hasRequestBody) {
                appendFirstHeaders(stringBuilder, requestBody);
            }

            appendHeaders(stringBuilder, request.c());

            if (logBody && hasRequestBody) {
                if (bodyEncoded(request.c())) {
                    stringBuilder.append('\n').append("--> END ").append(request.b()).append(" (encoded body omitted)");
                } else  if (requestBody instanceof w) {
                    w multipart = (w) requestBody;
                    for (w.b_2 part : multipart.d()) {
                        stringBuilder.append("\n--").append(multipart.c());
                        ab partBody = part.b();
                        boolean hasPartBody = partBody != null;
                        if (hasPartBody) {
                            appendFirstHeaders(stringBuilder, partBody);
                        }
                        appendHeaders(stringBuilder, part.a());
                        // A part without a body still gets a line break, so the next boundary line
                        // starts on its own line.
                        if (!hasPartBody) {
                            stringBuilder.append('\n');
                        } else if (bodyEncoded(part.a())) {
                            stringBuilder.append('\n').append("(encoded body omitted)");
                        } else {
                            c buffer = new c();
                            partBody.a(buffer);

                            if (isPlaintext(buffer)) {
                                long byteCount = buffer.b();
                                int availableChars = stringBuilder.length();
                                // Trims the body so the builder plus the body stays within 3 *
                                // 1024. For example, with 1,000 chars already built and a
                                // 5,000-byte body, byteCount becomes 2,072.
                                if (availableChars + byteCount > 3 * 1024) {
                                    byteCount = 3 * 1024 - availableChars;
                                }
                                stringBuilder.append('\n').append(buffer.a(byteCount, getCharset(partBody.a())));
                                stringBuilder.append('\n').append("(").append(partBody.b()).append("-byte body)");
                            } else {
                                stringBuilder.append('\n').append("(binary ").append(partBody.b()).append("-byte body omitted)");
                            }
                        }
                    }

                    stringBuilder.append('\n').append("--").append(multipart.c()).append("--").append('\n');
                    stringBuilder.append("--> END ").append(request.b()).append(" (").append(requestBody.b()).append("-byte body)");
                } else {
                    c buffer = new c();
                    requestBody.a(buffer);

                    if (isPlaintext(buffer)) {
                        long byteCount = buffer.b();
                        int availableChars = stringBuilder.length();
                        if (availableChars + byteCount > 3 * 1024) {
                            byteCount = 3 * 1024 - availableChars;
                        }
                        stringBuilder.append('\n').append(buffer.a(byteCount, getCharset(requestBody.a())));
                        stringBuilder.append('\n').append("--> END ").append(request.b()).append(" (").append(requestBody.b()).append("-byte body)");
                    } else {
                        stringBuilder.append('\n').append("--> END ").append(request.b()).append(" (binary ").append(requestBody.b()).append("-byte body omitted)");
                    }
                }
            } else {
                stringBuilder.append('\n').append("--> END ").append(request.b());
            }
        }
        // The request is logged before it is sent, so it appears even when the call then fails.
        log(stringBuilder.toString());

        // The builder is reused for the response, so its 3 * 1024 budget starts from zero again.
        stringBuilder.setLength(0);

        long startNs = System.nanoTime();
        ac response;
        try {
            response = chain.a(request);
        } catch (Exception e) {
            log("<-- HTTP FAILED: " + request.b()
                    + ' ' + request.a()
                    + ' ' + ((connection != null) ? connection.a() : y.HTTP_1_1)
                    + ' ' + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        ad responseBody = response.h();
        long contentLength = responseBody.b();
        // A length of -1 is printed as "unknown-length".
        String bodySize = contentLength != -1 ? contentLength + "-byte" : "unknown-length";
        stringBuilder.append('\n').append("<-- ").append(response.c());
        stringBuilder.append(response.e().isEmpty() ? "" : (' ' + response.e()))
                .append(' ').append(response.a().a()).append(" (").append(tookMs).append("ms")
                .append(!logHeaders ? ", " + bodySize + " body" : "").append(')');

        if (logHeaders) {
            s headers = response.g();
            int headersSize = headers.a();
            for (int i = 0; i < headersSize; i++) {
                stringBuilder.append('\n').append(headers.a(i)).append(": ").append(headers.b(i));
            }

            if (!logBody || !e.b(response)) {
                stringBuilder.append('\n').append("<-- END HTTP");
            } else {
                if (bodyEncoded(response.g())) {
                    stringBuilder.append('\n').append("<-- END HTTP (encoded body omitted)");
                } else {
                    a.e source = responseBody.c();
                    source.b(Long.MAX_VALUE); // Buffer the entire body.

                    c buffer = source.c();

                    // A binary body is logged by size only, and the response is returned early.
                    if (!isPlaintext(buffer)) {
                        stringBuilder.append('\n').append("<-- END HTTP (binary ").append(buffer.b()).append("-byte body omitted)");
                        log(stringBuilder.toString());
                        return response;
                    }

                    // A declared length of 0 skips the body text but still writes the END line.
                    if (contentLength != 0) {
                        c copy = buffer.u();
                        long byteCount = copy.b();
                        int availableChars = stringBuilder.length();
                        if (availableChars + byteCount > 3 * 1024) {
                            byteCount = 3 * 1024 - availableChars;
                        }
                        stringBuilder.append('\n').append(copy.a(byteCount, getCharset(responseBody.a())));
                    }

                    // Reports the full size of buffer, not the trimmed byteCount.
                    stringBuilder.append('\n').append("<-- END HTTP (").append(buffer.b()).append("-byte body)");
                }
            }
        }

        log(stringBuilder.toString());

        return response;
    }

    /**
     * Writes Content-Type and Content-Length taken from the body itself, skipping each when it is
     * null or -1. appendHeaders leaves those two names out, so they are never printed twice.
     */
    private static void appendFirstHeaders(StringBuilder stringBuilder, ab requestBody) throws IOException {
        if (requestBody.a() != null) {
            stringBuilder.append('\n').append("Content-Type: ").append(requestBody.a());
        }
        if (requestBody.b() != -1) {
            stringBuilder.append('\n').append("Content-Length: ").append(requestBody.b());
        }
    }

    /**
     * Null headers add nothing. The name check ignores case, so "content-length" is skipped too.
     */
    private static void appendHeaders(StringBuilder stringBuilder, s headers) {
        if (headers == null) return;

        int headersSize = headers.a();
        for (int i = 0; i < headersSize; i++) {
            String name = headers.a(i);
            if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                stringBuilder.append('\n').append(name).append(": ").append(headers.b(i));
            }
        }
    }

    /**
     * Falls back to UTF-8 when there is no content type.
     */
    private static Charset getCharset(v contentType) {
        return contentType != null ? contentType.a(UTF8) : UTF8;
    }

    /**
     * Judges text from at most the first 64 bytes and 16 code points. A control character that
     * isn't whitespace, such as NUL, marks the body binary, while tab and newline pass.
     */
    private static boolean isPlaintext(c buffer) {
        try {
            c prefix = new c();
            long byteCount = buffer.b() < 64 ? buffer.b() : 64;
            buffer.a(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.f()) {
                    break;
                }
                int codePoint = prefix.r();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

    /**
     * Any Content-Encoding other than "identity" (in any case) counts as encoded. Null headers or
     * a missing header mean not encoded.
     */
    private boolean bodyEncoded(s headers) {
        String contentEncoding = headers != null ? headers.a("Content-Encoding") : null;
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }
}
