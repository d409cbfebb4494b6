// Stand-in for the VK SDK (not the real SDK): remembers the resumed activity, hands login results to the listener.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Holds the last resumed activity for VKSdk.authorize; a login result handled here goes to the
 * listener given to initialize.
 */
public class VKUIHelper {
    private static Activity sActivity;

    public static void onResume(Activity activity) {
        sActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        if (sActivity == activity) {
            sActivity = null;
        }
    }

    static Activity getActivity() {
        return sActivity;
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != VKSdk.VK_SDK_REQUEST_CODE) {
            return;
        }
        VKSdk.keepContext(activity);
        VKAccessToken token = resultCode == Activity.RESULT_OK ? VKAccessToken.tokenFromIntent(data) : null;
        VKSdkListener listener = VKSdk.sListener;
        if (token != null) {
            VKSdk.sToken = token;
            if (listener != null) {
                listener.onReceiveNewToken(token);
            }
        } else if (listener != null) {
            listener.onAccessDenied(VKSdk.accessDenied());
        }
    }
}
