/*
 * Binds one row of a ranked friend list to its views. setType shows or hides the info text and
 * resets the photo to a circular placeholder. setUser writes the numbered name and starts an
 * asynchronous circular photo download, whose callback checks the card's current user so that a
 * reused card keeps the newer photo.
 */
package com.torromex.vksociallibrary.view.card;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torromex.vksociallibrary.Common;
import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.model.callback.Callback;
import com.torromex.vksociallibrary.model.entity.User;
import com.torromex.vksociallibrary.model.helper.DownloadHelper;

public class CardFriendInApp extends CardWithPhoto {
    private static final String LOG_TAG = CardFriendInApp.class.getSimpleName();
    private TextView name;
    private TextView status;
    private TextView textInfo;
    /**
     * Last user bound by setUser. The download callback compares against it by reference, so a
     * later bound User object, even an equal one, makes the earlier photo get dropped.
     */
    private User user;

    public CardFriendInApp(View itemView) {
        super(itemView);

        name = itemView.findViewById(R.id.name);
        status = itemView.findViewById(R.id.status);
        textInfo = itemView.findViewById(R.id.info);
    }

    public void setType(Type type) {
        textInfo.setVisibility(type == Type.INFO ? View.VISIBLE : View.GONE);
        Bitmap bitmap = BitmapFactory.decodeResource(photo.getContext().getResources(), R.drawable.placeholder);
        photo.setImageBitmap(Common.createCircleBitmap(bitmap));
    }

    public void setUser(int position, User user) {
        this.user = user;
        // Position is zero-based, so position 0 gives "1. " followed by the first and last name.
        name.setText(Integer.toString(position + 1) + ". " + user.getFirstName() + " " + user.getLastName());

        DownloadHelper.downloadCircleImage(
                photo.getContext(),
                user.getUrlPhoto(photo.getHeight()),
                new Callback<Bitmap>() {
                    @Override
                    public void onComplete(Bitmap callbackObject) {
                        // A recycled card shows only the photo of the user it holds now.
                        if (user == CardFriendInApp.this.user)
                            photo.setImageBitmap(callbackObject);
                    }

                    @Override
                    public void onFail(Exception e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                }
        );
    }

    public enum Type {
        USER,
        INFO
    }
}
