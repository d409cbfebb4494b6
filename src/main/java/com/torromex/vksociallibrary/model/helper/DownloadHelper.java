/*
 * Loads an image from a link with Picasso and hands the resulting Bitmap to a Callback, optionally
 * cropped to a circle by CircleTransform. Each load gets a fresh Target from getTargetForPicasso,
 * which parks it in the static targets set until Picasso reports success or failure. A placeholder
 * drawable is set on every request while it loads.
 */
package com.torromex.vksociallibrary.model.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.torromex.vksociallibrary.Common;
import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.model.callback.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.HashSet;
import java.util.Set;

public class DownloadHelper {
    private static final String LOG_TAG = DownloadHelper.class.getSimpleName();
    // Picasso keeps a Target only weakly, so each one is held here until Picasso calls it back.
    private static final Set<Target> targets = new HashSet<>();

    public static void downloadCircleImage(Context context, String link, Callback<Bitmap> response) {
        Picasso.with(context)
                .load(link)
                .placeholder(R.drawable.placeholder)
                .transform(new CircleTransform())
                .into(getTargetForPicasso(response));
    }
    public static void downloadImage(Context context, String link, Callback<Bitmap> response) {
        Picasso.with(context)
                .load(link)
                .placeholder(R.drawable.placeholder)
                .into(getTargetForPicasso(response));
    }

    private static Target getTargetForPicasso(final Callback<Bitmap> response) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Removal comes before the callback so a finished Target leaves the set even if
                // the callback throws, keeping the set from growing with completed loads.
                targets.remove(this);
                response.onComplete(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                targets.remove(this);
                response.onFail(new Exception("Fail download image"));
            }

            // Nothing to do here: a Target only receives bitmaps, so the placeholder drawable has
            // nowhere to go.
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        targets.add(target);
        return target;
    }

    /**
     * Picasso uses key() to tell transformed results apart in its cache, so the fixed "circle" key
     * keeps circle-cropped bitmaps separate from plain ones for the same link.
     */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            return Common.createCircleBitmap(source);
        }

        @Override
        public String key() {
            return "circle";
        }
    }
}
