/*
 * Shows one group with a member count and a join or go-to button, and passes the group's logic to
 * a PresenterCardGroup that the card creates with itself and its context. The constructor starts
 * the card with a circular placeholder photo, a hidden count and the join label. setGroupId
 * forwards the id to the presenter, and each button click calls presenterCardGroup.active().
 */
package com.torromex.vksociallibrary.view.card;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.torromex.vksociallibrary.Common;
import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.presenter.PresenterCardGroup;

public class CardGroup extends CardWithPhoto {
    private static final String LOG_TAG = CardGroup.class.getSimpleName();
    private PresenterCardGroup presenterCardGroup;

    private TextView nameGroup;
    private TextView countUsers;
    private TextView buttonJoin;

    public CardGroup(View itemView) {
        super(itemView);

        nameGroup = itemView.findViewById(R.id.name_group);
        countUsers = itemView.findViewById(R.id.count_users);
        buttonJoin = itemView.findViewById(R.id.button_join);
        buttonJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenterCardGroup.active();
            }
        });

        Bitmap bitmap = BitmapFactory.decodeResource(photo.getContext().getResources(), R.drawable.placeholder);
        photo.setImageBitmap(Common.createCircleBitmap(bitmap));

        // The click listener reads this field at click time, so it uses the presenter made here
        // even though the listener was attached earlier.
        presenterCardGroup = new PresenterCardGroup(this, photo.getContext());
        countUsers.setVisibility(View.GONE);
        buttonJoin.setText(R.string.join);
    }

    public void setGroupId(Long groupId){
        presenterCardGroup.setGroupId(groupId);
    }

    public void setNameGroup(String nameGroup) {
        this.nameGroup.setText(nameGroup);
    }

    public void setCountUsers(long countUsers) {
        this.countUsers.setText(this.countUsers.getContext().getString(R.string.coun_users, countUsers));
        // The text is always updated, but a count of 0 or less hides the view; e.g. 0 hides it,
        // while 12 shows the formatted string.
        this.countUsers.setVisibility(countUsers > 0 ? View.VISIBLE : View.GONE);
    }

    public void userInGroup(boolean isMember){
        // Switches the label between go_to for members and join for others, in either direction.
        buttonJoin.setText(isMember ? R.string.go_to : R.string.join);
    }

    public void setPhoto(Bitmap bitmap){
        photo.setImageBitmap(bitmap);
    }
}
