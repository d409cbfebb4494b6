// Stand-in for the Facebook SDK (not the real SDK): Graph request over HttpURLConnection (GET query / POST multipart).
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Scanner;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken mToken;
    private final String mPath;
    private final boolean mPost;
    private final Callback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken token, String path, boolean post, Callback callback) {
        mToken = token;
        mPath = path;
        mPost = post;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, final GraphJSONObjectCallback callback) {
        return new GraphRequest(token, "me", false, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getError() == null ? response.getJSONObject() : null, response);
            }
        });
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, final GraphJSONArrayCallback callback) {
        return new GraphRequest(token, "me/friends", false, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject json = response.getError() == null ? response.getJSONObject() : null;
                callback.onCompleted(json == null ? null : json.optJSONArray("data"), response);
            }
        });
    }

    public static GraphRequest newPostRequest(AccessToken token, String graphPath, JSONObject graphObject, Callback callback) {
        GraphRequest request = new GraphRequest(token, graphPath, true, callback);
        if (graphObject != null) {
            for (Iterator<String> keys = graphObject.keys(); keys.hasNext(); ) {
                String key = keys.next();
                request.mParameters.putString(key, String.valueOf(graphObject.opt(key)));
            }
        }
        return request;
    }

    public Bundle getParameters() {
        return mParameters;
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters != null ? parameters : new Bundle();
    }

    public GraphResponse executeAndWait() {
        GraphResponse response;
        try {
            response = send();
        } catch (IOException | JSONException e) {
            response = new GraphResponse(null, new FacebookRequestError(e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        if (mCallback != null) {
            mCallback.onCompleted(response);
        }
        return response;
    }

    private GraphResponse send() throws IOException, JSONException {
        Bundle params = new Bundle(mParameters);
        if (mToken != null) {
            params.putString("access_token", mToken.getToken());
        }
        String boundary = "StandInBoundary" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuilder query = new StringBuilder();
        // Only the caller's parameters and access_token are sent; the SDK also adds common
        // parameters such as format=json and sdk=android.
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (!mPost) {
                query.append(query.length() == 0 ? '?' : '&').append(URLEncoder.encode(key, "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
                continue;
            }
            boolean png = value instanceof Bitmap;
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\""
                    + (png ? "; filename=\"" + key + ".png\"\r\nContent-Type: image/png" : "\r\nContent-Type: text/plain; charset=UTF-8")
                    + "\r\n\r\n").getBytes("UTF-8"));
            if (png) {
                ((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, body);
            } else {
                body.write(String.valueOf(value).getBytes("UTF-8"));
            }
            body.write("\r\n".getBytes("UTF-8"));
        }
        // The host comes from the fb.graph.url system property, defaulting to graph.facebook.com,
        // and mPath is used without a Graph API version in front, whereas the SDK prefixes the
        // version to the path.
        String url = System.getProperty("fb.graph.url", "https://graph.facebook.com") + "/" + mPath + query;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(mPost ? "POST" : "GET");
            if (mPost) {
                body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                OutputStream out = connection.getOutputStream();
                out.write(body.toByteArray());
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            JSONObject json = null;
            if (in != null) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                Object value = new JSONTokener(scanner.hasNext() ? scanner.next() : "").nextValue();
                scanner.close();
                json = value instanceof JSONObject ? (JSONObject) value : null;
            }
            JSONObject error = json == null ? null : json.optJSONObject("error");
            if (error != null) {
                return new GraphResponse(json, new FacebookRequestError(error.optString("message", "HTTP " + status)));
            }
            boolean failed = status >= 400 || json == null;
            return new GraphResponse(json, failed ? new FacebookRequestError("HTTP " + status + ", no JSON object") : null);
        } finally {
            connection.disconnect();
        }
    }
}
