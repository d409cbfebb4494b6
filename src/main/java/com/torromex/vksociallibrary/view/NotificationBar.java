package com.torromex.vksociallibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torromex.vksociallibrary.R;

/**
 * Bar that slides in with the result of an invite, a share or a join: green when it succeeded,
 * red when it failed. It stays hidden until the first result.
 */
public class NotificationBar extends TextView {

    public NotificationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    public void setState(boolean sent, String text) {
        setText(text);
        setBackgroundColor(getResources().getColor(sent ? R.color.notification_success : R.color.notification_fail));
        setVisibility(VISIBLE);
    }
}
