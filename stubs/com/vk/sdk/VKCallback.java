// Stand-in for the VK SDK (not the real SDK): result callback used by VKSdk.onActivityResult.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<T> {
    void onResult(T result);

    void onError(VKError error);
}
