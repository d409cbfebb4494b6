/*
 * Connects Unity to the Facebook SDK: each unity* entry point starts some work (login, a Graph
 * request or an HTTP download) and answers with a JSON string sent by UnityPlayer.UnitySendMessage
 * to the object named in the last unityInit call, under one message name per operation. Login is
 * indirect: unityLogin queues an AnswerBlock and starts the SDK login once, and this class,
 * registered as the FacebookCallback, later drains that queue from onSuccess, onCancel or onError.
 * That result only arrives if the host activity forwards its results through onActivityResult to
 * the CallbackManager. Post, download and login follow-up requests run on new threads because they
 * use blocking calls, while unityGetFriends blocks its caller.
 */
package com.torromex.unity.socialcore.FB;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.torromex.unity.AnswerBlock;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook connector
 * Implements FacebookCallback<LoginResult> for internal use
 */
public class UnityFBConnector implements FacebookCallback<LoginResult> {

    private final static String TAG = "FBConnector";
    /**
     * Builds one-field error replies; for example the message "Canceled" becomes {"error":
     * "Canceled"}.
     */
    private final static String ERROR_TEMPLATE = "{\"error\": \"%s\"}";

    /**
     * Unity object that receives every reply; it stays null until unityInit runs, so unityInit
     * should be called before the other entry points.
     */
    private String mObjectName;
    private UnityPlayer mUnityPlayer;
    private Activity mActivity;

    /**
     * Pending login callbacks; each unityLogin call adds one, and the FacebookCallback methods
     * invoke all of them in insertion order and then empty the list.
     */
    private LinkedList<AnswerBlock<LoginResult>> mLoginCallbacks = new LinkedList<AnswerBlock<LoginResult>>();
    /**
     * True from the moment a login is started until its result arrives, so overlapping unityLogin
     * calls share one SDK login.
     */
    private boolean mIsOnLogin = false;
    /**
     * Receives forwarded activity results and routes login outcomes to this object's onSuccess,
     * onCancel or onError.
     */
    private CallbackManager mCallbackManager;

