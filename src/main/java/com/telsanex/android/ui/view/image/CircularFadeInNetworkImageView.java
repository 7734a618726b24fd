/*
 * Crops each bitmap it is given to a circle by wrapping it in a RoundedCornersDrawable.
 */
package com.telsanex.android.ui.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * Shows its bitmap in a circle.
 */
public class CircularFadeInNetworkImageView extends FadeInNetworkImageView {

    public CircularFadeInNetworkImageView(Context context) {
        super(context);
    }

    public CircularFadeInNetworkImageView(Context context, AttributeSet set) {
        super(context, set);
    }

    public CircularFadeInNetworkImageView(Context context, AttributeSet set, int style) {
        super(context, set, style);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm == null) {
            super.setImageBitmap(null);
        } else {
            // Float.MAX_VALUE is cut in draw to half the shorter side, giving a full circle on
            // square bounds and round ends on longer ones; no margin, anti-aliased edge.
            setImageDrawable(new RoundedCornersDrawable(bm, Float.MAX_VALUE, 0, true));
        }
    }
}
