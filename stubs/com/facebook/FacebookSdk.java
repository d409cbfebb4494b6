// Stand-in for the Facebook SDK (not the real SDK): initialisation only keeps the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context sContext;

    public static void sdkInitialize(Context context) {
        sContext = context.getApplicationContext();
    }
}
