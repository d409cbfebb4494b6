// Stand-in for the VK SDK (not the real SDK): error reported by requests and authorization.
package com.vk.sdk.api;

public class VKError {
    public int errorCode;
    public String errorMessage;
    public VKError apiError;
    public Exception httpError;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }
}
