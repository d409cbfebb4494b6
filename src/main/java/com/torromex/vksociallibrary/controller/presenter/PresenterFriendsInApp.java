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
import com.torromex.vksociallibrary.view.fragment.FragmentFriendsInApp;
import com.vk.sdk.api.VKError;

import java.util.Arrays;

import rx.Subscriber;
import rx.functions.Action1;
import rx.observers.Subscribers;

/**
 * Presenter for the in-app friends list. It fetches every friend id, then loads user details one
 * page of COUNT_CARD_FOR_LOADING_RECYCLER ids at a time.
 */
public class PresenterFriendsInApp extends ViewPresenterAdapter implements LoadDataInterface {

    private final static String LOG_TAG = PresenterFriendsInApp.class.getSimpleName();

    private FragmentFriendsInApp fragmentFriendsInApp;

    /**
     * Blocks overlapping loads. Every success and error path of the latest load clears it, and so
     * does RELOAD_ALL, so the next loadData can run.
     */
    private boolean isLoadingFriendsId;
    /**
     * Offset into the friend id list of users already loaded. RELOAD_ALL sets it back to 0.
     */
    private int countLoadingUsers;
    /**
     * Number of the latest load. A reply to an earlier load, one that RELOAD_ALL replaced, is
     * dropped.
     */
    private int loadNumber;

    private Subscriber<FragmentEvents> fragmentEventsSubscriber;

    public PresenterFriendsInApp(FragmentFriendsInApp fragmentFriendsInApp) {
        this.fragmentFriendsInApp = fragmentFriendsInApp;
    }

    @Override
    public void loadData() {
        // A call made while a load is in progress is dropped, not queued.
        if(!isLoadingFriendsId){
            isLoadingFriendsId = true;
            final int load = ++loadNumber;
            VkRequestHelper.getInstance().getFriendsInApp(new CallbackVkResponse<Long[]>() {
                @Override
                public void onComplete(Long[] callbackObject) {
                    if (load != loadNumber)
                        return;
                    // Sent on the behavior stream, so a subscriber that starts later still gets
                    // the latest total.
                    VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.COUNT_FRIEND_IN_APP.setObjects((long) callbackObject.length, false));

                    // Picks the next page of ids. For example, offset 20 with a page size of 20
                    // takes ids 20 to 39. With no ids left nothing is asked: users.get without ids
                    // would return the player.
                    if (countLoadingUsers >= callbackObject.length) {
                        isLoadingFriendsId = false;
                        return;
                    }
                    Long[] usersIdForLoading = Arrays.copyOfRange(callbackObject, countLoadingUsers, countLoadingUsers + VkSocialManager.COUNT_CARD_FOR_LOADING_RECYCLER);

                    VkRequestHelper.getInstance().getUsers(usersIdForLoading, new CallbackVkResponse<User[]>() {
                        @Override
                        public void onComplete(User[] callbackObject) {
                            if (load != loadNumber)
                                return;
                            // Advances by the number of users returned, not the number requested.
                            countLoadingUsers += callbackObject.length;

                            // Cleared only after the second request, so the id fetch and the user
                            // fetch count as one load.
                            isLoadingFriendsId = false;

                            fragmentFriendsInApp.addFriends(callbackObject);
                        }

                        @Override
                        public void onError(VKError error) {
                            if (load != loadNumber)
                                return;
                            isLoadingFriendsId = false;
                            Log.e(LOG_TAG, "fail load users");
                        }
                    });
                }

                @Override
                public void onError(VKError error) {
                    if (load != loadNumber)
                        return;
                    isLoadingFriendsId = false;
                    Log.e(LOG_TAG, "fail load usersInApp");
                }
            });
        }
    }

    @Override
    public void onStart() {
        // A fresh subscriber is needed on each start because an unsubscribed RxJava Subscriber
        // cannot be reused. The publish stream only delivers events sent after this point.
        fragmentEventsSubscriber = getFragmentEventsSubscriber();

        VkSocialManager.getInstance().getFragmentsEventPublishObservable().subscribe(fragmentEventsSubscriber);
    }

    @Override
    public void onStop() {
        // Must follow onStart, which creates the subscriber.
        fragmentEventsSubscriber.unsubscribe();
    }

    @NonNull
    private Subscriber<FragmentEvents> getFragmentEventsSubscriber() {
        return Subscribers.create(new Action1<FragmentEvents>() {
            @Override
            public void call(FragmentEvents fragmentEvents) {
                // RELOAD_ALL is never marked opened here, so every presenter listening also reacts
                // to it.
                if(!fragmentEvents.isOpened()){
                    switch (fragmentEvents){
                        case RELOAD_ALL:{
                            // The offset is reset before clearing and reloading, so the reload
                            // starts again from the first id, even while an earlier load is in
                            // flight.
                            countLoadingUsers = 0;
                            isLoadingFriendsId = false;

                            fragmentFriendsInApp.clearAll();
                            loadData();

                            break;
                        }
                    }
                }
            }
        });
    }
}
