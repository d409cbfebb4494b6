/*
 * Test activity that sets the plug-in up in onCreate and forwards onResume, onPause, onDestroy and
 * onActivityResult to it. onCreate puts a UnityPlayer in as the content, initialises SocialManager
 * with the activity, the player and the VK app id and starts both its VK and Facebook parts. It
 * then readies VkSocialUnityConnector with the Unity object and method to call when the social
 * screen closes, and with the base parameters JSON.
 */
package com.torromex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torromex.unity.socialcore.SocialManager;
import com.torromex.vkSocialPlatform.VkSocialUnityConnector;
import com.unity3d.player.UnityPlayer;

/**
 * Plays the part of the game's UnityPlayerActivity: sets the plug-in up as the game does at start
 * and forwards the lifecycle calls that the plug-in needs.
 */
public class ExampleGameActivity extends Activity {
    public static final String VK_APP_ID = "5123456";
    /**
     * Coins for login 50, per invite 5, for joining the game group 20 and for the wall share 30;
     * group 101 is the game group, 102 and 103 the others.
     */
    public static final String BASE_PARAMETERS = "{\"money_connect\": 50, \"money_invite\": 5, \"money_join_game_group\": 20,"
            + " \"money_share_on_wall\": 30, \"game_group_id\": 101, \"other_groups\": [102, 103],"
            + " \"message_share_on_wall\": \"Come and play with me!\", \"share_link_photo\": \"photo-101_456239017\"}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer player = new UnityPlayer(this);
        setContentView(player);

        SocialManager.Initialise(this, player, VK_APP_ID);
        SocialManager.getInstance().initVK();
        SocialManager.getInstance().initFB();

        VkSocialUnityConnector.init(this);
        VkSocialUnityConnector.getInstance().setUnityCallback("VkSocial", "OnVkSocialClosed");
        VkSocialUnityConnector.getInstance().setBaseParameters(BASE_PARAMETERS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SocialManager.onResume(this);
    }

    @Override
    protected void onPause() {
        SocialManager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        SocialManager.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SocialManager.onActivityResult(this, requestCode, resultCode, data);
        // Both receivers get every result; results handed back with Robolectric's receiveResult in
        // the tests arrive here.
        VkSocialUnityConnector.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
