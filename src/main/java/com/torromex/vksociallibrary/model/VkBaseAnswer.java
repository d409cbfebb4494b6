package com.torromex.vksociallibrary.model;

/**
 * What the social screen returns to the game: the coins earned since it was opened.
 */
public class VkBaseAnswer {
    public final double countCoins;

    public VkBaseAnswer(double countCoins) {
        this.countCoins = countCoins;
    }
}
