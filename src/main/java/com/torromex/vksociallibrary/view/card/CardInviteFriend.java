/*
 * Builds an invite-screen card that plays one of four roles: inviting a friend, sharing on the
 * wall, joining the game group, or showing info text. setType resets the shared views and then
 * configures the chosen role, and setUser fills in a friend's name, reward and photo. buttonClick
 * dispatches on the role to VkRequestHelper and reports each result through VkSocialManager
 * fragment events and bonus updates. The asynchronous callbacks check the current type, and for
 * users the current user, so that a card reused for other data keeps what it now shows.
 * setInviteAdapter and setIndexInAdapter let a successful invite remove the card from its adapter.
 */
package com.torromex.vksociallibrary.view.card;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torromex.vksociallibrary.Common;
import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.controller.adapter.InviteAdapter;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.model.callback.Callback;
import com.torromex.vksociallibrary.model.callback.CallbackVkResponse;
import com.torromex.vksociallibrary.model.entity.Group;
import com.torromex.vksociallibrary.model.entity.User;
import com.torromex.vksociallibrary.model.helper.DownloadHelper;
import com.torromex.vksociallibrary.model.helper.VkRequestHelper;
import com.vk.sdk.api.VKError;

import java.text.DecimalFormat;

public class CardInviteFriend extends CardWithPhoto {
    private static final String LOG_TAG = CardInviteFriend.class.getSimpleName();
    /**
     * Shared formatter for every coin amount, with at most two decimals and no trailing zeros: 2.5
     * shows "2.5", 3.0 shows "3" and 1.256 shows "1.26".
     */
    private DecimalFormat format;
    private InviteAdapter inviteAdapter;
    /**
     * -1 means no position was given. A successful invite removes the card only when this is 0 or
     * more and an adapter is set.
     */
    private int indexInAdapter;

    private TextView button;
    private TextView name;
    private TextView countCoins;
    private LinearLayout coinsLayout;
    private RelativeLayout cardLayout;
    private TextView infoText;

    /**
     * Current role of the card. buttonClick switches on it, so setType must run before the button
     * is clicked, and the async callbacks read it to skip updates once the card has changed role.
     */
    private Type type;
    private User user;
    /**
     * Set only by a successful loadGroupInfo reply. It stays null until then, and a GROUP_GAME
     * click does nothing in the meantime.
     */
    private Group group;

