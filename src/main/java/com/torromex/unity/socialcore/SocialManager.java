package com.torromex.unity.socialcore;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.torromex.unity.socialcore.FB.UnityFBConnector;
import com.torromex.unity.socialcore.VK.UnityVKConnector;
import com.unity3d.player.UnityPlayer;

/**
 * Main class for access to net classes
 */
public class SocialManager {

    private final static String TAG = "SocialManager";
    /**
     * The single shared instance. It stays null until Initialise is called, and every static entry
     * point checks it first.
     */
    private static SocialManager _instance = null;

    /**
     * \description Checks if Social Manager was initialized
     */
    public static boolean isInitialised ()
    {
        return (_instance != null);
    }

    /**
     * \description Get instance of Social Manager class
     */
    public static SocialManager getInstance()
    {
        // Returns null when not initialised; the warning is only logged, never thrown.
        if (!isInitialised())
            LogInitErrorMess();

        return _instance;
    }

    /**
     * \description SocialManager init method
     */
    public static void Initialise(Activity activity, UnityPlayer unityPlayer, String appVkId)
    {
        // Only the first call takes effect. Later calls keep the original activity, player and VK
        // app id and ignore the new arguments.
        if (_instance == null) {
            _instance = new SocialManager(activity, unityPlayer, appVkId);
        }
    }

    private UnityVKConnector mVkConnector;
    private UnityFBConnector mFBConnector;

    private UnityPlayer mUnityPlayer;
    private String mVkAppId;
    private Activity mActivity;

    private SocialManager(Activity activity, UnityPlayer unityPlayer, String vkAppId) {
        mUnityPlayer = unityPlayer;
        mVkAppId = vkAppId;
        mActivity = activity;
    }

    // Initialisers. ==========================================================

    /**
     * \description Initialises VK social net connector
     */
    public void initVK() {
        // Repeat calls keep the existing connector.
        if (mVkConnector == null)
            mVkConnector = new UnityVKConnector(mUnityPlayer, mVkAppId);
    }

    // And do not forget about Facebook
    public void initFB() {
        // Creating the connector initialises the Facebook SDK and registers the login callback. It
        // must run before any fbUnity* call and before a login result comes back.
        if (mFBConnector == null)
            mFBConnector = new UnityFBConnector(mActivity, mUnityPlayer);
    }

    // Don't forget to call these methods if you want to initialise another social net. ========================

    // Need this to support authorization
    // In UnityPlayerActivity override onResume() method and call SocialManager.onResume(this);
    public static void onResume(Activity activity) {
        // Does nothing until Initialise has run. Each connector is forwarded to only if its init
        // method created it.
        if (isInitialised()) {
            if (_instance.mVkConnector != null) {
                _instance.mVkConnector.onResumeActivity(activity);
            }

            if (_instance.mFBConnector != null) {
                _instance.mFBConnector.onResumeActivity(activity);
            }
        }
    }

    // Need this to pause UnityLogger (FaceBook AppEventsLogger)
    // In UnityPlayerActivity override onPause() method and call SocialManager.onPause(this);
    public static void onPause(Activity activity) {
        if (isInitialised()) {
            if (_instance.mFBConnector != null) {
                _instance.mFBConnector.onPauseActivity(activity);
            }
        }
    }

    // In UnityPlayerActivity override onDestroy() method and call SocialManager.onDestroy(this);
    public static void onDestroy(Activity activity) {
        // Only the VK connector takes part in destroy handling.
        if (isInitialised()) {
            if (_instance.mVkConnector != null) {
                _instance.mVkConnector.onDestroyActivity(activity);
            }
        }
    }

    // Need this to support authorization
    // In UnityPlayerActivity override onActivityResult() method and call SocialManager.onActivityResult(this, requestCode, resultCode, data);
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (isInitialised()) {
            if (_instance.mVkConnector != null) {
                _instance.mVkConnector.onActivityResult(activity, requestCode, resultCode, data);
            }

            // If you use FB, onActivity result must be overrided
            if (_instance.mFBConnector != null) {
                // Forwarding here is what delivers the Facebook login result. Without it, queued
                // login callbacks are never answered.
                _instance.mFBConnector.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    // VK Unity interface ==========================================

    /**
     * \description Initialises social net connector
     * \postassertion {onInitialised} message shall be posted with results
     */
    public static void vkUnityInit(String unityObjectName) {
        // The VK wrappers require initVK() to have run first; only the manager itself is checked
        // here.
        if (!isInitialised())
            LogInitErrorMess();
        else
            _instance.mVkConnector.unityInit(unityObjectName);
    }
    /**
     * \description Login in social net
     * \postassertion {onLogin} message shall be posted with results
     */
    public static void vkUnityLogin() {
        if (!isInitialised())
            LogInitErrorMess();
        else
            _instance.mVkConnector.unityLogin();
    }
    /**
     * \description Post image with text
     * \param [in] postId Id of the post, will be received back once post will be completed
     * \param [in] postText Text of the post
     * \param [in] postImage Image of the post, string is name of a texture which is included in project directly
     * \postassertion {onPostImage} message shall be posted with results
     */
    public static void vkUnityPostImage(String postId, String postText, String postImage) {
        if (!isInitialised())
            LogInitErrorMess();
        else
            _instance.mVkConnector.unityPostImage(postId, postText, postImage);
    }

    /**
     * \description Download avatar of a user
     * \param [in] userId Id of the user, avatar of which is being downloaded
     * \param [in] savePath Path of the local file where to save image
     */
    public static void vkUnityDownloadUserAvatar(String userId, String savePath) {
        if (!isInitialised())
            LogInitErrorMess();
        else
            _instance.mVkConnector.unityDownloadUserAvatar(userId, savePath);
    }

    /**
     * \description Get all friends, who have game installed.
     */
    public static void vkUnityGetFriends() {
        if (!isInitialised())
            LogInitErrorMess();
        else
            _instance.mVkConnector.unityGetFriends();
    }

    // Facebook Unity interface ==========================================
    public static void fbUnityInit(String unityObjectName) {
        // The Facebook wrappers require initFB() to have run first; only the manager itself is
        // checked here.
        if (!isInitialised())
            LogInitErrorMess();
        else
            _instance.mFBConnector.unityInit(unityObjectName);
    }

    public static void fbUnityLogin() {
        if (!isInitialised())
            LogInitErrorMess();
        else
            _instance.mFBConnector.unityLogin();
    }

    public static void fbUnityPostImage(String postId, String postText, String postImage) {
        if (!isInitialised())
            LogInitErrorMess();
        else
            _instance.mFBConnector.unityPostImage(postId, postText, postImage);
    }

    public static void fbUnityDownloadUserAvatar(String userId, String savePath) {
        if (!isInitialised())
            LogInitErrorMess();
        else
            _instance.mFBConnector.unityDownloadUserAvatar(userId, savePath);
    }

    public static void fbUnityGetFriends() {
        if (!isInitialised())
            LogInitErrorMess();
        else
            _instance.mFBConnector.unityGetFriends();
    }

    // Utils. ======================================================================================

    private static void LogInitErrorMess()
    {
        Log.w(TAG, "SocialManager is not initialised. Initialise first.");
    }
}
