/*
 * Backs one settings row, where a non-null id means a group and a null id means the logged-in
 * user. loadData, started from the constructor, fetches either the group or the current user. For
 * a group it shows the name, the membership or the coin reward, and a photo; for the user it shows
 * the full name and a photo. action opens the group link for members and otherwise joins,
 * reporting the result through a notification event and a RELOAD_GROUPS publish. On the user row,
 * action sends LOG_OUT.
 */
package com.torromex.vksociallibrary.controller.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.Pair;
import android.util.Log;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.controller.interfaces.LoadDataInterface;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.model.callback.Callback;
import com.torromex.vksociallibrary.model.callback.CallbackVkResponse;
import com.torromex.vksociallibrary.model.entity.Group;
import com.torromex.vksociallibrary.model.entity.User;
import com.torromex.vksociallibrary.model.helper.DownloadHelper;
import com.torromex.vksociallibrary.model.helper.VkRequestHelper;
import com.torromex.vksociallibrary.view.card.CardSettings;
import com.vk.sdk.api.VKError;

public class PresenterCardSettings implements LoadDataInterface {

    private static final String LOG_TAG = PresenterCardSettings.class.getSimpleName();

    private Context context;
    private CardSettings cardSettings;
    /**
     * A group id, or null for the current user's row.
     */
    private Long id;
    /**
     * Set only by the group reply, so it is null before that and always null on the user row.
     */
    private Group group;

    public PresenterCardSettings(final Context context, CardSettings cardSettings, Long id) {
        this.context = context;
        this.cardSettings = cardSettings;
        this.id = id;
        // Loading starts as soon as the presenter is built, so the card must already be able to
        // take its setters.
        loadData();
    }

    @Override
    public void loadData() {
        if (id != null) {
            VkRequestHelper.getInstance().getGroups(new Long[]{id}, new CallbackVkResponse<Group[]>() {
                @Override
                public void onComplete(Group[] callbackObject) {
                    // Only the first group of the reply is used.
                    group = callbackObject[0];
                    cardSettings.setName(group.getName());
                    // A member gets the joined state and the bonus recorded. Anyone else sees the
                    // coin amount offered for joining the game group.
                    if (group.isMember()) {
                        cardSettings.userInGroup();
                        VkSocialManager.getInstance().getVkStatisticManager().setBonusJoinInGroup(group.getId());
                    } else
                        cardSettings.setCountCoins(VkSocialManager.getInstance().getVkBaseInput().getMoneyForJoinInGameGroup());
                    // The photo is requested at the card's image view size and made round.
                    DownloadHelper.downloadCircleImage(context, group.getUrlPhoto(cardSettings.getPhotoImageViewHeightWidth()), new Callback<Bitmap>() {
                        @Override
                        public void onComplete(Bitmap callbackObject) {
                            cardSettings.setPhoto(callbackObject);
                        }

                        @Override
                        public void onFail(Exception e) {
                            Log.e(LOG_TAG, e.getMessage(), e);
                        }
                    });
                }

                @Override
                public void onError(VKError error) {
                    Log.e(LOG_TAG, "fail load info about group");
                }
            });
        } else {
            VkRequestHelper.getInstance().getCurrentUser(new CallbackVkResponse<User>() {
                @Override
                public void onComplete(User callbackObject) {
                    // The name shown is the first and last name joined by one space.
                    cardSettings.setName(callbackObject.getFirstName() + " " + callbackObject.getLastName());
                    DownloadHelper.downloadCircleImage(context, callbackObject.getUrlPhoto(cardSettings.getPhotoImageViewHeightWidth()), new Callback<Bitmap>() {
                        @Override
                        public void onComplete(Bitmap callbackObject) {
                            cardSettings.setPhoto(callbackObject);
                        }

                        @Override
                        public void onFail(Exception e) {
                            Log.e(LOG_TAG, e.getMessage(), e);
                        }
                    });
                }

                @Override
                public void onError(VKError error) {
                    // The VK error message is added to the log line.
                    Log.e(LOG_TAG, "fail load current user: " + error.errorMessage);
                }
            });
        }
    }

    public void action() {
        // A null id marks the user row, where action logs out in place of joining.
        if (id != null) {
            // Before the group reply arrives, group is null, so a tap sends a join request even
            // for a member.
            if (group != null && group.isMember()) {
                String link = context.getString(R.string.vk_link_club_base)+ Long.toString(group.getId());
                VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.OPEN_LINK.setObjects(link, false));
            } else {
                VkRequestHelper.getInstance().joinInGroup(id, new CallbackVkResponse<Integer>() {
                    @Override
                    public void onComplete(Integer callbackObject) {
                        Log.d(LOG_TAG, "Вступили в группу в группу");
                        String message = context.getString(R.string.join_in_group_success);
                        // The Pair holds a success flag and the text to show, here true with the
                        // success string.
                        VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.INVITE_NOTIFICATION.setObjects(Pair.create(true, message), false));
                        // The bonus is recorded under the row's own id, not under a loaded group.
                        VkSocialManager.getInstance().getVkStatisticManager().setBonusJoinInGroup(id);
                        // RELOAD_GROUPS carries no object and goes through
                        // sendFragmentEventPublish, unlike the other events here.
                        VkSocialManager.getInstance().sendFragmentEventPublish(FragmentEvents.RELOAD_GROUPS.setObjects(null, false));
                    }

                    @Override
                    public void onError(VKError error) {
                        Log.e(LOG_TAG, "Не удалось вступить в группу");
                        String message = context.getString(R.string.join_in_group_fail);
                        // A failed join sends the same notification event with a false flag and
                        // the failure text.
                        VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.INVITE_NOTIFICATION.setObjects(Pair.create(false, message), false));
                    }
                });
            }
        } else VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.LOG_OUT.setObjects(null, false));
    }
}
