/*
 * Stand-in for the zoom attacher library that ZoomableFadeInNetworkImageView uses (see README):
 * a small matrix that fits the image view's drawable inside the view, centred.
 */
package c.a.a.a;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ZoomAttacher {

    /** True once the view has been measured and the image fitted. */
    public boolean isReady;

    private final ImageView imageView;

    public ZoomAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
    }

    public ImageView getImageView() {
        return imageView;
    }

    /** Drops any zoom matrix from the view. */
    public static void reset(ImageView imageView) {
        imageView.setImageMatrix(new Matrix());
    }

    public void setDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
        update();
    }

    /** Fits the drawable inside the view, centred. */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float scale = Math.min(viewWidth / (float) drawable.getIntrinsicWidth(), viewHeight / (float) drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - drawable.getIntrinsicWidth() * scale) / 2f, (viewHeight - drawable.getIntrinsicHeight() * scale) / 2f);
        imageView.setImageMatrix(matrix);
        isReady = true;
    }
}
