/*
 * Fragment showing an InviteAdapter list and owning a PresenterInvite, which loads friend pages
 * and pushes them back through addFriendsForInvite, clearAll and reloadGroups. The presenter is
 * created once, on the first onStart, which also asks for the first page; after that each start
 * and stop is only forwarded to it. Scrolling down to the very end of the list asks the presenter
 * for the next page.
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
import com.torromex.vksociallibrary.controller.adapter.InviteAdapter;
import com.torromex.vksociallibrary.controller.presenter.PresenterInvite;
import com.torromex.vksociallibrary.model.entity.User;

/**
 * Lists the wall share, the game group and the friends to invite. The next page of friends is
 * loaded when the list is scrolled to its end.
 */
public class FragmentInvite extends Fragment {
    private static final String LOG_TAG = FragmentInvite.class.getSimpleName();

    private PresenterInvite presenterInvite;
    private InviteAdapter inviteAdapter = new InviteAdapter();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite, container, false);
        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
        recycler.setAdapter(inviteAdapter);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy > 0 ignores callbacks with no downward move, such as the one RecyclerView
                // sends after a layout, and the null check covers scroll events before the first
                // onStart has made the presenter.
                if (dy > 0 && !recyclerView.canScrollVertically(1) && presenterInvite != null)
                    presenterInvite.loadData();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (presenterInvite == null) {
            presenterInvite = new PresenterInvite(this);
            presenterInvite.loadData();
        }
        presenterInvite.onStart();
    }

    @Override
    public void onStop() {
        // Not null here, since onStart runs before onStop and creates the presenter on its first
        // run.
        presenterInvite.onStop();
        super.onStop();
    }

    public void addFriendsForInvite(User[] users) {
        inviteAdapter.addFriends(users);
    }

    public void clearAll() {
        inviteAdapter.clearAll();
    }

    public void reloadGroups() {
        inviteAdapter.reloadGroups();
    }
}
