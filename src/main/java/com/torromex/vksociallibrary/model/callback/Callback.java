/*
 * Generic result listener: onComplete with the value, onFail with the exception.
 */
package com.torromex.vksociallibrary.model.callback;

public interface Callback<T> {
    void onComplete(T callbackObject);

    void onFail(Exception e);
}
