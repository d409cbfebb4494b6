/*
 * Callback pair through which asynchronous work reports a typed result or an exception.
 */
package com.torromex.unity;

/**
 * Generic callback
 */
public interface AnswerBlock<T> {
    void onSuccess(T success);
    void onFail(Exception e);
}
