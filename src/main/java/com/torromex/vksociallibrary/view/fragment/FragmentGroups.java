/*
 * Fragment that shows a vertical RecyclerView backed by a GroupsAdapter. The adapter is created
 * with the fragment, not with its view, so it and its rows outlive the view being destroyed and
 * inflated again, and reloadGroupInfo only forwards to the adapter's reload.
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
import com.torromex.vksociallibrary.controller.adapter.GroupsAdapter;

/**
 * Lists the game group and the other groups, each with its join or go-to button.
 */
public class FragmentGroups extends Fragment {
    private static final String LOG_TAG = FragmentGroups.class.getSimpleName();

    private GroupsAdapter groupsAdapter = new GroupsAdapter();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groups, container, false);
        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
        recycler.setAdapter(groupsAdapter);
        return view;
    }

    public void reloadGroupInfo() {
        groupsAdapter.reload();
    }
}
