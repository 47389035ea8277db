/*
 * Callback contract for asynchronous API calls: onSuccess with the parsed result or onError with
 * the failure; Host.Answer waits for the first of them.
 */
package com.quamevio.sdk.api;

/**
 * Receives the outcome of an asynchronous API call.
 */
public interface RockerCallback<T> {

    void onSuccess(T data);

    void onError(Throwable throwable);
}
