/*
 * Volley NetworkImageView that fades each loaded bitmap in from transparent over FADE_IN_TIME_MS
 * instead of showing it at once. setBypassTransition(true) makes later setImageBitmap calls show
 * the bitmap directly through the plain ImageView path.
 */
package com.telsanex.android.ui.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Easily animate a new NetworkImageView to fade in
 */
public class FadeInNetworkImageView extends NetworkImageView {

    protected static final int FADE_IN_TIME_MS = 250;
    /**
     * Starts false, so fading is on unless a caller turns it off.
     */
    private boolean bypassTransition;

    public FadeInNetworkImageView(Context context) {
        super(context);
    }

    public FadeInNetworkImageView(Context context, AttributeSet set) {
        super(context, set);
    }

    public FadeInNetworkImageView(Context context, AttributeSet set, int style) {
        super(context, set, style);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (!bypassTransition) {
            // Two layers: the transition starts on the transparent layer and cross-fades to the
            // bitmap layer. The drawable is set on the view first, then the 250 ms fade starts.
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(getContext().getResources(), bm)
            });
            setImageDrawable(td);
            td.startTransition(FADE_IN_TIME_MS);
        } else {
            super.setImageBitmap(bm);
        }
    }

    public void setBypassTransition(final boolean bypassTransition) {
        this.bypassTransition = bypassTransition;
    }
}
