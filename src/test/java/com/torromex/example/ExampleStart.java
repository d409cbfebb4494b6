/*
 * Runs the whole flow and prints instead of asserting: it starts the game activity, initialises VK
 * and Facebook for the Unity object SocialNet and opens the social screen through the connector.
 * VkSocialActivity is built from the intent the game started for a result, and the texts on its
 * content container are printed. Then the not-now button is pressed, the screen's result goes back
 * to the game, and every UnityPlayer log line is printed.
 */
package com.torromex.example;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torromex.TestSupport;
import com.torromex.unity.socialcore.SocialManager;
import com.torromex.vkSocialPlatform.VkSocialUnityConnector;
import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.activity.VkSocialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the example game activity as the game would, prints the Unity messages and the
 * screen that VkSocialActivity shows. Only the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

    @Test
    public void start() {
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        SocialManager.vkUnityInit("SocialNet");
        SocialManager.fbUnityInit("SocialNet");
        VkSocialUnityConnector.getInstance().show();

        // Under Robolectric a started activity is only recorded, so the intent is taken from the
        // game's shadow and the screen is built from it by hand.
        ShadowActivity.IntentForResult shown = shadowOf(game).getNextStartedActivityForResult();
        ActivityController<VkSocialActivity> screen = Robolectric.buildActivity(VkSocialActivity.class, shown.intent).setup();
        TestSupport.idleMain();
        System.out.println("VkSocialActivity shows:");
        print(screen.get().findViewById(R.id.vk_content_container), "  ");

        screen.get().findViewById(R.id.button_not_now).performClick();
        TestSupport.idleMain();
        // receiveResult calls the game's onActivityResult, which forwards the result to
        // SocialManager and the connector.
        shadowOf(game).receiveResult(shown.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());

        System.out.println("Unity messages:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
            System.out.println("  " + item.msg);
    }

    private static void print(View view, String indent) {
        // A hidden view ends the walk, so none of its children are printed even when they are
        // visible themselves.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + "[" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
