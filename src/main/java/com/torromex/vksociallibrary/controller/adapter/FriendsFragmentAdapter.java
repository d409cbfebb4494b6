/*
 * Supplies the two pages of the friends page to a ViewPager: position 0 builds a FragmentInvite,
 * any other position a FragmentFriendsInApp, and getCount fixes the count at two.
 */
package com.torromex.vksociallibrary.controller.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.torromex.vksociallibrary.view.fragment.FragmentFriendsInApp;
import com.torromex.vksociallibrary.view.fragment.FragmentInvite;

/**
 * Pages of the friends page: 0 friends to invite, 1 friends who are in the game.
 */
public class FriendsFragmentAdapter extends FragmentPagerAdapter {

    public FriendsFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment on each call; FragmentPagerAdapter asks only when it holds no fragment
        // for that position.
        return position == 0 ? new FragmentInvite() : new FragmentFriendsInApp();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
