package com.lanmezo.universal.internal.api;

import b.b_2;
import b.d;
import b.l;

/**
 * Both methods ignore their arguments, so any response or Throwable is silently dropped.
 */
public class EmptyCallback<T> implements d<T> {
    @Override
    public void onResponse(b_2<T> call, l<T> response) {
    }

    @Override
    public void onFailure(b_2<T> call, Throwable t) {
    }
}
