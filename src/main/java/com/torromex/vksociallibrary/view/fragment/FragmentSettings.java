/*
 * Shows the settings list and refreshes it when reload events arrive on VkSocialManager's fragment
 * event stream. The fragment subscribes in onStart and unsubscribes in onStop, so the list reacts
 * only while the fragment is started.
 */
package com.torromex.vksociallibrary.view.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.controller.adapter.SettingsAdapter;
import com.torromex.vksociallibrary.model.VkSocialManager;

import rx.Subscriber;
import rx.functions.Action1;
import rx.observers.Subscribers;

public class FragmentSettings extends Fragment {
    private static final String LOG_TAG = FragmentSettings.class.getSimpleName();

    /**
     * Kept with the fragment rather than the view, so the same adapter and its contents are reused
     * when the view is recreated.
     */
    private SettingsAdapter settingsAdapter = new SettingsAdapter();
    private Subscriber<FragmentEvents> fragmentEventsSubscriber;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
        recycler.setAdapter(settingsAdapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh subscriber is needed on each start because an RxJava 1 subscriber stays
        // unsubscribed once onStop unsubscribes it, and if reused it would receive nothing.
        fragmentEventsSubscriber = getFragmentEventsSubscriber();
        VkSocialManager.getInstance().getFragmentsEventPublishObservable().subscribe(fragmentEventsSubscriber);
    }

    @Override
    public void onStop() {
        // onStart always runs before onStop, so the subscriber has already been set by this point.
        fragmentEventsSubscriber.unsubscribe();
        super.onStop();
    }

    @NonNull
    private Subscriber<FragmentEvents> getFragmentEventsSubscriber() {
        return Subscribers.create(new Action1<FragmentEvents>() {
            @Override
            public void call(FragmentEvents fragmentEvents) {
                // Events whose isOpened() is true are ignored. Of the rest, only RELOAD_GROUPS and
                // RELOAD_ALL change the list, and every other event passes through the switch with
                // no effect.
                if(!fragmentEvents.isOpened()) {
                    switch (fragmentEvents) {
                        case RELOAD_GROUPS:
                            settingsAdapter.reloadGroups();
                            break;
                        case RELOAD_ALL:
                            settingsAdapter.reloadAll();
                            break;
                    }
                }
            }
        });
    }
}
