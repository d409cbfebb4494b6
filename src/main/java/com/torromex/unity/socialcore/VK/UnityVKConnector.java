/*
 * Connects a Unity game object to the VK Android SDK. Each unity* method starts an asynchronous VK
 * request and answers with UnitySendMessage to the object name stored by unityInit, sending a JSON
 * string that holds either data or an "error" key. The connector is itself the SDK listener, so
 * login results come back through onReceiveNewToken or onAccessDenied, which serve the queued
 * login callbacks and reset the in-progress flag. After each successful profile fetch the profile
 * fields are cached in shared preferences, and that cache is replayed when a later fetch fails.
 * The activity lifecycle methods forward to VKUIHelper and must be called from the host activity.
 */
package com.torromex.unity.socialcore.VK;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.torromex.unity.AnswerBlock;
import com.torromex.unity.socialcore.helpers.SharedPreferencesHelper;
import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityVKConnector extends VKSdkListener {
    private final static String USER_FIRST_NAME_KEY = "first_name";
    private final static String USER_LAST_NAME_KEY = "last_name";
    private final static String USER_PHOTO_100_KEY = "photo_100";
    /**
     * Key under which the access token is loaded in the constructor and saved after each login.
     */
    private static final String USER_TOKEN_KEY = "user_token";
    /**
     * Preferences file for the cached profile fields, read by generateUserDataAnswerFromPrefs when
     * a live profile request fails.
     */
    private static final String SHARED_PREFS_NAME = "vk_soc_core_unity_prefs";


    private String mObjectName = null;
    private UnityPlayer mUnityPlayer = null;
    /**
     * Scopes requested by every authorize call made from unityLogin.
     */
    private String[] mPermissions = new String[] {"photos", "wall", "friends"};
    /**
     * Every unityLogin call adds one callback here, including calls made while an authorization is
     * pending. All of them receive the same outcome and the list is then cleared.
     */
    private LinkedList<AnswerBlock<VKAccessToken>> mLoginCallbacks = new LinkedList<AnswerBlock<VKAccessToken>>();
    /**
     * True from the authorize call until onReceiveNewToken or onAccessDenied runs, so at most one
     * authorization flow is started at a time.
     */
    private boolean mIsOnLogin = false;

    public UnityVKConnector(UnityPlayer player, String appID)
    {
        mUnityPlayer = player;
        // Restores a previously saved token, so isLoggedIn can already be true in unityInit
        // without a new authorization.
        VKSdk.initialize(this, appID, VKAccessToken.tokenFromSharedPreferences(mUnityPlayer.getContext(), USER_TOKEN_KEY));
    }

    /**
     * Every later message to Unity is addressed to this name, so it is null in any callback that
     * fires before this call.
     */
    public void unityInit(String gameObjectName) {
        mObjectName = gameObjectName;

        final JSONObject rootObj = new JSONObject();

        // When logged in, the answer comes from a live profile request. If that request fails, the
        // last cached profile is sent instead.
        if (VKSdk.isLoggedIn())
        {
            getUserInfo(new AnswerBlock<VKApiUser>()
            {
                @Override
                public void onSuccess(VKApiUser success) {
                    putUserDataToPrefs(success);
                    String json = generateUserDataAnswer(success);
                    UnityPlayer.UnitySendMessage(mObjectName, "OnInitialised", json);
                }

                @Override
                public void onFail(Exception exception) {
                    String json = generateUserDataAnswerFromPrefs();
                    UnityPlayer.UnitySendMessage(mObjectName, "OnInitialised", json);
                }
            });
        }
        else
        {
            try {
                // Not logged in: Unity receives {"error":"user not logged in"} under
                // OnInitialised.
                rootObj.put("error", "user not logged in");
                UnityPlayer.UnitySendMessage(mObjectName, "OnInitialised", rootObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    public void unityLogin() {
        // The callback is queued before the flag is checked, so a call made during a pending flow
        // is still answered when that flow ends.
        mLoginCallbacks.add(new AnswerBlock<VKAccessToken>() {
            @Override
            public void onSuccess(final VKAccessToken success) {
                getUserInfo(new AnswerBlock<VKApiUser>() {
                    @Override
                    public void onSuccess(VKApiUser user) {
                        putUserDataToPrefs(user);
                        String json = generateUserDataAnswer(user);
                        UnityPlayer.UnitySendMessage(mObjectName, "OnLogin", json);
                        // The token is written whether or not the profile request succeeds.
                        success.saveTokenToSharedPreferences(mUnityPlayer.getContext(), USER_TOKEN_KEY);
                    }

                    @Override
                    public void onFail(Exception exception) {
                        String json = generateUserDataAnswerFromPrefs();
                        UnityPlayer.UnitySendMessage(mObjectName, "OnLogin", json);
                        success.saveTokenToSharedPreferences(mUnityPlayer.getContext(), USER_TOKEN_KEY);
                    }
                });
            }

            @Override
            public void onFail(Exception exception) {
                try {
                    JSONObject obj = new JSONObject();
                    // The message comes from the VKError that onAccessDenied wraps in an
                    // Exception.
                    obj.put("error", exception.getMessage());
                    UnityPlayer.UnitySendMessage(mObjectName, "OnLogin", obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // only one authorization flow at a time; pending callbacks are served when it finishes
        if (!mIsOnLogin) {
            mIsOnLogin = true;

            // The result arrives asynchronously in onReceiveNewToken or onAccessDenied. Both of
            // them clear mIsOnLogin.
            VKSdk.authorize(mPermissions, false, true);
        }
    }

    public void unityPostImage(final String postId, String postText, String postImage) {
        VKParameters params = new VKParameters();
        // postImage is forwarded unchanged as the attachments parameter.
        params.put("attachments", postImage);
        params.put("message", postText);

        VKApi.wall().post(params).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                JSONObject rootObj = new JSONObject();
                // The response body is not inspected. postId is only echoed back so Unity can
                // match the answer to its request, and the error path carries it too.
                addPostImageKey(rootObj, postId);
                UnityPlayer.UnitySendMessage(mObjectName, "OnPostImage", rootObj.toString());
            }

            @Override
            public void onError(VKError error) {
                JSONObject rootObj = new JSONObject();
                addPostImageKey(rootObj, postId);

                try {
                    rootObj.put("error", error.errorMessage);
                    UnityPlayer.UnitySendMessage(mObjectName, "OnPostImage", rootObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void unityDownloadUserAvatar(final String userId, final String path)
    {
        VKParameters params = new VKParameters();
        params.put("user_id", userId);
        params.put("fields", USER_PHOTO_100_KEY);

        VKApi.users().get(params).executeWithListener(new VKRequest.VKRequestListener() {

            @Override
            public void onComplete(VKResponse response) {
                // Uses the first user of the parsed list, whose photo_100 field is the avatar URL
                // to download.
                VKApiUser u = ((VKList<VKApiUser>) response.parsedModel).get(0);
                Log.i("!!!!", "url: " + u.photo_100);

                // downloadAndSave runs on its own thread, so these callbacks, and the messages
                // they send, run on that thread.
                downloadAndSave(u.photo_100, path, new AnswerBlock() {
                    @Override
                    public void onSuccess(Object success) {
                        JSONObject root = new JSONObject();
                        try {
                            root.put("userId", userId);
                            UnityPlayer.UnitySendMessage(mObjectName, "OnDownloadUserAvatar", root.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Fallback JSON built by hand, because the JSONObject that would have
                            // carried the error is the thing that failed.
                            UnityPlayer.UnitySendMessage(mObjectName, "OnDownloadUserAvatar", String.format("{\"error\": \"%s\"}", e.getMessage()));
                        }
                    }

                    @Override
                    public void onFail(Exception exception) {
                        exception.printStackTrace();
                        UnityPlayer.UnitySendMessage(mObjectName, "OnDownloadUserAvatar", String.format("{\"error\": \"%s\"}", exception.getMessage()));
                    }
                });


            }

            @Override
            public void onError(VKError error) {
                JSONObject root = new JSONObject();
                try {
                    Log.w("!!!", "getUrl error " + error.errorMessage);
                    root.put("error", error.errorMessage);
                    UnityPlayer.UnitySendMessage(mObjectName, "OnDownloadUserAvatar", root.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void unityGetFriends()
    {
        // VKScript: profiles of friends who use this app, with their 100px photos
        String code = "return API.users.get({user_ids: API.friends.getAppUsers(), fields:\""+USER_PHOTO_100_KEY+"\"});";
        VKParameters vkParameters = new VKParameters();
        vkParameters.put("code", code);
        // The "execute" method runs the VKScript on the server, so the app-user list and their
        // profiles come back in one request.
        VKRequest vkRequest = new VKRequest("execute", vkParameters);
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {

            @Override
            public void onComplete(VKResponse response) {
                try {
                    // The raw "response" array is forwarded as is, for example
                    // {"friends":[{"id":1,"first_name":"A",...}]}.
                    JSONArray friends = response.json.getJSONArray("response");
                    JSONObject root = new JSONObject();
                    root.put("friends", friends);
                    UnityPlayer.UnitySendMessage(mObjectName, "OnGetFriends", root.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    UnityPlayer.UnitySendMessage(mObjectName, "OnGetFriends", "{\"error\": \"Unexpected\"}");
                }
            }

            @Override
            public void onError(VKError error) {
                // Every VK error is reported to Unity with the same generic message.
                UnityPlayer.UnitySendMessage(mObjectName, "OnGetFriends", "{\"error\": \"Unexpected\"}");
            }
        });
    }

    private void getUserInfo(final AnswerBlock<VKApiUser> callback) {
        // With a null callback no request is made at all.
        if (callback != null) {
            VKApi.users().get().executeWithListener(new VKRequest.VKRequestListener()
            {
                @Override
                public void onComplete(VKResponse response) {
                    // users.get without parameters returns the current user, so the first element
                    // is taken.
                    VKApiUser user = ((VKList<VKApiUser>) response.parsedModel).get(0);
                    callback.onSuccess(user);
                }

                @Override
                public void onError(VKError error) {
                    callback.onFail(new Exception(error.errorMessage));
                }
            });
        }
    }

    /**
     * The preference keys reuse the JSON field names. Each successful fetch overwrites the
     * previous cache.
     */
    private void putUserDataToPrefs(VKApiUser user)
    {
        SharedPreferencesHelper.putString(USER_FIRST_NAME_KEY, user.first_name, mUnityPlayer.getContext(), SHARED_PREFS_NAME);
        SharedPreferencesHelper.putString(USER_LAST_NAME_KEY, user.last_name, mUnityPlayer.getContext(),  SHARED_PREFS_NAME);
        SharedPreferencesHelper.putString(USER_PHOTO_100_KEY, user.photo_100, mUnityPlayer.getContext(),  SHARED_PREFS_NAME);
    }

    /**
     * Produces {"user":{"first_name":...,"last_name":...,"photo_100":...,"id":...}}. With
     * org.json, putting a null value removes the key, so profile fields that were never cached are
     * simply left out.
     */
    private String generateUserDataAnswer(VKApiUser user)
    {
        String result;
        try {
            JSONObject rootObj = new JSONObject();
            JSONObject userObj = new JSONObject();
            userObj.put("first_name", user.first_name);
            userObj.put("last_name", user.last_name);
            userObj.put("photo_100", user.photo_100);
            userObj.put("id", user.id);
            rootObj.put("user", userObj);

            result = rootObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();

            result = "{\"error\": \"can't generate json\"}";
        }

        return result;
    }

    private String generateUserDataAnswerFromPrefs()
    {
        VKApiUser user = new VKApiUser();
        user.first_name = SharedPreferencesHelper.getString(USER_FIRST_NAME_KEY, null, mUnityPlayer.getContext(), SHARED_PREFS_NAME);
        user.last_name = SharedPreferencesHelper.getString(USER_LAST_NAME_KEY, null, mUnityPlayer.getContext(), SHARED_PREFS_NAME);
        user.photo_100 = SharedPreferencesHelper.getString(USER_PHOTO_100_KEY, null, mUnityPlayer.getContext(), SHARED_PREFS_NAME);
        // The id is not cached. It is parsed from the current access token's userId.
        user.id = Integer.parseInt(VKSdk.getAccessToken().userId);

        return generateUserDataAnswer(user);
    }

    /**
     * If put fails, the error is only logged and the object is sent without postId.
     */
    private void addPostImageKey(JSONObject obj, String postId) {
        try {
            obj.put("postId", postId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void downloadAndSave(final String imageUrl, final String path, final AnswerBlock callback)
    {
        if(callback != null)
        {
            // A new thread is started for each download, so the blocking network and file I/O stay
            // off the caller's thread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(imageUrl);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.connect();
                        InputStream is = connection.getInputStream();

                        // Creates the file at path, or overwrites it if it exists. Its parent
                        // directory is not created here.
                        OutputStream os = new FileOutputStream(path);

                        // Copies the body in chunks of up to 2048 bytes until read returns -1 at
                        // end of stream.
                        byte b[] = new byte[2048];
                        int length;
                        while ((length = is.read(b)) != -1) {
                            os.write(b, 0, length);
                        }
                        is.close();
                        os.flush();
                        os.close();

                        // Success carries no value. Callers only learn that the file at path has
                        // been written.
                        callback.onSuccess(null);
                    } catch (IOException e) {
                        // Any IOException, including a malformed URL or an HTTP error status
                        // surfaced by getInputStream, is passed to onFail.
                        callback.onFail(e);
                    }
                }
            });
            t.start();
        }
    }

    @Override
    public void onReceiveNewToken(VKAccessToken newToken) {
        super.onReceiveNewToken(newToken);

        // Each queued login callback receives the same token and starts its own profile request.
        // Three queued unityLogin calls therefore produce three OnLogin messages and three token
        // saves.
        for (AnswerBlock<VKAccessToken> callback : mLoginCallbacks)
        {
            callback.onSuccess(newToken);
        }

        // Clearing the queue and resetting the flag lets the next unityLogin start a fresh
        // authorization.
        mLoginCallbacks.clear();

        mIsOnLogin = false;
    }

    /**
     * The failure path mirrors onReceiveNewToken: every queued callback fails with the same
     * exception, then the queue and the flag are reset.
     */
    public void onAccessDenied(VKError authorizationError) {
        Exception exception = new Exception(authorizationError.errorMessage);
        for (AnswerBlock<VKAccessToken> callback : mLoginCallbacks) {
            callback.onFail(exception);
        }
        mLoginCallbacks.clear();
        mIsOnLogin = false;
    }

    /**
     * No-op. No message about a captcha reaches Unity.
     */
    @Override
    public void onCaptchaError(VKError captchaError) {

    }

    /**
     * No-op. Token expiry is not reported to Unity.
     */
    @Override
    public void onTokenExpired(VKAccessToken expiredToken) {

    }

    /**
     * Must be called from the host activity's onResume so the SDK can track the current activity.
     */
    public void onResumeActivity(Activity activity)
    {
        VKUIHelper.onResume(activity);
    }

    public void onDestroyActivity(Activity activity)
    {
        VKUIHelper.onDestroy(activity);
    }

    /**
     * Must be called from the host activity's onActivityResult so the authorization result can
     * reach the SDK and, through it, this listener.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        VKUIHelper.onActivityResult(activity, requestCode, resultCode, data);
    }
}
