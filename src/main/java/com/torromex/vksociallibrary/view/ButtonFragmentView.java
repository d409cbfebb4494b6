/*
 * Tab button built in code rather than from a layout: a vertical, centred LinearLayout with an
 * ImageView added before a TextView, so the icon sits above the label. setText and setImageId fill
 * those two children, and select both sets the view's selected state and paints a white
 * background, or a transparent one when deselected.
 */
package com.torromex.vksociallibrary.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torromex.vksociallibrary.R;

/**
 * Tab button of the general screen: an icon above a label; the selected tab is highlighted.
 */
public class ButtonFragmentView extends LinearLayout {
    private ImageView image;
    private TextView text;

    public ButtonFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        image = new ImageView(context);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        addView(image);
        addView(text);
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public void setImageId(int imageId) {
        image.setImageResource(imageId);
    }

    public void select(boolean selected) {
        setSelected(selected);
        setBackgroundColor(selected ? getResources().getColor(R.color.white) : Color.TRANSPARENT);
    }
}
