// Stand-in for the VK SDK (not the real SDK): current token and the login flow.
package com.vk.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.vk.sdk.api.VKError;

/**
 * Does less than the VK SDK: login only starts an intent for ACTION_AUTHORIZE and reads the token
 * back from the result, where the real SDK opens the VK app or its own login screen.
 */
public class VKSdk {
    // Under 16 bits: FragmentActivity refuses larger request codes.
    public static final int VK_SDK_REQUEST_CODE = 0x7A11;
    public static final String ACTION_AUTHORIZE = "com.vk.sdk.action.AUTHORIZE";
    static final String TOKEN_KEY = "vk_sdk_access_token";
    private static final String TAG = "VKSdk";

    static VKSdkListener sListener;
    static VKAccessToken sToken;
    private static Context sContext;

    /**
     * appId is ignored here, unlike the real SDK, which needs it for login.
     */
    public static void initialize(VKSdkListener listener, String appId, VKAccessToken token) {
        sListener = listener;
        if (token != null) {
            sToken = token;
        }
    }

    public static void initialize(Context context) {
        keepContext(context);
        VKAccessToken saved = VKAccessToken.tokenFromSharedPreferences(sContext, TOKEN_KEY);
        if (saved != null) {
            sToken = saved;
        }
    }

    public static boolean isLoggedIn() {
        return sToken != null && sToken.accessToken != null;
    }

    public static VKAccessToken getAccessToken() {
        return sToken;
    }

    public static void logout() {
        sToken = null;
        if (sContext != null) {
            // putString with null removes the key, so this erases the saved copy.
            new VKAccessToken().saveTokenToSharedPreferences(sContext, TOKEN_KEY);
        }
    }

    public static void login(Activity activity, String... scope) {
        startAuthorization(activity, scope);
    }

    /**
     * revoke and forceOAuth are ignored here, while the real SDK uses them to choose how login
     * runs.
     */
    public static void authorize(String[] scope, boolean revoke, boolean forceOAuth) {
        Activity activity = VKUIHelper.getActivity();
        if (activity == null) {
            Log.w(TAG, "authorize: no activity passed to VKUIHelper.onResume");
            return;
        }
        startAuthorization(activity, scope);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VK_SDK_REQUEST_CODE) {
            return false;
        }
        VKAccessToken token = resultCode == Activity.RESULT_OK ? VKAccessToken.tokenFromIntent(data) : null;
        if (token != null) {
            sToken = token;
            if (sContext != null) {
                token.saveTokenToSharedPreferences(sContext, TOKEN_KEY);
            }
            if (callback != null) {
                callback.onResult(token);
            }
        } else if (callback != null) {
            callback.onError(accessDenied());
        }
        return true;
    }

    static void keepContext(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            sContext = app != null ? app : context;
        }
    }

    static VKError accessDenied() {
        VKError error = new VKError(-1);
        error.errorMessage = "Access denied";
        return error;
    }

    private static void startAuthorization(Activity activity, String[] scope) {
        keepContext(activity);
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.putExtra("scope", scope != null ? TextUtils.join(",", scope) : "");
        try {
            activity.startActivityForResult(intent, VK_SDK_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity answers " + ACTION_AUTHORIZE, e);
        }
    }
}
