/*
 * Shows the friends who already use the app as a vertical list, filled by a PresenterFriendsInApp
 * through addFriends and clearAll. The presenter is created and told to load data on the first
 * onStart only. After that it is started and stopped together with the fragment.
 */
package com.torromex.vksociallibrary.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.adapter.FriendsInAppAdapter;
import com.torromex.vksociallibrary.controller.presenter.PresenterFriendsInApp;
import com.torromex.vksociallibrary.model.entity.User;

public class FragmentFriendsInApp extends Fragment{
    private static final String LOG_TAG = FragmentFriendsInApp.class.getSimpleName();

    private PresenterFriendsInApp presenterFriendsInApp;
    /**
     * Created with the fragment rather than with the view, so friends added while no view exists
     * are kept and appear once the list is rebuilt.
     */
    private FriendsInAppAdapter friendsInAppAdapter = new FriendsInAppAdapter();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite, container, false);
        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
        recycler.setAdapter(friendsInAppAdapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if(presenterFriendsInApp == null) {
            // loadData runs only here, so returning to the fragment does not load the list again;
            // later starts only call onStart.
            presenterFriendsInApp = new PresenterFriendsInApp(this);
            presenterFriendsInApp.loadData();
        }
        presenterFriendsInApp.onStart();
    }

    @Override
    public void onStop() {
        presenterFriendsInApp.onStop();
        super.onStop();
    }

    public void addFriends(User[] users) {
        friendsInAppAdapter.addFriends(users);
    }

    public void clearAll() {
        friendsInAppAdapter.clearAll();
    }
}
