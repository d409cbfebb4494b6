// Stand-in for the Facebook SDK (not the real SDK): login via an activity whose answer carries the token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

/** The login screen is not rebuilt: whichever activity answers ACTION_LOGIN gives the result. */
public class LoginManager {

    public static final int REQUEST_CODE = 0x4642;
    public static final String ACTION_LOGIN = "com.facebook.action.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, new CallbackManager.Handler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                deliver(resultCode, data, callback);
                return true;
            }
        });
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        if (permissions != null) {
            intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private static void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode != Activity.RESULT_OK || token == null) {
            callback.onError(new FacebookException("Login failed: no access token returned"));
            return;
        }
        // The token gets a null expiry, so isExpired never reports it expired; the SDK's tokens
        // carry the expiry date the login returned.
        AccessToken accessToken = new AccessToken(token, data.getStringExtra("user_id"), null);
        AccessToken.setCurrentAccessToken(accessToken);
        Profile.setCurrentProfile(new Profile(data.getStringExtra("first_name"), data.getStringExtra("last_name")));
        callback.onSuccess(new LoginResult(accessToken));
    }
}
