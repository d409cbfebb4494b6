// Stand-in for the VK SDK (not the real SDK): an API call sent by HTTP POST.
package com.vk.sdk.api;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one POST to /method/<name> with the parameters and the current token, then maps the JSON
 * reply to a VKResponse or a VKError; unlike the real SDK it makes a single attempt.
 */
public class VKRequest {
    private final String method;
    private final VKParameters params;

    public VKRequest(String method, VKParameters params) {
        this.method = method;
        this.params = params != null ? params : new VKParameters();
    }

    // Synchronous: the listener runs on the calling thread before this returns.
    public void executeWithListener(VKRequestListener listener) {
        JSONObject reply;
        try {
            reply = send();
        } catch (IOException e) {
            VKError error = new VKError(-1);
            error.httpError = e;
            error.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            listener.onError(error);
            return;
        }
        if (reply.has("response")) {
            VKResponse response = new VKResponse();
            response.json = reply;
            JSONArray array = reply.optJSONArray("response");
            if ("users.get".equals(method) && array != null) {
                response.parsedModel = parseUsers(array);
            }
            listener.onComplete(response);
        } else {
            JSONObject apiError = reply.optJSONObject("error");
            VKError error = new VKError(apiError != null ? apiError.optInt("error_code") : -1);
            error.errorMessage = apiError != null ? apiError.optString("error_msg") : "Unexpected reply: " + reply;
            error.apiError = new VKError(error.errorCode);
            error.apiError.errorMessage = error.errorMessage;
            listener.onError(error);
        }
    }

    private JSONObject send() throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            append(body, entry.getKey(), String.valueOf(entry.getValue()));
        }
        if (VKSdk.isLoggedIn()) {
            append(body, "access_token", VKSdk.getAccessToken().accessToken);
        }
        // The host can be changed through the vk.api.url system property, which the real SDK does
        // not read; trailing slashes are stripped first.
        String base = System.getProperty("vk.api.url", "https://api.vk.com");
        URL url = new URL(base.replaceAll("/+$", "") + "/method/" + method);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            InputStream in = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + status + " with empty body");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            try {
                return new JSONObject(bytes.toString("UTF-8"));
            } catch (JSONException e) {
                throw new IOException("HTTP " + status + ": reply is not a JSON object", e);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void append(StringBuilder body, String key, String value) throws IOException {
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static VKList<VKApiUser> parseUsers(JSONArray array) {
        VKList<VKApiUser> users = new VKList<VKApiUser>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) {
                continue;
            }
            VKApiUser user = new VKApiUser();
            user.id = o.optInt("id");
            user.first_name = o.optString("first_name", null);
            user.last_name = o.optString("last_name", null);
            user.photo_100 = o.optString("photo_100", null);
            users.add(user);
        }
        return users;
    }

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        /**
         * Never called by this stub; the real SDK calls it between retries.
         */
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    }
}