    /**
     * Initialises the SDK with the Unity player's context before the callback manager is created
     * and registered, since both are used only after initialisation.
     */
    public UnityFBConnector(Activity activity, UnityPlayer unityPlayer)
    {
        mUnityPlayer = unityPlayer;
        mActivity = activity;

        FacebookSdk.sdkInitialize(unityPlayer.getContext());

        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, this);
    }

    /**
     * \description Gets information about current player
     * Result is passed as a string in message "OnInitialised" of specified object
     * \param [in] objectName Name of an object, which has methods ISNetInterface
     * \postassertion "OnInitialised" message shall be posted with results
     */
    public void unityInit(String objectName)
    {
        // Stored for every later reply, including replies from the other entry points.
        mObjectName = objectName;

        // Only a cached, non-expired token counts as logged in; otherwise the reply is
        // {"error":"Not logged in."}.
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && !token.isExpired())
        {
            Profile profile = Profile.getCurrentProfile();

            JSONObject rootObj = new JSONObject();
            JSONObject userObj = new JSONObject();
            try {
                // The id comes from the token, so it is present even when the profile is still
                // null.
                userObj.put("id", token.getUserId());
                // The profile of a cached token may not be loaded yet; the names are then left out.
                if (profile != null) {
                    userObj.put("first_name", profile.getFirstName());
                    userObj.put("last_name", profile.getLastName());
                }

                rootObj.put("user", userObj);

                // Reply shape: {"user":{"id":...,"first_name":...,"last_name":...}}, with the name
                // fields omitted when no profile is cached.
                UnityPlayer.UnitySendMessage(mObjectName, "OnInitialised", rootObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                UnityPlayer.UnitySendMessage(mObjectName, "OnInitialised", String.format(ERROR_TEMPLATE, e.getMessage()));
            }
        } else {
            JSONObject rootObj = new JSONObject();
            try {
                rootObj.put("error", "Not logged in.");
                UnityPlayer.UnitySendMessage(mObjectName, "OnInitialised", rootObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                UnityPlayer.UnitySendMessage(mObjectName, "OnInitialised", String.format(ERROR_TEMPLATE, e.getMessage()));
            }
        }
    }

    /**
     * \description Calls Facebook login, then requests user's information
     * Result is passed as a string in message "OnLogin" of specified object
     * \postassertion "OnLogin" message shall be posted with results
     */
    public void unityLogin()
    {
        // The callback is queued before login starts so that the FacebookCallback methods find it
        // when the result arrives.
        mLoginCallbacks.add(new AnswerBlock<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult success) {
                // Get information about currently logged player
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a new thread because executeAndWait below blocks until the Graph
                        // response is complete.
                        final AccessToken token = success.getAccessToken();
                        // A login result without a usable token is reported with the generic
                        // "Unexpected error" text.
                        if (token != null && !token.isExpired())
                        {
                            GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                                    // Graph errors are reduced to "Unexpected error"; the SDK's
                                    // own message is not forwarded.
                                    if (graphResponse.getError() != null) {
                                        String message = String.format(ERROR_TEMPLATE, "Unexpected error");
                                        UnityPlayer.UnitySendMessage(mObjectName, "OnLogin", message);
                                    } else {
                                        JSONObject rootObj = new JSONObject();
                                        JSONObject userObj = new JSONObject();
                                        try {
                                            userObj.put("id", token.getUserId());
                                            // getString throws JSONException when a name field is
                                            // absent, which ends in the error reply of the catch
                                            // block.
                                            userObj.put("first_name", jsonObject.getString("first_name"));
                                            userObj.put("last_name", jsonObject.getString("last_name"));

                                            rootObj.put("user", userObj);

                                            UnityPlayer.UnitySendMessage(mObjectName, "OnLogin", rootObj.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            UnityPlayer.UnitySendMessage(mObjectName, "OnLogin", String.format(ERROR_TEMPLATE, e.getMessage()));
                                        }
                                    }
                                }
                            });
                            request.executeAndWait();
                        } else {
                            String message = String.format(ERROR_TEMPLATE, "Unexpected error");
                            UnityPlayer.UnitySendMessage(mObjectName, "OnLogin", message);
                        }
                    }
                });
                t.start();
            }

            @Override
            public void onFail(Exception e) {
                // A cancelled login yields {"error": "Canceled"}, and an SDK failure yields its
                // exception message.
                String message = String.format(ERROR_TEMPLATE, e.getMessage());
                UnityPlayer.UnitySendMessage(mObjectName, "OnLogin", message);
            }
        });

        // Only the first of overlapping calls opens the login; for example two calls before any
        // result produce one login flow and two "OnLogin" replies.
        if (!mIsOnLogin) {
            mIsOnLogin = true;
            LoginManager.getInstance().logInWithPublishPermissions(mActivity, null);
        }
    }

    /**
     * \description Post image given from drawables in wall
     * \param [in] postId Post ID. Will be received back in "OnPostImage" message.
     * \param [in] postText Post text.
     * \param [in] postImage Post image. The name of a drawable resource included in the project
     * \postassertion "OnPostImage" message shall be posted with results
     */
    public void unityPostImage(final String postId, final String postText, final String postImage)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The image name is looked up among this package's drawables; the cast below
                // requires that resource to be a bitmap drawable.
                int resId = mActivity.getResources().getIdentifier(postImage, "drawable", mActivity.getPackageName());
                BitmapDrawable dr = (BitmapDrawable)mActivity.getResources().getDrawable(resId);
                Bitmap bmp = dr.getBitmap();

                // Posts to me/photos with the current cached token; the picture and text are added
                // to the parameter bundle after the request is built.
                GraphRequest request = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "me/photos", null, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        FacebookRequestError error = graphResponse.getError();
                        // Both the success and the error reply echo postId so Unity can match a
                        // reply to its post.
                        if (error == null) {
                            // Post photo success
                            JSONObject root = new JSONObject();
                            try {
                                root.put("postId", postId);
                                UnityPlayer.UnitySendMessage(mObjectName, "OnPostImage", root.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            JSONObject root = new JSONObject();
                            try {
                                root.put("postId", postId);
                                root.put("error", error.getErrorMessage());
                                UnityPlayer.UnitySendMessage(mObjectName, "OnPostImage", root.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                // The bitmap and text go into the request's own parameter bundle, so they must be
                // set before executeAndWait runs.
                Bundle postParams = request.getParameters();
                postParams.putParcelable("picture", bmp);
                postParams.putString("message", postText);

                // Blocks this worker thread until the upload finishes and the callback above has
                // run.
                request.executeAndWait();
            }
        });
        thread.start();
    }

    /**
     * \description Downloads avatar of a user and saves it to the specified file path.
     * \param [in] userId ID of a user
     * \param [in] savePath Path to the image
     * \postassertion "OnDownloadUserAvatar" message shall be posted with results
     */
    public void unityDownloadUserAvatar(final String userId, final String savePath)
    {
        String url = String.format("https://graph.facebook.com/%s/picture?width=100&height=100&redirect=false", userId);

        // The downloader passes null on success, so the reply carries only the userId, for example
        // {"userId":"123"}.
        downloadAndSave(url, savePath, new AnswerBlock() {
            @Override
            public void onSuccess(Object success) {
                JSONObject root = new JSONObject();
                try {
                    root.put("userId", userId);
                    UnityPlayer.UnitySendMessage(mObjectName, "OnDownloadUserAvatar", root.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    UnityPlayer.UnitySendMessage(mObjectName, "OnDownloadUserAvatar", String.format(ERROR_TEMPLATE, e.getMessage()));
                }
            }

            @Override
            public void onFail(Exception e) {
                e.printStackTrace();
                UnityPlayer.UnitySendMessage(mObjectName, "OnDownloadUserAvatar", String.format(ERROR_TEMPLATE, e.getMessage()));
            }
        });
    }

    /**
     * \description Requests the friends list from Facebook
     * \postassertion "OnGetFriends" message shall be posted to player
     */
    public void unityGetFriends()
    {
        Log.i("!!!!", "unityGetFriends Facebook");
        // The request uses the cached token and runs on the calling thread.
        AccessToken token = AccessToken.getCurrentAccessToken();
        GraphRequest request = GraphRequest.newMyFriendsRequest(token, new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(JSONArray jsonArray, GraphResponse graphResponse) {
                FacebookRequestError error = graphResponse.getError();
                if (error == null) {
                    JSONObject root = new JSONObject();
                    try {
                        // The reply is {"friends":[...]}, holding the response array as returned.
                        root.put("friends", jsonArray);
                        UnityPlayer.UnitySendMessage(mObjectName, "OnGetFriends", root.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        UnityPlayer.UnitySendMessage(mObjectName, "OnGetFriends", String.format(ERROR_TEMPLATE, e.getMessage()));
                    }
                } else {
                    UnityPlayer.UnitySendMessage(mObjectName, "OnGetFriends", String.format(ERROR_TEMPLATE, error.getErrorMessage()));
                }
            }
        });

        Bundle parameters = new Bundle();
        // Asks for the installed and name fields with a limit of 5000 entries; no further pages
        // are requested, so only this one response reaches Unity.
        parameters.putString("fields", "installed,name");
        parameters.putString("limit", "5000");
        request.setParameters(parameters);
        GraphRequestBatch batch = new GraphRequestBatch(request);
        // Blocks the calling thread until the batch completes and the callback above has sent its
        // reply.
        batch.executeAndWait();
    }

    // Facebook specific

    /**
     * \description Activates app events logging
     */
    public void onResumeActivity(Activity activity) {
        // Activation here is paired with deactivation in onPauseActivity, following the activity's
        // resume and pause.
        AppEventsLogger.activateApp(activity);
    }

    public void onPauseActivity(Activity activity) {
        AppEventsLogger.deactivateApp(activity);
    }

    // Need this to support authorization
    // In UnityPlayerActivity override onActivityResult() method and call SocialManager.onActivityResult(this, requestCode, resultCode, data);
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Without this forwarding no login result reaches this object, so queued callbacks are
        // never called and mIsOnLogin stays true, which stops unityLogin from starting another
        // login.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * \description Downloads avatar (or another file type) of a user and saves it into file path
     */
    private synchronized void downloadAndSave(final String imageUrl, final String path, final AnswerBlock callback) {
        // With a null callback nothing is downloaded; the method lock covers only starting the
        // thread, so downloads themselves can overlap.
        if (callback != null) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(imageUrl);
                        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.connect();
                        InputStream is = connection.getInputStream();
                        // The first response is read as text, its lines joined without separators,
                        // and parsed as JSON of the form {"data":{"url":...}}.
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        StringBuilder total = new StringBuilder();

                        String line;
                        while ((line = br.readLine()) != null)
                            total.append(line);

                        line = total.toString();
                        JSONObject object = new JSONObject(line);
                        // A missing data or url key throws JSONException, which ends in onFail.
                        String realUrl = object.getJSONObject("data").getString("url");

                        // The first stream is closed before the second request to the resolved
                        // image URL.
                        is.close();
                        url = new URL(realUrl);
                        connection = (HttpURLConnection)url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.connect();
                        is = connection.getInputStream();
                        // FileOutputStream replaces any existing file at this path.
                        OutputStream os = new FileOutputStream(path);

                        // Copies the image in 2048-byte chunks until read returns -1 at end of
                        // stream.
                        byte[] b = new byte[2048];
                        int length;
                        while ((length = is.read(b)) != -1) {
                            os.write(b, 0, length);
                        }
                        is.close();
                        os.flush();
                        os.close();

                        // Success carries no value; callers learn only that the file was written.
                        callback.onSuccess(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFail(e);
                    }
                }
            });
            t.start();
        }
    }

    // FB login methods
    @Override
    public void onSuccess(LoginResult loginResult) {

        // Each queued callback gets the same result; the list is cleared and the flag reset only
        // after all of them have run.
        for (AnswerBlock<LoginResult> callback : mLoginCallbacks)
            callback.onSuccess(loginResult);

        mLoginCallbacks.clear();
        mIsOnLogin = false;
    }

    @Override
    public void onCancel() {

        // One shared exception with the message "Canceled" is given to every waiting callback.
        Exception e = new Exception("Canceled");
        for (AnswerBlock<LoginResult> callback : mLoginCallbacks)
            callback.onFail(e);

        mLoginCallbacks.clear();
        mIsOnLogin = false;
    }

    @Override
    public void onError(FacebookException e) {

        // The SDK's exception goes unchanged to every waiting callback before the queue is reset.
        for (AnswerBlock<LoginResult> callback : mLoginCallbacks)
            callback.onFail(e);

        mLoginCallbacks.clear();
        mIsOnLogin = false;
    }
}
