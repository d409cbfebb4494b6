// Stand-in for the VK SDK (not the real SDK): successful API reply.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public JSONObject json;
    public Object parsedModel;
}
