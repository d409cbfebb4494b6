/*
 * Hosts the main screen: a two-page pager, three tab buttons above it, a close button, and a
 * notification bar that slides down from the top bar. Button clicks move the pager and send open
 * requests to VkSocialManager, and page changes send "opened" events. A PresenterGeneral is made
 * once on the first onStart, then started and stopped with the fragment; through the public
 * methods it can set the highlighted tab and show the invite notification. Within this class, page
 * changes do not alter the button highlighting, which changes only through selectButtonFragments.
 */
package com.torromex.vksociallibrary.view.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.controller.adapter.GeneralFragmentAdapter;
import com.torromex.vksociallibrary.controller.presenter.PresenterGeneral;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.view.ButtonFragmentView;
import com.torromex.vksociallibrary.view.NotificationBar;

public class FragmentGeneral extends Fragment {
    private static final String LOG_TAG = FragmentGeneral.class.getSimpleName();

    private PresenterGeneral presenterGeneral;
    private ViewPager pagerFragment;
    private ButtonFragmentView buttonInvite;
    private ButtonFragmentView buttonFriends;
    private ButtonFragmentView buttonSettings;
    private RelativeLayout topBarLayout;
    private NotificationBar notificationBar;

    private GeneralFragmentAdapter generalFragmentAdapter;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general, container, false);

        pagerFragment = view.findViewById(R.id.pager_fragment);
        buttonInvite = view.findViewById(R.id.button_fragment_0);
        buttonFriends = view.findViewById(R.id.button_fragment_1);
        buttonSettings = view.findViewById(R.id.button_fragment_2);


        buttonInvite.setText(getString(R.string.invite));
        buttonInvite.setImageId(R.drawable.invite);

        buttonFriends.setText(getString(R.string.friends));
        buttonFriends.setImageId(R.drawable.friends);

        buttonSettings.setText(getString(R.string.settings));
        buttonSettings.setImageId(R.drawable.setting);

        // The invite and friends buttons both show pager page 0 and differ only in the number sent
        // with OPEN_FRAGMENT_NUMBER, 0 or 1. The settings button moves to page 1 and sends
        // nothing.
        buttonInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagerFragment.setCurrentItem(0);
                VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.OPEN_FRAGMENT_NUMBER.setObjects(0,false));
            }
        });

        buttonFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagerFragment.setCurrentItem(0);
                VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.OPEN_FRAGMENT_NUMBER.setObjects(1,false));
            }
        });

        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagerFragment.setCurrentItem(1);
            }
        });

        generalFragmentAdapter = new GeneralFragmentAdapter(getChildFragmentManager());
        pagerFragment.setAdapter(generalFragmentAdapter);

        pagerFragment.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 1 is reported as number 2, the same index the settings button has in
                // selectButtonFragments; page 0 is reported with OPENED_FRAGMENT_FRIENDS.
                if(position == 1) {
                    VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.OPENED_FRAGMENT_NUMBER.setObjects(2,false));
                }else {
                    VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.OPENED_FRAGMENT_FRIENDS.setObjects(null,false));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Marks invite as the selected tab on first display, which matches the pager's initial
        // page 0.
        selectButtonFragments(0);

        RelativeLayout buttonClose = view.findViewById(R.id.button_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment only sends CLOSE_VK_BASE here and does not remove itself.
                VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.CLOSE_VK_BASE.setObjects(null,false));
            }
        });
        notificationBar = view.findViewById(R.id.notification_bar);
        topBarLayout = view.findViewById(R.id.top_bar_layout);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if(presenterGeneral == null) {
            // Made once and kept across stop/start cycles, so onStop always finds a presenter.
            presenterGeneral = new PresenterGeneral(this);
        }
        presenterGeneral.onStart();
    }

    @Override
    public void onStop() {
        presenterGeneral.onStop();
        super.onStop();
    }

    /**
     * Each of the numbers 0, 1 and 2 selects exactly one of the three buttons; any other number
     * deselects all three.
     */
    public void selectButtonFragments(int number) {
        buttonInvite.select(number == 0);
        buttonFriends.select(number == 1);
        buttonSettings.select(number == 2);
    }

    public void showInviteNotification(boolean isSend, String text) {
        notificationBar.setState(isSend, text);
        // The slide starts one top-bar height above the bar's top edge and ends at that edge, so a
        // bar at y 0 that is 120 px high slides from -120 to 0. Both positions are read at call
        // time, so calling this before layout gives a height of 0 and no visible movement.
        float from = topBarLayout.getY() - topBarLayout.getHeight();
        float to = topBarLayout.getY();

        ObjectAnimator slideIn = ObjectAnimator.ofFloat(notificationBar, "y", from, to).setDuration(400);
        ObjectAnimator slideOut = ObjectAnimator.ofFloat(notificationBar, "y", to, from).setDuration(400);

        // After slideIn ends, slideOut waits 800 ms, so the bar stays fully shown for 0.8 s and
        // the whole run takes 1.6 s.
        slideOut.setStartDelay(800);

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.play(slideIn);
        animatorSet.play(slideOut).after(slideIn);
        animatorSet.start();
    }
}
