/*
 * Shows the log-in offer: a connect button, a groups button, a not-now button and the coin reward
 * for connecting. Each button only sends one event to VkSocialManager: LOG_IN,
 * OPEN_FRAGMENT_GROUPS or CLOSE_VK_BASE. The fragment has no presenter and keeps no state after
 * the view is built.
 */
package com.torromex.vksociallibrary.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.model.VkSocialManager;

import java.text.DecimalFormat;

public class FragmentLogIn extends Fragment {
    private static final String LOG_TAG = FragmentLogIn.class.getSimpleName();

    /**
     * The pattern "#.##" shows at most two decimals without trailing zeros, so 10.0 shows as 10
     * and 0.125 as 0.12 under the default half-even rounding.
     */
    private DecimalFormat format = new DecimalFormat("#.##");
    private TextView countCoins;
    private LinearLayout coinsLayout;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_in, container, false);

        countCoins = view.findViewById(R.id.count_coins);
        coinsLayout = view.findViewById(R.id.coins_layout);
        // The reward block is hidden for users who have logged in before and shown to everyone
        // else. It is read once per view creation, so a later log-in does not hide it until the
        // view is rebuilt.
        coinsLayout.setVisibility(VkSocialManager.getInstance().getVkStatisticManager().isLogInInPast() ? View.GONE : View.VISIBLE);

        RelativeLayout buttonConnect = view.findViewById(R.id.button_connect);
        buttonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.LOG_IN.setObjects(null,false));
            }
        });

        TextView buttonVkGroups = view.findViewById(R.id.button_vk_groups);
        buttonVkGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.OPEN_FRAGMENT_GROUPS.setObjects(null,false));
            }
        });

        TextView buttonNotNow = view.findViewById(R.id.button_not_now);
        buttonNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.CLOSE_VK_BASE.setObjects(null,false));
            }
        });

        // The amount is read when the view is built and is not refreshed afterwards.
        countCoins.setText(format.format(VkSocialManager.getInstance().getVkBaseInput().getMoneyForConnect()));
        return view;
    }
}
