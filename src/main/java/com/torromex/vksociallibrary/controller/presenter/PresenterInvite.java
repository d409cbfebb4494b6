/*
 * Loads the player's friends for the invite list page by page and refills the list on request.
 * loadData asks for COUNT_CARD_FOR_LOADING_RECYCLER users starting at countLoadingUsers and, on
 * success, hands them to the fragment and moves the offset on. Between onStart and onStop it
 * listens to the non-replaying event stream, where RELOAD_ALL restarts paging from zero and
 * RELOAD_GROUPS reloads the fragment's groups.
 */
package com.torromex.vksociallibrary.controller.presenter;

import android.support.annotation.NonNull;
import android.util.Log;

import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.controller.interfaces.LoadDataInterface;
import com.torromex.vksociallibrary.controller.interfaces.ViewPresenterAdapter;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.model.callback.CallbackVkResponse;
import com.torromex.vksociallibrary.model.entity.User;
import com.torromex.vksociallibrary.model.helper.VkRequestHelper;
import com.torromex.vksociallibrary.view.fragment.FragmentInvite;
import com.vk.sdk.api.VKError;

import rx.Subscriber;
import rx.functions.Action1;
import rx.observers.Subscribers;

public class PresenterInvite extends ViewPresenterAdapter implements LoadDataInterface {

    private final static String LOG_TAG = PresenterInvite.class.getSimpleName();

    private FragmentInvite fragmentInvite;

    /**
     * Blocks overlapping loads. Both callbacks of the latest load clear it, and so does RELOAD_ALL.
     */
    private boolean isLoadingFriendsForInvite;
    /**
     * Offset of the next page: the number of users received since the start or the last
     * RELOAD_ALL. For example, after pages of 20 and 13 users it is 33.
     */
    private int countLoadingUsers;
    /**
     * Number of the latest load. A reply to an earlier load, one that RELOAD_ALL replaced, is
     * dropped.
     */
    private int loadNumber;

    private Subscriber<FragmentEvents> fragmentEventsSubscriber;

    public PresenterInvite(FragmentInvite fragmentInvite) {
        this.fragmentInvite = fragmentInvite;
    }

    @Override
    public void loadData() {
        if(!isLoadingFriendsForInvite){
            isLoadingFriendsForInvite = true;
            // The callbacks capture this number; if RELOAD_ALL starts another load meanwhile,
            // loadNumber moves on and these callbacks return without touching any state.
            final int load = ++loadNumber;

            VkRequestHelper.getInstance().getFriendsForInvite(VkSocialManager.COUNT_CARD_FOR_LOADING_RECYCLER, countLoadingUsers, new CallbackVkResponse<User[]>() {
                @Override
                public void onComplete(User[] callbackObject) {
                    if (load != loadNumber)
                        return;
                    isLoadingFriendsForInvite = false;

                    fragmentInvite.addFriendsForInvite(callbackObject);

                    // The offset grows by the number actually returned, not by the page size, so a
                    // short last page leaves it at the real count.
                    countLoadingUsers += callbackObject.length;
                }

                @Override
                public void onError(VKError error) {
                    if (load != loadNumber)
                        return;
                    // The offset is left as it was, so the next loadData asks for the same page
                    // again.
                    isLoadingFriendsForInvite = false;

                    Log.e(LOG_TAG, "Fail loading friends for invite");
                }
            });
        }
    }

    @Override
    public void onStart() {
        fragmentEventsSubscriber = getFragmentEventsSubscriber();

        VkSocialManager.getInstance().getFragmentsEventPublishObservable().subscribe(fragmentEventsSubscriber);
    }

    @Override
    public void onStop() {
        fragmentEventsSubscriber.unsubscribe();
    }

    @NonNull
    private Subscriber<FragmentEvents> getFragmentEventsSubscriber() {
        return Subscribers.create(new Action1<FragmentEvents>() {
            @Override
            public void call(FragmentEvents fragmentEvents) {
                if(!fragmentEvents.isOpened()){
                    switch (fragmentEvents){
                        case RELOAD_ALL:{
                            // Reset before clearAll and loadData, so paging restarts at offset 0
                            // even while an earlier load is in flight.
                            countLoadingUsers = 0;
                            isLoadingFriendsForInvite = false;

                            fragmentInvite.clearAll();
                            loadData();

                            break;
                        }

                        // Unlike RELOAD_ALL, this leaves the paging state and the loading flag
                        // unchanged.
                        case RELOAD_GROUPS:{
                            fragmentInvite.reloadGroups();

                            break;
                        }
                    }
                }
            }
        });
    }

}
