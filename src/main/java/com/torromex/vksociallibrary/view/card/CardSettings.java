/*
 * Shows a settings row that acts either as a log-out button or as a group with a join button, and
 * passes its click to a PresenterCardSettings that setId builds with the context, the card and the
 * id. The constructor wires the click and shows a circular placeholder photo. setId then picks the
 * role, and userInGroup, setCountCoins, setPhoto and setName update the view afterwards.
 */
package com.torromex.vksociallibrary.view.card;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torromex.vksociallibrary.Common;
import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.presenter.PresenterCardSettings;

import java.text.DecimalFormat;

public class CardSettings extends CardWithPhoto {
    private static final String LOG_TAG = CardSettings.class.getSimpleName();
    private PresenterCardSettings presenterCardSettings;

    private TextView button;
    private TextView name;
    private TextView countCoins;
    private LinearLayout coinsLayout;

    public CardSettings(final View itemView) {
        super(itemView);

        button = itemView.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClick();
            }
        });
        name = itemView.findViewById(R.id.name);
        countCoins = itemView.findViewById(R.id.count_coins);
        coinsLayout = itemView.findViewById(R.id.coins_layout);

        Bitmap bitmap = BitmapFactory.decodeResource(photo.getContext().getResources(), R.drawable.placeholder);
        photo.setImageBitmap(Common.createCircleBitmap(bitmap));
    }

    public void setId(Long id){
        // INVISIBLE keeps the coin layout's space until setCountCoins shows it, unlike the GONE
        // used in userInGroup.
        coinsLayout.setVisibility(View.INVISIBLE);
        // A null id selects the log-out role with the red button; any non-null id selects the join
        // role.
        button.setBackgroundResource(id == null ? R.drawable.vk_red_button_background : R.drawable.vk_button_background);
        button.setText(id == null ? R.string.log_out : R.string.join);
        // Each call replaces any earlier presenter. setId must have run before the button is
        // clicked, because buttonClick calls this field.
        presenterCardSettings = new PresenterCardSettings(photo.getContext(), this, id);
    }

    public void userInGroup() {
        button.setText(R.string.go_to);
        coinsLayout.setVisibility(View.GONE);
    }

    public void setCountCoins(Double countCoins){
        // At most two decimals with no trailing zeros; e.g. 10.5 shows "10.5" and 7.0 shows "7".
        DecimalFormat format = new DecimalFormat("#.##");
        this.countCoins.setText(format.format(countCoins));
        coinsLayout.setVisibility(View.VISIBLE);
    }

    public void setPhoto(Bitmap bitmap){
        photo.setImageBitmap(bitmap);
    }

    public void setName(String name){
        this.name.setText(name);
    }

    void buttonClick() {
        presenterCardSettings.action();
    }
}
