/*
 * Keeps a stack of (start offset, span object) pairs beside one SpannableStringBuilder: pushSpan
 * notes the current length, and popSpan attaches the top span from that offset to the current end.
 */
package com.lanmezo.universal.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds styled text: a span pushed before some text covers everything appended until it is
 * popped. Spans are popped in the reverse order they were pushed.
 */
public class Truss {

    private final SpannableStringBuilder builder = new SpannableStringBuilder();
    private final Deque<Span> stack = new ArrayDeque<>();

    public Truss append(final String string) {
        builder.append(string);
        return this;
    }

    public Truss append(final char c) {
        builder.append(c);
        return this;
    }

    public Truss pushSpan(final Object span) {
        stack.push(new Span(builder.length(), span));
        return this;
    }

    public Truss popSpan() {
        // ArrayDeque.pop() throws NoSuchElementException when nothing was pushed.
        final Span span = stack.pop();
        // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge outside the span. Example:
        // a push at length 3, then append "abc", then a pop gives the span the range 3 to 6.
        builder.setSpan(span.span, span.start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /**
     * Spans still pushed are left out.
     */
    public CharSequence build() {
        // Returns the builder itself, so later appends through this Truss also change the returned
        // text.
        return builder;
    }

    private static final class Span {
        final int start;
        final Object span;

        Span(final int start, final Object span) {
            this.start = start;
            this.span = span;
        }
    }
}
