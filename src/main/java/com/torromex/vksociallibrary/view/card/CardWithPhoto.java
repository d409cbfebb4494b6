package com.torromex.vksociallibrary.view.card;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.torromex.vksociallibrary.R;

/**
 * Card of a list with a round photo.
 */
public abstract class CardWithPhoto extends RecyclerView.ViewHolder {
    protected ImageView photo;

    public CardWithPhoto(View itemView) {
        super(itemView);
        photo = itemView.findViewById(R.id.photo);
    }

    /**
     * The photo is square, so one edge gives the size to ask for.
     */
    public int getPhotoImageViewHeightWidth() {
        return photo.getHeight();
    }
}
