/*
 * Callback pair for an asynchronous request: a typed result or error text.
 */
package com.britevan.oni.retrofit;

public interface RetrofitCallback<T> {
    void onSuccess(T response);

    void onError(String errorMessage);
}
