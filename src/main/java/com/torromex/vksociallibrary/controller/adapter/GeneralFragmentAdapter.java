package com.torromex.vksociallibrary.controller.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.torromex.vksociallibrary.view.fragment.FragmentFriends;
import com.torromex.vksociallibrary.view.fragment.FragmentSettings;

/**
 * Pages of the general screen: 0 the friends page (invite and friends in the game), 1 settings.
 */
public class GeneralFragmentAdapter extends FragmentPagerAdapter {

    public GeneralFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new FragmentFriends() : new FragmentSettings();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
