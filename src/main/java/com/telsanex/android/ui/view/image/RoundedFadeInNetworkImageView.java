/*
 * Image view that, below Lollipop, scales each loaded bitmap to the view's width while keeping its
 * aspect ratio, keeps the vertical middle at the view's height and fades it in as a
 * RoundedCornersDrawable. The rounded branch fades even when setBypassTransition(true) was called,
 * since it never reaches the parent's check.
 */
package com.telsanex.android.ui.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;

public class RoundedFadeInNetworkImageView extends FadeInNetworkImageView {
    public RoundedFadeInNetworkImageView(Context context, AttributeSet set, int style) {
        super(context, set, style);
    }

    public RoundedFadeInNetworkImageView(Context context, AttributeSet set) {
        super(context, set);
    }

    public RoundedFadeInNetworkImageView(Context context) {
        super(context);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Scaling, cropping and rounding happen only below Lollipop with a non-null bitmap, once
        // the view has a width. Otherwise the parent's plain fade applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && bm != null && getWidth() > 0) {
            // keep ratio
            final Bitmap scaleBitmap = Bitmap.createScaledBitmap(bm, getWidth(), getWidth() * bm.getHeight() / bm.getWidth(), true);
            // crop to fit the desired ratio
            final Bitmap croppedBitmap;
            if (getHeight() > 0 && scaleBitmap.getHeight() > 0) {
                // Half the extra height, used as the top offset so the middle is kept. Example:
                // view 400x200 and bitmap 800x600 scale to 400x300 (400*600/800); diff is
                // 150-100=50, so rows 50 to 249 are kept. When the scaled bitmap is no taller than
                // the view, diff is 0 or less and the scaled bitmap is used uncropped.
                int diff = ((scaleBitmap.getHeight() / 2) - (getHeight() / 2));
                if (diff > 0) {
                    croppedBitmap = Bitmap.createBitmap(scaleBitmap, 0, diff, scaleBitmap.getWidth(), getHeight());
                } else {
                    croppedBitmap = scaleBitmap;
                }
            } else {
                croppedBitmap = scaleBitmap;
            }

            RoundedCornersDrawable roundedDrawable = new RoundedCornersDrawable(croppedBitmap, 6f, 0, true);
            // Same transparent-to-image fade and FADE_IN_TIME_MS as the parent, but the second
            // layer is the rounded drawable.
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT),
                    roundedDrawable
            });
            setImageDrawable(td);
            td.startTransition(FADE_IN_TIME_MS);
        } else {
            super.setImageBitmap(bm);
        }
    }
}
