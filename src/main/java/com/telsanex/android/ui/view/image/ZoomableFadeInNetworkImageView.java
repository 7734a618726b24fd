/*
 * Fading network image view that, after each new bitmap is set, refreshes a ZoomAttacher given
 * through setPhotoViewAttacher so the zoom state follows the new drawable.
 */
package com.telsanex.android.ui.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import c.a.a.a.ZoomAttacher;

public class ZoomableFadeInNetworkImageView extends FadeInNetworkImageView {

    private ZoomAttacher photoViewAttacher;

    public ZoomableFadeInNetworkImageView(Context context, AttributeSet set, int style) {
        super(context, set, style);
    }

    public ZoomableFadeInNetworkImageView(Context context, AttributeSet set) {
        super(context, set);
    }

    public ZoomableFadeInNetworkImageView(Context context) {
        super(context);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);

        // There is no null check on photoViewAttacher, so setPhotoViewAttacher has to run before
        // any bitmap is set.
        ZoomAttacher attacher = photoViewAttacher;
        ImageView imageView = attacher.getImageView();

        if (null != imageView) {
            if (attacher.isReady) {
                // refresh the zoom state for the image view's new drawable
                ZoomAttacher.reset(imageView);
                // Hands over the drawable the parent just set, which is a TransitionDrawable
                // unless bypass is on.
                attacher.setDrawable(imageView.getDrawable());
            }
            else {
                attacher.update();
            }
        }
    }

    public void setPhotoViewAttacher(final ZoomAttacher attacher) {
        photoViewAttacher = attacher;
    }
}
