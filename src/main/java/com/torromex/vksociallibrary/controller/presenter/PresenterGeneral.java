/*
 * Drives the general screen from fragment events: between onStart and onStop it listens to the
 * replaying event stream and passes invite notices and the opened fragment number to the fragment.
 * Only events whose isOpened is false are handled, and each handled one is marked with open()
 * first. onStop needs an earlier onStart, since it unsubscribes the subscriber that onStart
 * stores.
 */
package com.torromex.vksociallibrary.controller.presenter;

import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.controller.interfaces.ViewPresenterAdapter;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.view.fragment.FragmentGeneral;

import rx.Subscriber;
import rx.functions.Action1;
import rx.observers.Subscribers;

public class PresenterGeneral extends ViewPresenterAdapter {

    private final static String LOG_TAG = PresenterGeneral.class.getSimpleName();

    private FragmentGeneral fragmentGeneral;

    private Subscriber<FragmentEvents> fragmentEventsSubscriber;

    public PresenterGeneral(FragmentGeneral fragmentGeneral) {
        this.fragmentGeneral = fragmentGeneral;
    }

    @Override
    public void onStart() {
        fragmentEventsSubscriber = getFragmentEventsSubscriber();

        // This stream replays its latest event to each new subscriber, so after every onStart the
        // last event sent arrives again and the isOpened check decides whether it is acted on.
        VkSocialManager.getInstance().getFragmentsEventObservable().subscribe(fragmentEventsSubscriber);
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
                        case INVITE_NOTIFICATION:{
                            fragmentEvents.open();

                            // The object must be a Pair of a Boolean and a String, or the cast or
                            // the call below throws ClassCastException.
                            Pair<Boolean, String> object = (Pair<Boolean, String>) fragmentEvents.getObject();

                            fragmentGeneral.showInviteNotification(object.first, object.second);

                            break;
                        }

                        case OPENED_FRAGMENT_NUMBER:{
                            fragmentEvents.open();

                            // The object must be an Integer; the cast unboxes it.
                            fragmentGeneral.selectButtonFragments((int)fragmentEvents.getObject());

                            break;
                        }
                    }
                }
            }
        });
    }

}
