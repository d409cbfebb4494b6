/*
 * Supplies settings rows. The game group id comes first, then the other group ids, then a trailing
 * null that stands for the current user's row. Unlike the group list, ids here are not checked for
 * duplicates. Each CardSettings receives the raw id, null included.
 */
package com.torromex.vksociallibrary.controller.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.view.card.CardSettings;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<CardSettings> {

    private List<Long> items = new ArrayList<>();

    public SettingsAdapter(){
        // The game group always takes position 0.
        items.add(VkSocialManager.getInstance().getVkBaseInput().getIdGameGroup());
        if (VkSocialManager.getInstance().getVkBaseInput().getOtherGroups() != null) {
            for (int i = 0; i < VkSocialManager.getInstance().getVkBaseInput().getOtherGroups().length; i++) {
                items.add(VkSocialManager.getInstance().getVkBaseInput().getOtherGroups()[i]);
            }
        }
        // The null row must stay last, because reloadGroups counts every row but the final one as
        // a group.
        items.add(null);
    }

    @Override
    public CardSettings onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_settings, parent, false);
        return new CardSettings(v);
    }

    @Override
    public void onBindViewHolder(CardSettings holder, int position) {
        // The user row passes null as its id.
        holder.setId(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Example: one game group and two other groups give four items. The range starts at 0 with a
     * count of 3, so positions 0 to 2 are refreshed.
     */
    public void reloadGroups(){
        // Refreshes every group row; the user's row, the last one, stays.
        notifyItemRangeChanged(0, items.size() - 1);
    }

    public void reloadAll() {
        // Rebinds every row, the user row included.
        notifyDataSetChanged();
    }
}
