/*
 * Bridges a Unity game to the VK social screen. init creates one shared connector bound to the
 * host Activity and initialises VkSocialManager with the application context. The game then
 * registers a GameObject and method through setUnityCallback, passes reward settings as JSON
 * through setBaseParameters, and opens the screen with show. The host Activity must forward
 * onActivityResult here; when the manager turns that result into an answer, the coin count is sent
 * back to Unity as JSON.
 */
package com.torromex.vkSocialPlatform;

import android.app.Activity;
import android.content.Intent;

import com.torromex.vksociallibrary.model.VkBaseAnswer;
import com.torromex.vksociallibrary.model.VkBaseInput;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkSocialUnityConnector {

    private static VkSocialUnityConnector m_Instance;

    private Activity m_Activity;
    private String m_GameObjectName;
    private String m_MethodName;


    /**
     * Returns null until init has been called.
     */
    public static VkSocialUnityConnector getInstance() {
        return m_Instance;
    }

    /**
     * Only the first call creates the connector; later calls with another Activity keep the first
     * one.
     */
    public static void init(Activity activity) {
        if (m_Instance == null) {
            m_Instance = new VkSocialUnityConnector(activity);
        }
    }

    private VkSocialUnityConnector(Activity activity) {
        m_Activity = activity;
        VkSocialManager.init(activity.getApplicationContext());
    }

    public void setUnityCallback(String goName, String methodName) {
        m_GameObjectName = goName;
        m_MethodName = methodName;
    }

    /**
     * Missing keys take the opt defaults: NaN for doubles, 0 for longs and "" for strings. For
     * example, {"money_connect":5} sets connect money to 5.0 and the game group id to 0. Invalid
     * JSON is printed and no input is set.
     */
    public void setBaseParameters(String jsonString) {

        try {
            VkBaseInput input = new VkBaseInput();
            JSONObject o = new JSONObject(jsonString);
            input.setMoneyForConnect(o.optDouble("money_connect"));
            input.setMoneyForInviteFriend(o.optDouble("money_invite"));
            input.setMoneyForJoinGameGroup(o.optDouble("money_join_game_group"));
            input.setMoneyForShareOnWall(o.optDouble("money_share_on_wall"));
            input.setIdGameGroup(o.optLong("game_group_id"));
            input.setMessageShareOnWall(o.optString("message_share_on_wall"));
            input.setShareLinkPhoto(o.optString("share_link_photo"));

            // other_groups is optional, and entries that cannot be read as numbers become 0, so
            // [12,"x"] yields {12, 0}.
            JSONArray ogJson = o.optJSONArray("other_groups");

            if (ogJson != null) {
                long[] og = new long[ogJson.length()];
                for (int i = 0; i < ogJson.length(); ++i)
                    og[i] = ogJson.optLong(i);

                input.setOtherGroups(og);
            }

            VkSocialManager.getInstance().setVkBaseInput(input);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void show() {
        VkSocialManager.getInstance().showActivity(m_Activity);
    }

    /**
     * No message is sent when the manager returns null for a result it does not handle.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        VkBaseAnswer answer = VkSocialManager.getInstance().onActivityResult(requestCode, resultCode, data);
        if (answer != null) {

            try {
                JSONObject ansJson = new JSONObject();
                ansJson.put("money_recieved", answer.countCoins);
                // Sends, for example, {"money_recieved":10} to the GameObject and method given to
                // setUnityCallback; if that was never called, both names are null.
                UnityPlayer.UnitySendMessage(m_GameObjectName, m_MethodName, ansJson.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
