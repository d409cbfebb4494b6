// Stand-in for the Facebook SDK (not the real SDK): result callback of an operation such as login.
package com.facebook;

public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