    public CardInviteFriend(View itemView) {
        super(itemView);

        format = new DecimalFormat("#.##");
        indexInAdapter = -1;

        button = itemView.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClick();
            }
        });
        name = itemView.findViewById(R.id.name);
        countCoins = itemView.findViewById(R.id.count_coins);
        coinsLayout = itemView.findViewById(R.id.coins_layout);
        // These are defaults only; setType overrides the label for USER, SHARE and GROUP_GAME.
        button.setText(R.string.invite);
        button.setBackgroundResource(R.drawable.vk_button_background);
        cardLayout = itemView.findViewById(R.id.card_layout);
        infoText = itemView.findViewById(R.id.info);
    }

    public void setInviteAdapter(InviteAdapter inviteAdapter) {
        this.inviteAdapter = inviteAdapter;
    }

    public void setIndexInAdapter(int index) {
        indexInAdapter = index;
    }

    public void setType(Type type) {
        this.type = type;
        // Each call first restores the common state (coins visible, info hidden, circular
        // placeholder photo) because a reused card may still carry its previous role's settings.
        coinsLayout.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.GONE);

        Bitmap bitmap = BitmapFactory.decodeResource(photo.getContext().getResources(), R.drawable.placeholder);
        photo.setImageBitmap(Common.createCircleBitmap(bitmap));

        switch (type) {
            // USER sets only the label and the background; the name, coin count and real photo
            // come from a later setUser.
            case USER:
                button.setText(photo.getContext().getString(R.string.invite));
                cardLayout.setBackgroundColor(photo.getContext().getResources().getColor(R.color.white));
                break;
            case SHARE:
                cardLayout.setBackgroundColor(photo.getContext().getResources().getColor(R.color.very_light_blue));
                name.setText(photo.getContext().getString(R.string.share_on_well));
                button.setText(photo.getContext().getString(R.string.share));
                // The reward stays visible only while the statistic manager reports that the wall
                // share has not happened.
                coinsLayout.setVisibility(VkSocialManager.getInstance().getVkStatisticManager().isSharedOnWall() ? View.GONE : View.VISIBLE);
                // Replaces the circular placeholder set above with the share icon.
                photo.setImageResource(R.drawable.share);
                countCoins.setText(format.format(VkSocialManager.getInstance().getVkBaseInput().getMoneyForShareOnWall()));
                break;
            case GROUP_GAME:
                cardLayout.setBackgroundColor(photo.getContext().getResources().getColor(R.color.very_light_blue));
                button.setText(photo.getContext().getString(R.string.join));
                name.setText(photo.getContext().getString(R.string.new_friends_in_group_game));
                // The fetch is asynchronous. Until it answers, the button reads join but group is
                // still null.
                loadGroupInfo();
                break;
            // INFO only reveals infoText. The name, button label and background keep whatever the
            // constructor or an earlier role left.
            case INFO:
                infoText.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setUser(User user) {
        // A null user is ignored, so the previous user and its name stay in place.
        if (user != null) {
            this.user = user;
            name.setText(user.getFirstName() + " " + user.getLastName());
            // Shows the configured invite reward, formatted as described for format.
            countCoins.setText(format.format(VkSocialManager.getInstance().getVkBaseInput().getMoneyForInviteFriend()));
            DownloadHelper.downloadCircleImage(
                    photo.getContext(),
                    user.getUrlPhoto(photo.getHeight()),
                    new Callback<Bitmap>() {
                        @Override
                        public void onComplete(Bitmap callbackObject) {
                            // A recycled card shows only the photo of the user it holds now.
                            if (type == Type.USER && user == CardInviteFriend.this.user)
                                photo.setImageBitmap(callbackObject);
                        }

                        @Override
                        public void onFail(Exception e) {
                            Log.e(LOG_TAG, e.getMessage(), e);
                        }
                    }
            );
        }
    }

    /**
     * Each branch reports through an INVITE_NOTIFICATION event that carries a Pair of a success
     * flag and a localized message. INFO has no branch, so clicking in that role does nothing.
     */
    private void buttonClick() {
        switch (type){
            case USER:
                if(user != null){
                    VkRequestHelper.getInstance().inviteFriend(user.getId(), new CallbackVkResponse<Long>() {
                        @Override
                        public void onComplete(Long callbackObject) {
                            Log.e(LOG_TAG, "invite friend id " + user.getId() + "is success");
                            String message = name.getContext().getString(R.string.invite_success);
                            VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.INVITE_NOTIFICATION.setObjects(Pair.create(true, message), false));
                            // The credited bonus is the same invite reward amount that setUser
                            // shows in countCoins.
                            VkSocialManager.getInstance().getVkStatisticManager().increaseBonus(VkSocialManager.getInstance().getVkBaseInput().getMoneyForInviteFriend());
                            // The default index of -1 keeps the card in place even when an adapter
                            // is set.
                            if(indexInAdapter >= 0 && inviteAdapter != null){
                                inviteAdapter.removeCardByIndex(indexInAdapter);
                            }
                        }

                        @Override
                        public void onError(VKError error) {
                            Log.e(LOG_TAG, "invite friend id " + user.getId() + "is fail");
                            String message = name.getContext().getString(R.string.invite_fail);
                            VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.INVITE_NOTIFICATION.setObjects(Pair.create(false, message), false));
                        }
                    });
                }
                break;
            case SHARE:
                // Both the post text and the photo link come from the base input, not from the
                // card's own views.
                String message = VkSocialManager.getInstance().getVkBaseInput().getMessageShareOnWall();
                String photoLink = VkSocialManager.getInstance().getVkBaseInput().getShareLinkPhoto();
                VkRequestHelper.getInstance().shareOnWall(message, photoLink, new CallbackVkResponse<Long>() {
                    @Override
                    public void onComplete(Long callbackObject) {
                        //Выдать деньги за репост
                        Log.d(LOG_TAG, "Share on well is success");
                        String message = name.getContext().getString(R.string.share_success);
                        VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.INVITE_NOTIFICATION.setObjects(Pair.create(true, message), false));
                        VkSocialManager.getInstance().getVkStatisticManager().setBonusForShareOnWall();
                        // Re-running setType(SHARE) redraws the whole card, so the coin layout is
                        // checked again against isSharedOnWall after the bonus call above.
                        setType(Type.SHARE);
                    }

                    @Override
                    public void onError(VKError error) {
                        Log.e(LOG_TAG, "Share on well is fail");
                        String message = name.getContext().getString(R.string.share_fail);
                        VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.INVITE_NOTIFICATION.setObjects(Pair.create(false, message), false));
                    }
                });
                break;
            case GROUP_GAME:
                if(group == null){
                    // group info is not loaded yet
                    break;
                }
                // Non-members send a join request, while members get a link to the group instead.
                if(!group.isMember()){
                    VkRequestHelper.getInstance().joinInGroup(group.getId(), new CallbackVkResponse<Integer>() {
                        @Override
                        public void onComplete(Integer callbackObject) {
                            Log.d(LOG_TAG, "Вступили в группу в группу");
                            String message = photo.getContext().getString(R.string.join_in_group_success);
                            VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.INVITE_NOTIFICATION.setObjects(Pair.create(true, message), false));
                            // The bonus is recorded against this group's id, and afterwards
                            // RELOAD_GROUPS is published with no objects.
                            VkSocialManager.getInstance().getVkStatisticManager().setBonusJoinInGroup(group.getId());
                            VkSocialManager.getInstance().sendFragmentEventPublish(FragmentEvents.RELOAD_GROUPS.setObjects(null, false));
                        }

                        @Override
                        public void onError(VKError error) {
                            Log.e(LOG_TAG, "Не удалось вступить в группу");
                            String message = photo.getContext().getString(R.string.join_in_group_fail);
                            VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.INVITE_NOTIFICATION.setObjects(Pair.create(false, message), false));
                        }
                    });
                } else {
                    // The link is the base string resource with the decimal id appended; e.g. id
                    // 12345 appends "12345".
                    String link = photo.getContext().getString(R.string.vk_link_club_base) + Long.toString(group.getId());
                    VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.OPEN_LINK.setObjects(link, false));
                }
                break;
        }
    }

    private void loadGroupInfo() {
        // Requests only the game group, as a one-element id array, and the reply's first element
        // is used.
        VkRequestHelper.getInstance().getGroups(new Long[]{VkSocialManager.getInstance().getVkBaseInput().getIdGameGroup()}, new CallbackVkResponse<Group[]>() {
            @Override
            public void onComplete(Group[] callbackObject) {
                // A card recycled to another type before this reply keeps what it shows.
                if (type != Type.GROUP_GAME)
                    return;
                group = callbackObject[0];
                // The label matches the two GROUP_GAME branches of buttonClick: go_to for members
                // and join otherwise.
                button.setText(group.isMember() ? photo.getContext().getString(R.string.go_to) : photo.getContext().getString(R.string.join));
                // The reward stays visible only while the statistic manager has no record of
                // joining this group.
                coinsLayout.setVisibility(VkSocialManager.getInstance().getVkStatisticManager().isJoinedGroup(group.getId()) ? View.GONE : View.VISIBLE);
                countCoins.setText(format.format(VkSocialManager.getInstance().getVkBaseInput().getMoneyForJoinInGameGroup()));
                //Загрузим фотографию
                DownloadHelper.downloadCircleImage(
                        photo.getContext(),
                        callbackObject[0].getUrlPhoto(photo.getHeight()),
                        new Callback<Bitmap>() {
                            @Override
                            public void onComplete(Bitmap callbackObject) {
                                // Checked again because the card may have changed role during the
                                // download. No identity check is used, since the card only ever
                                // loads the one game group id.
                                if (type == Type.GROUP_GAME)
                                    photo.setImageBitmap(callbackObject);
                            }

                            @Override
                            public void onFail(Exception e) {
                                Log.e(LOG_TAG, "Fail load photo group game");
                            }
                        }
                );
            }

            @Override
            public void onError(VKError error) {
                Log.e(LOG_TAG, "Fail load group game");
            }
        });
    }

    /**
     * Roles the card can take; setType stores one and buttonClick branches on it.
     */
    public enum Type {
        USER,
        SHARE,
        GROUP_GAME,
        INFO
    }
}
