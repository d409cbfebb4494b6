/*
 * Feeds a RecyclerView of friend cards from a list of users. While the list holds no users, one
 * null placeholder at index 0 makes the card show an info type in place of a user. addFriends
 * appends users and drops that placeholder, and clearAll puts it back.
 */
package com.torromex.vksociallibrary.controller.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.model.entity.User;
import com.torromex.vksociallibrary.view.card.CardFriendInApp;

import java.util.ArrayList;
import java.util.List;

public class FriendsInAppAdapter extends RecyclerView.Adapter<CardFriendInApp> {

    /**
     * Holds users in display order. A null can sit only at index 0, as the empty-list placeholder.
     */
    private List<User> friends = new ArrayList<>();

    public FriendsInAppAdapter(){
        // The placeholder gives the list one row when no friends are known, so the info card
        // shows.
        friends.add(0,null);
    }

    public void addFriends(User ... users) {
        for (int i = 0; i < users.length; i++) {
            friends.add(users[i]);
        }
        // The null at index 0 is removed after appending, whatever number of users was passed.
        // Example: [null] plus users a and b gives [null, a, b], which becomes [a, b].
        if (getItemCount() != 0)
            if (friends.get(0) == null)
                friends.remove(0);
        notifyDataSetChanged();
    }

    @Override
    public CardFriendInApp onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_friend_in_app, parent, false);
        return new CardFriendInApp(v);
    }

    @Override
    public void onBindViewHolder(CardFriendInApp holder, int position) {
        // Only a null at position 0 is treated as the info row. Every other position binds a real
        // user.
        if (position == 0 && friends.get(position) == null) {
            holder.setType(CardFriendInApp.Type.INFO);
        } else {
            holder.setType(CardFriendInApp.Type.USER);
            holder.setUser(position, friends.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    public void clearAll() {
        // Puts back the single placeholder. Nothing is notified here, so the screen changes only
        // at the next notify call.
        friends.clear();
        friends.add(0,null);
    }
}
