/*
 * Adds a User-Agent header to every OkHttp request passing through. The header is built once, at
 * construction, from fixed library version fields and the device's SDK level.
 */
package com.lanmezo.universal.internal.api;

import okio.Buffer;

import android.os.Build;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {

    private final String userAgent;

    public UserAgentInterceptor() {
        this.userAgent = String.format(Locale.US, "Universal/%s Rtcc/%s Mucl/%d Android/%d", "3.11.0", "1.12.0", 1158, Build.VERSION.SDK_INT);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any User-Agent already set on the request.
        return chain.proceed(chain.request().newBuilder()
                .header("User-Agent", toHumanReadableAscii(userAgent))
                .build());
    }

    /**
     * Returns s unchanged when every code point is printable ASCII (0x20 to 0x7E). Otherwise it
     * keeps the prefix and writes '?' for each non-printable code point from the first one on, so
     * "Ab\tC" becomes "Ab?C".
     */
    private static String toHumanReadableAscii(String s) {
        for (int i = 0, length = s.length(), c; i < length; i += Character.charCount(c)) {
            c = s.codePointAt(i);
            if (c > '\u001f' && c < '\u007f') {
                continue;
            }

            Buffer buffer = new Buffer();
            buffer.writeUtf8(s, 0, i);
            for (int j = i; j < length; j += Character.charCount(c)) {
                c = s.codePointAt(j);
                buffer.writeByte(c > '\u001f' && c < '\u007f' ? c : '?');
            }
            return buffer.readUtf8();
        }
        return s;
    }
}
