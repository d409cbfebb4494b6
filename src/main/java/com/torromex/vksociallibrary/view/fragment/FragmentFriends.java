/*
 * Shows the friends screen: a pager of child pages plus two text lines, one for the number of
 * friends in the game and one for the reward for inviting a friend. A PresenterFriends is created
 * on the first onStart and kept for the life of the fragment. It drives the screen through the
 * public setters and selectFragment, and it is started and stopped along with the fragment. Each
 * time the pager settles on a new page, the fragment reports that page's index to VkSocialManager
 * as an OPENED_FRAGMENT_NUMBER event.
 */
package com.torromex.vksociallibrary.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.controller.adapter.FriendsFragmentAdapter;
import com.torromex.vksociallibrary.controller.presenter.PresenterFriends;
import com.torromex.vksociallibrary.model.VkSocialManager;

import java.text.DecimalFormat;

public class FragmentFriends extends Fragment {
    private static final String LOG_TAG = FragmentFriends.class.getSimpleName();

    private PresenterFriends presenterFriends;
    private TextView textCountFriendsInGame;
    private TextView textInfoAboutFriendsInGame;
    private ViewPager viewPager;

    private FriendsFragmentAdapter friendsFragmentAdapter;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vk_info, container, false);

        textCountFriendsInGame = view.findViewById(R.id.count_friends_in_game);
        textInfoAboutFriendsInGame = view.findViewById(R.id.info_about_friends_in_game);

        viewPager = view.findViewById(R.id.pager);
        // The child fragment manager is used because the pager's pages are fragments nested inside
        // this one.
        friendsFragmentAdapter = new FriendsFragmentAdapter(getChildFragmentManager());
        viewPager.setAdapter(friendsFragmentAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                sendInfoOpenedFragmentNumber();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    /**
     * The pager exists only after onCreateView, so calling this earlier fails on a null viewPager.
     */
    public void selectFragment(int number) {
        viewPager.setCurrentItem(number);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The presenter is built once and reused across stop/start cycles, and onStart always runs
        // before onStop, so onStop always finds a presenter.
        if(presenterFriends == null) {
            presenterFriends = new PresenterFriends();
            presenterFriends.setFragmentFriends(this);
        }
        presenterFriends.onStart();
    }

    @Override
    public void onStop() {
        presenterFriends.onStop();
        super.onStop();
    }

    public void setCountFriendsInGame(long countFriends) {
        // The count fills the first format argument and the plural word fills the second; the cast
        // to int picks the plural form by locale rules, so for example 1 and 5 can yield different
        // words.
        textCountFriendsInGame.setText(getString(R.string.count_friends_in_game, countFriends,
                viewPager.getContext().getResources().getQuantityString(R.plurals.friend, (int)countFriends)));
    }

    public void setMoneyForInviteFriend(double countCoins) {
        // The pattern "#.##" prints at most two decimals and drops trailing zeros, so 2.5 shows as
        // 2.5, 3.0 as 3 and 1.239 as 1.24.
        DecimalFormat format = new DecimalFormat("#.##");
        textInfoAboutFriendsInGame.setText(getString(R.string.info_about_friend_in_game, format.format(countCoins)));
    }

    public void sendInfoOpenedFragmentNumber() {
        int position = viewPager.getCurrentItem();
        VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.OPENED_FRAGMENT_NUMBER.setObjects(position,false));
    }
}
