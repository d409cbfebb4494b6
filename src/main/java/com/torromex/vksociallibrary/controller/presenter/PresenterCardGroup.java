/*
 * Fills one group card from the VK API. setGroupId stores the id and requests the group; the reply
 * sets the name, member count, membership and a round photo, and records the join bonus when the
 * user is already a member. active opens the group link for members and otherwise tries to join. A
 * join failure with API code 5 or 15 sends a join-without-login event. The shared groupId field
 * lets late replies for a recycled card be dropped.
 */
package com.torromex.vksociallibrary.controller.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.model.callback.Callback;
import com.torromex.vksociallibrary.model.callback.CallbackVkResponse;
import com.torromex.vksociallibrary.model.entity.Group;
import com.torromex.vksociallibrary.model.helper.DownloadHelper;
import com.torromex.vksociallibrary.model.helper.VkRequestHelper;
import com.torromex.vksociallibrary.view.card.CardGroup;
import com.vk.sdk.api.VKError;

public class PresenterCardGroup {

    private static final String LOG_TAG = PresenterCardGroup.class.getSimpleName();

    private Context context;
    private CardGroup cardGroup;

    /**
     * Latest id given to the card. Replies are checked against it.
     */
    private Long groupId;
    /**
     * Last loaded group. It stays null until the first reply, and active reads it.
     */
    private Group group;

    public PresenterCardGroup(CardGroup cardGroup, final Context context) {
        this.context = context;
        this.cardGroup = cardGroup;
    }

    /**
     * Every call starts a new group request; only the reply for the latest group writes into the
     * card.
     */
    public void setGroupId(Long groupId) {
        this.groupId = groupId;
        getGroup();
    }

    private void getGroup(){
        // A recycled card may have been given another group before this reply comes.
        final Long requestedGroupId = groupId;
        // The API call takes an array, so the single id is wrapped in one.
        VkRequestHelper.getInstance().getGroups(new Long[] {groupId}, new CallbackVkResponse<Group[]>() {
            @Override
            public void onComplete(Group[] callbackObject) {
                // Compares by value with equals, as the two boxed Longs need not be the same
                // object.
                if (!requestedGroupId.equals(groupId))
                    return;
                // Only a reply with exactly one group is used; any other length is logged.
                if (callbackObject.length == 1) {
                    group = callbackObject[0];
                    cardGroup.setNameGroup(group.getName());
                    cardGroup.setCountUsers(group.getCountUsers());
                    cardGroup.userInGroup(group.isMember());
                    if (group.isMember())
                        VkSocialManager.getInstance().getVkStatisticManager().setBonusJoinInGroup(group.getId());
                    // The photo URL is chosen for the card's image view size.
                    DownloadHelper.downloadCircleImage(context, group.getUrlPhoto(cardGroup.getPhotoImageViewHeightWidth()), new Callback<Bitmap>() {
                        @Override
                        public void onComplete(Bitmap callbackObject) {
                            // The id is checked again, because the download finishes later than
                            // the group reply.
                            if (requestedGroupId.equals(groupId))
                                cardGroup.setPhoto(callbackObject);
                        }

                        @Override
                        public void onFail(Exception e) {
                            Log.e(LOG_TAG, e.getMessage(), e);
                        }
                    });
                } else Log.e(LOG_TAG, "Fail get Group");
            }

            @Override
            public void onError(VKError error) {
                Log.e(LOG_TAG, "Fail getGroup");
            }
        });
    }

    private void joinInGroup() {
        VkRequestHelper.getInstance().joinInGroup(groupId, new CallbackVkResponse<Integer>() {
            @Override
            public void onComplete(Integer callbackObject) {
                // setGroupId already starts a group request, and getGroup below starts a second
                // one. Both replies pass the id check and refresh the card.
                setGroupId(groupId);
                VkSocialManager.getInstance().getVkStatisticManager().setBonusJoinInGroup(groupId);
                getGroup();
            }

            @Override
            public void onError(VKError error) {
                // apiError is absent for non-API failures such as network errors
                if (error.apiError != null && (error.apiError.errorCode ==5 || error.apiError.errorCode ==15)) {
                    // The event carries the group id of the card that was tapped.
                    VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.JOIN_GROUP_WITHOUT_LOG_IN.setObjects(groupId, false));
                } else Log.e(LOG_TAG, "Fail joinInGroup");
            }
        });
    }

    public void active() {
        // Until the first reply sets group, a tap goes to the join request.
        if (group != null && group.isMember()) {
            // The link is the base club URL from resources followed by the numeric group id.
            String link = context.getString(R.string.vk_link_club_base)+ Long.toString(group.getId());
            VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.OPEN_LINK.setObjects(link, false));
        } else {
            joinInGroup();
        }
    }
}
