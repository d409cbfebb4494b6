/*
 * Lists group ids for group cards: the game's own group first, then each of the other groups from
 * the base input. Each card receives only its id and loads the rest of the group itself.
 */
package com.torromex.vksociallibrary.controller.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.view.card.CardGroup;

import java.util.ArrayList;
import java.util.List;

public class GroupsAdapter extends RecyclerView.Adapter<CardGroup> {

    private List<Long> groupsId = new ArrayList<>();

    public GroupsAdapter(){
        // Adding the game group first keeps it at position 0.
        setGroupId(VkSocialManager.getInstance().getVkBaseInput().getIdGameGroup());
        if (VkSocialManager.getInstance().getVkBaseInput().getOtherGroups() != null) {
            for (int i = 0; i < VkSocialManager.getInstance().getVkBaseInput().getOtherGroups().length; i++) {
                setGroupId(VkSocialManager.getInstance().getVkBaseInput().getOtherGroups()[i]);
            }
        }
    }

    /**
     * Adds an id only if it is not already listed and refreshes the list after each addition.
     */
    private void setGroupId(Long idGroup) {
        // indexOf compares with equals, so an id given both as the game group and among the other
        // groups is shown once.
        if (groupsId.indexOf(idGroup) == -1) {
            groupsId.add(idGroup);
            notifyDataSetChanged();
        }
    }

    @Override
    public CardGroup onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_group, parent, false);
        return new CardGroup(v);
    }

    @Override
    public void onBindViewHolder(CardGroup holder, int position) {
        // The card gets just the id and requests the group data from it.
        holder.setGroupId(groupsId.get(position));
    }

    @Override
    public int getItemCount() {
        return groupsId.size();
    }

    public void reload(){
        // The ids stay the same, but rebinding calls each card's setGroupId again, so every group
        // is fetched anew.
        notifyDataSetChanged();
    }
}
