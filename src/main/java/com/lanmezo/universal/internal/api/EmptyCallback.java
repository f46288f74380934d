/*
 * Retrofit callback that ignores both the response and any failure, letting a call be enqueued
 * with no handling.
 */
package com.lanmezo.universal.internal.api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmptyCallback<T> implements Callback<T> {
    @Override
    public void onResponse(Call<T> call, Response<T> response) {
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
    }
}
