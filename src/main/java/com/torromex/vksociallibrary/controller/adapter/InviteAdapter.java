/*
 * Drives the invite list. Positions 0 and 1 are fixed share and game-group cards. Position 2 is an
 * info placeholder while no friend is listed, and friends follow from there. Each card receives
 * its index and a reference to this adapter, so it can remove itself through removeCardByIndex.
 */
package com.torromex.vksociallibrary.controller.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.model.entity.User;
import com.torromex.vksociallibrary.view.card.CardInviteFriend;

import java.util.ArrayList;
import java.util.List;

public class InviteAdapter extends RecyclerView.Adapter<CardInviteFriend> {

    private List<User> friends = new ArrayList<>();

    public InviteAdapter() {
        // Three nulls reserve the share card, the game-group card and the info placeholder.
        friends.add(0, null);
        friends.add(1, null);
        friends.add(2, null);
    }

    public void addFriends(User... users) {
        for (int i = 0; i < users.length; i++) {
            friends.add(users[i]);
        }
        // More than three items means at least one user was appended. The placeholder at 2 is then
        // dropped, so the first user moves into slot 2. Example: [null, null, null, a] becomes
        // [null, null, a].
        if (getItemCount() > 3)
            if (friends.get(2) == null)
                friends.remove(2);
        notifyDataSetChanged();
    }

    @Override
    public CardInviteFriend onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_invite, parent, false);
        return new CardInviteFriend(v);
    }

    @Override
    public void onBindViewHolder(CardInviteFriend holder, int position) {
        switch (position) {
            case 0:
                holder.setType(CardInviteFriend.Type.SHARE);
                break;
            case 1:
                holder.setType(CardInviteFriend.Type.GROUP_GAME);
                break;
            case 2:
                // The info card shows only when the list is exactly the three reserved slots and
                // slot 2 is still empty.
                if (getItemCount() == 3 && friends.get(position) == null)
                    holder.setType(CardInviteFriend.Type.INFO);
                else holder.setType(CardInviteFriend.Type.USER);
                break;
            default:
                holder.setType(CardInviteFriend.Type.USER);
                break;
        }
        // For positions 0 and 1, and for the info card, the user passed is null.
        holder.setUser(friends.get(position));
        // The card keeps its index and this adapter so that a later removeCardByIndex call targets
        // its own row.
        holder.setIndexInAdapter(position);
        holder.setInviteAdapter(this);
    }

    public void removeCardByIndex(int index) {
        // Example: [null, null, a] with index 2 removed leaves two items, so the info placeholder
        // is put back at 2.
        friends.remove(index);
        if (getItemCount() == 2)
            friends.add(2, null);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    public void reloadGroups() {
        // Only row 1, the game-group card, is rebound.
        notifyItemChanged(1);
    }

    public void clearAll(){
        // Restores the three reserved slots without notifying the view.
        friends.clear();
        friends.add(0, null);
        friends.add(1, null);
        friends.add(2, null);
    }
}
