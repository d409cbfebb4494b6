/*
 * Connects the friends fragment to the shared fragment event stream. onStart subscribes and onStop
 * unsubscribes, so each onStop must follow an onStart. Only events not yet opened are handled, and
 * each handled case marks its event opened before acting. The handled cases switch the shown tab,
 * report which tab is open, or set the count of friends in the game. setFragmentFriends also
 * pushes the invite reward from the base input into the fragment.
 */
package com.torromex.vksociallibrary.controller.presenter;

import android.support.annotation.NonNull;

import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.controller.interfaces.ViewPresenterAdapter;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.view.fragment.FragmentFriends;

import rx.Subscriber;
import rx.functions.Action1;
import rx.observers.Subscribers;

public class PresenterFriends extends ViewPresenterAdapter {

    private static final String LOG_TAG = PresenterFriends.class.getSimpleName();

    /**
     * Set through setFragmentFriends. Only the OPEN_FRAGMENT_NUMBER case checks it for null.
     */
    private FragmentFriends fragmentFriends;

    /**
     * A new subscriber is made on each onStart, because an RxJava subscriber stays unsubscribed
     * once onStop has run.
     */
    private Subscriber<FragmentEvents> fragmentEventsSubscriber;

    public void setFragmentFriends(FragmentFriends fragmentFriends){
        this.fragmentFriends = fragmentFriends;
        this.fragmentFriends.setMoneyForInviteFriend(VkSocialManager.getInstance().getVkBaseInput().getMoneyForInviteFriend());
    }

    @Override
    public void onStart() {
        fragmentEventsSubscriber = getFragmentEventsSubscriber();
        VkSocialManager.getInstance().getFragmentsEventObservable().subscribe(fragmentEventsSubscriber);
    }

    @Override
    public void onStop() {
        // Uses the field set in onStart, so calling onStop without a prior onStart fails on null.
        fragmentEventsSubscriber.unsubscribe();
    }

    @NonNull
    private Subscriber<FragmentEvents> getFragmentEventsSubscriber() {
        return Subscribers.create(new Action1<FragmentEvents>() {
            @Override
            public void call(FragmentEvents fragmentEvents) {
                // Events already opened are skipped. Event types not listed below pass through
                // without being marked opened.
                if (!fragmentEvents.isOpened())
                    switch (fragmentEvents) {
                        case OPEN_FRAGMENT_NUMBER:
                            // Marking the event opened first keeps it from being handled again.
                            fragmentEvents.open();
                            if (fragmentFriends != null)
                                fragmentFriends.selectFragment((Integer) fragmentEvents.getObject());
                            break;
                        case OPENED_FRAGMENT_FRIENDS:
                            fragmentEvents.open();
                            // Asks the fragment to send which tab number it currently shows.
                            fragmentFriends.sendInfoOpenedFragmentNumber();
                            break;
                        case COUNT_FRIEND_IN_APP:
                            fragmentEvents.open();
                            // The payload is the number of friends who use the app, as a Long.
                            Long count = (Long) fragmentEvents.getObject();
                            fragmentFriends.setCountFriendsInGame(count);
                            break;
                    }
            }
        });
    }
}
