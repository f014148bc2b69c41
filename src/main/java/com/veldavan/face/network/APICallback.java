package com.veldavan.face.network;

/**
 * The answer of an asynchronous call: onSuccess with its result, or onError with a code, a
 * message and the kind of failure.
 */
public interface APICallback<T> {
    void onSuccess(T result);

    void onError(String code, String msg, String type);
}
