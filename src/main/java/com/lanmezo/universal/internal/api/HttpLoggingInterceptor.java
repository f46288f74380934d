/*
 * OkHttp interceptor that writes each request and response to the Android log under the tag
 * "OkHttp", with detail chosen by Level. Each call reads the level once, builds the request text
 * in a StringBuilder and logs it, then clears the builder, times chain.proceed, builds the
 * response text and logs it as a second message. Content-Type and Content-Length come from the
 * request body by appendFirstHeaders, and appendHeaders skips those names so they are not printed
 * twice. Body text is shown only when isPlaintext judges the bytes as text and bodyEncoded finds
 * no content encoding, and it is cut so each message stays within about 3 * 1024 characters.
 */
package com.lanmezo.universal.internal.api;

import okio.Buffer;
import okio.BufferedSource;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Connection;
import okhttp3.internal.http.HttpHeaders;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Protocol;

public final class HttpLoggingInterceptor implements Interceptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TAG = "OkHttp";

    /**
     * NONE passes the request straight through; BASIC logs the request line and the response
     * status, time and size; HEADERS adds all headers; BODY also adds body text.
     */
    public enum Level {
        NONE,
        BASIC,
        HEADERS,
        BODY
    }

    /**
     * Volatile so a setLevel from another thread is seen by later intercept calls.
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
    public Response intercept(Interceptor.Chain chain) throws IOException {
        StringBuilder stringBuilder = new StringBuilder(1024);

        // Reading the field once keeps a single call consistent even if setLevel runs while it is
        // in progress.
        Level level = this.level;

        Request request = chain.request();
        // With NONE nothing is built, timed or logged.
        if (level == Level.NONE) {
            return chain.proceed(request);
        }

        boolean logBody = level == Level.BODY;
        // BODY includes everything HEADERS logs.
        boolean logHeaders = logBody || level == Level.HEADERS;

        RequestBody requestBody = request.body();
        boolean hasRequestBody = requestBody != null;

        // Null when the interceptor is added as an application interceptor, as ApiGenerator does,
        // so the protocol is then left blank.
        Connection connection = chain.connection();
        stringBuilder.append("--> ").append(request.method()).append(' ')
                .append(request.url()).append(' ')
                .append(connection != null ? connection.protocol() : "");
        // In BASIC mode only the size is shown; contentLength() may be -1 when the length is
        // unknown.
        if (!logHeaders && hasRequestBody) {
            stringBuilder.append('\n').append(" (").append(requestBody.contentLength()).append("-byte body)");
        }

        if (logHeaders) {
            if (hasRequestBody) {
                appendFirstHeaders(stringBuilder, requestBody);
            }

            appendHeaders(stringBuilder, request.headers());

            if (logBody && hasRequestBody) {
                // Compressed bodies such as gzip are not decoded, so only a marker is written.
                if (bodyEncoded(request.headers())) {
                    stringBuilder.append('\n').append("--> END ").append(request.method()).append(" (encoded body omitted)");
                } else  if (requestBody instanceof MultipartBody) {
                    MultipartBody multipart = (MultipartBody) requestBody;
                    for (MultipartBody.Part part : multipart.parts()) {
                        stringBuilder.append("\n--").append(multipart.boundary());
                        RequestBody partBody = part.body();
                        boolean hasPartBody = partBody != null;
                        if (hasPartBody) {
                            appendFirstHeaders(stringBuilder, partBody);
                        }
                        appendHeaders(stringBuilder, part.headers());
                        // A part with no body leaves an empty line after its headers.
                        if (!hasPartBody) {
                            stringBuilder.append('\n');
                        } else if (bodyEncoded(part.headers())) {
                            stringBuilder.append('\n').append("(encoded body omitted)");
                        } else {
                            // The part is copied into memory to be read; the original part body is
                            // still what gets sent.
                            Buffer buffer = new Buffer();
                            partBody.writeTo(buffer);

                            if (isPlaintext(buffer)) {
                                long byteCount = buffer.size();
                                int usedChars = stringBuilder.length();
                                // Trims the body so the builder plus the body stays within 3 *
                                // 1024. For example, with 1,000 chars already built and a
                                // 5,000-byte body, byteCount becomes 2,072; a builder already
                                // past the budget shows none of the body.
                                if (usedChars + byteCount > 3 * 1024) {
                                    byteCount = Math.max(0, 3 * 1024 - usedChars);
                                }
                                stringBuilder.append('\n').append(buffer.readString(byteCount, getCharset(partBody.contentType())));
                                stringBuilder.append('\n').append("(").append(partBody.contentLength()).append("-byte body)");
                            } else {
                                stringBuilder.append('\n').append("(binary ").append(partBody.contentLength()).append("-byte body omitted)");
                            }
                        }
                    }

                    stringBuilder.append('\n').append("--").append(multipart.boundary()).append("--").append('\n');
                    stringBuilder.append("--> END ").append(request.method()).append(" (").append(requestBody.contentLength()).append("-byte body)");
                } else {
                    // The body is written into a separate buffer for reading, so the request
                    // proceeds with the untouched RequestBody object.
                    Buffer buffer = new Buffer();
                    requestBody.writeTo(buffer);

                    if (isPlaintext(buffer)) {
                        long byteCount = buffer.size();
                        int usedChars = stringBuilder.length();
                        // Same trim as for multipart parts, so the request message stays within
                        // about 3,072 characters.
                        if (usedChars + byteCount > 3 * 1024) {
                            byteCount = Math.max(0, 3 * 1024 - usedChars);
                        }
                        stringBuilder.append('\n').append(buffer.readString(byteCount, getCharset(requestBody.contentType())));
                        stringBuilder.append('\n').append("--> END ").append(request.method()).append(" (").append(requestBody.contentLength()).append("-byte body)");
                    } else {
                        stringBuilder.append('\n').append("--> END ").append(request.method()).append(" (binary ").append(requestBody.contentLength()).append("-byte body omitted)");
                    }
                }
            } else {
                stringBuilder.append('\n').append("--> END ").append(request.method());
            }
        }
        log(stringBuilder.toString());

        // Cleared so the response message is measured against the 3,072-character budget on its
        // own.
        stringBuilder.setLength(0);

        // The time covers only chain.proceed, from sending to receiving headers, not reading the
        // body.
        long startNs = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            log("<-- HTTP FAILED: " + request.method()
                    + ' ' + request.url()
                    + ' ' + ((connection != null) ? connection.protocol() : Protocol.HTTP_1_1)
                    + ' ' + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        ResponseBody responseBody = response.body();
        long contentLength = responseBody.contentLength();
        // A content length of -1 means unknown, shown as "unknown-length".
        String bodySize = contentLength != -1 ? contentLength + "-byte" : "unknown-length";
        // The builder is empty here, so the response message begins with a newline.
        stringBuilder.append('\n').append("<-- ").append(response.code());
        stringBuilder.append(response.message().isEmpty() ? "" : (' ' + response.message()))
                .append(' ').append(response.request().url()).append(" (").append(tookMs).append("ms")
                .append(!logHeaders ? ", " + bodySize + " body" : "").append(')');

        if (logHeaders) {
            Headers headers = response.headers();
            int headersSize = headers.size();
            for (int i = 0; i < headersSize; i++) {
                stringBuilder.append('\n').append(headers.name(i)).append(": ").append(headers.value(i));
            }

            // HttpHeaders.hasBody is false for responses such as HEAD or 204 and 304, which carry
            // no body to print.
            if (!logBody || !HttpHeaders.hasBody(response)) {
                stringBuilder.append('\n').append("<-- END HTTP");
            } else {
                if (bodyEncoded(response.headers())) {
                    stringBuilder.append('\n').append("<-- END HTTP (encoded body omitted)");
                } else {
                    BufferedSource source = responseBody.source();
                    // Requesting Long.MAX_VALUE makes the source read the whole body into its
                    // buffer, which the caller still reads later.
                    source.request(Long.MAX_VALUE); // Buffer the entire body.

                    Buffer buffer = source.buffer();

                    if (!isPlaintext(buffer)) {
                        // The binary case logs and returns early, skipping the final log call
                        // below.
                        stringBuilder.append('\n').append("<-- END HTTP (binary ").append(buffer.size()).append("-byte body omitted)");
                        log(stringBuilder.toString());
                        return response;
                    }

                    // A declared length of 0 prints no text; -1 (unknown) still prints the
                    // buffered text.
                    if (contentLength != 0) {
                        // readString consumes bytes, so it runs on a clone and leaves the buffered
                        // body intact for the caller.
                        Buffer copy = buffer.clone();
                        long byteCount = copy.size();
                        int usedChars = stringBuilder.length();
                        if (usedChars + byteCount > 3 * 1024) {
                            byteCount = Math.max(0, 3 * 1024 - usedChars);
                        }
                        stringBuilder.append('\n').append(copy.readString(byteCount, getCharset(responseBody.contentType())));
                    }

                    // Reports the buffered size, the actual byte count, which may differ from the
                    // declared length.
                    stringBuilder.append('\n').append("<-- END HTTP (").append(buffer.size()).append("-byte body)");
                }
            }
        }

        log(stringBuilder.toString());

        return response;
    }

    /**
     * Content-Type and Content-Length are taken from the body, since they may be absent from the
     * header list; a length of -1 is not printed.
     */
    private static void appendFirstHeaders(StringBuilder stringBuilder, RequestBody requestBody) throws IOException {
        if (requestBody.contentType() != null) {
            stringBuilder.append('\n').append("Content-Type: ").append(requestBody.contentType());
        }
        if (requestBody.contentLength() != -1) {
            stringBuilder.append('\n').append("Content-Length: ").append(requestBody.contentLength());
        }
    }

    /**
     * Skips Content-Type and Content-Length in any letter case, since appendFirstHeaders already
     * wrote them from the body.
     */
    private static void appendHeaders(StringBuilder stringBuilder, Headers headers) {
        if (headers == null) return;

        int headersSize = headers.size();
        for (int i = 0; i < headersSize; i++) {
            String name = headers.name(i);
            if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                stringBuilder.append('\n').append(name).append(": ").append(headers.value(i));
            }
        }
    }

    /**
     * MediaType.charset(UTF8) falls back to UTF-8 when the type names no charset, and a null type
     * also means UTF-8.
     */
    private static Charset getCharset(MediaType contentType) {
        return contentType != null ? contentType.charset(UTF8) : UTF8;
    }

    /**
     * Copies at most 64 bytes and decodes up to 16 code points from them; any ISO control
     * character that is not whitespace marks the bytes as binary. For example a NUL byte returns
     * false, tabs and newlines pass, and an empty buffer returns true.
     */
    private static boolean isPlaintext(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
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
     * True for any Content-Encoding other than "identity" in any case, for example "gzip"; no
     * header or null headers count as not encoded.
     */
    private boolean bodyEncoded(Headers headers) {
        String contentEncoding = headers != null ? headers.get("Content-Encoding") : null;
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }
}
