/*
 * Keeps a running coin total in memory and, for the one-time bonuses, a true flag per reward in a
 * private SharedPreferences file. The set-bonus methods go through payOnce, which checks the flag,
 * stores it and only then adds the amount read from VkSocialManager's base input. increaseBonus
 * adds directly, with no flag, and resetBonus zeroes the total without touching any flag. The is-
 * methods read the same flags, false when absent.
 */
package com.torromex.vksociallibrary.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the coins earned while the social screen is open. The bonuses for the login, the wall
 * share and each group are paid once ever, so their flags are kept in SharedPreferences; invites
 * pay every time.
 */
public class VkStatisticManager {

    private static final String PREFS_NAME = "vk_social_statistic";
    private static final String KEY_LOG_IN = "log_in";
    private static final String KEY_SHARE_ON_WALL = "share_on_wall";
    /**
     * Prefix joined with the group id, so group 101 gives the key join_group_101 and each group is
     * paid separately.
     */
    private static final String KEY_JOIN_GROUP = "join_group_";

    private SharedPreferences preferences;
    private double bonus;

    public VkStatisticManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void resetBonus() {
        bonus = 0;
    }

    public double getBonus() {
        return bonus;
    }

    public void increaseBonus(double coins) {
        bonus += coins;
    }

    public boolean isLogInInPast() {
        return preferences.getBoolean(KEY_LOG_IN, false);
    }

    public void setBonusLogIn() {
        payOnce(KEY_LOG_IN, VkSocialManager.getInstance().getVkBaseInput().getMoneyForConnect());
    }

    public boolean isJoinedGroup(long groupId) {
        return preferences.getBoolean(KEY_JOIN_GROUP + groupId, false);
    }

    public void setBonusJoinInGroup(long groupId) {
        payOnce(KEY_JOIN_GROUP + groupId, VkSocialManager.getInstance().getVkBaseInput().getMoneyForJoinInGameGroup());
    }

    public boolean isSharedOnWall() {
        return preferences.getBoolean(KEY_SHARE_ON_WALL, false);
    }

    public void setBonusForShareOnWall() {
        payOnce(KEY_SHARE_ON_WALL, VkSocialManager.getInstance().getVkBaseInput().getMoneyForShareOnWall());
    }

    private void payOnce(String key, double coins) {
        if (!preferences.getBoolean(key, false)) {
            // apply sets the flag in memory at once and writes to disk later, so a second call
            // right after already sees true and adds nothing.
            preferences.edit().putBoolean(key, true).apply();
            increaseBonus(coins);
        }
    }
}
