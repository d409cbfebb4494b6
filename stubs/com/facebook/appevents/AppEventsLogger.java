// Stand-in for the Facebook SDK (not the real SDK): analytics are not rebuilt, each call only writes one log line.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context) {
        Log.i(TAG, "activateApp");
    }

    public static void deactivateApp(Context context) {
        Log.i(TAG, "deactivateApp");
    }
}
