// Stand-in for the Unity engine (not the real Unity player): a plain view; UnitySendMessage only logs.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + " " + message);
    }
}
