// Stand-in for the VK SDK (not the real SDK): access token kept in SharedPreferences.
package com.vk.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class VKAccessToken {
    private static final String PREFS_NAME = "vk_sdk_prefs";
    private static final String USER_ID_SUFFIX = "_user_id";

    public String accessToken;
    public String userId;

    /**
     * Only the token and user id are stored, under two keys of a private prefs file; the SDK saves
     * the whole serialized token under key.
     */
    public void saveTokenToSharedPreferences(Context context, String key) {
        prefs(context).edit()
                .putString(key, accessToken)
                .putString(key + USER_ID_SUFFIX, userId)
                .commit();
    }

    public static VKAccessToken tokenFromSharedPreferences(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        String value = prefs.getString(key, null);
        if (value == null) {
            return null;
        }
        VKAccessToken token = new VKAccessToken();
        token.accessToken = value;
        token.userId = prefs.getString(key + USER_ID_SUFFIX, null);
        return token;
    }

    public static VKAccessToken tokenFromIntent(Intent data) {
        String value = data == null ? null : data.getStringExtra("access_token");
        if (value == null || value.length() == 0) {
            return null;
        }
        VKAccessToken token = new VKAccessToken();
        token.accessToken = value;
        token.userId = data.getStringExtra("user_id");
        return token;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
