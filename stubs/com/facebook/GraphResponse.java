// Stand-in for the Facebook SDK (not the real SDK): the outcome of one Graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject mJson;
    private final FacebookRequestError mError;

    public GraphResponse(JSONObject json, FacebookRequestError error) {
        mJson = json;
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }

    public JSONObject getJSONObject() {
        return mJson;
    }
}
