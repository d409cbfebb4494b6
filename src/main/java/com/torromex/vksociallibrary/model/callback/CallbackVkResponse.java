/*
 * Result listener for VK requests: onComplete with the value, onError with a VKError.
 */
package com.torromex.vksociallibrary.model.callback;

import com.vk.sdk.api.VKError;

public interface CallbackVkResponse<T> {
    void onComplete(T callbackObject);

    void onError(VKError error);
}
