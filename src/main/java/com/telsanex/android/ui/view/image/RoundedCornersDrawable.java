/*
 * Paints a bitmap through a shader into a rounded rectangle inset by a fixed margin.
 * onBoundsChange builds the inset rectangle and a matrix that stretches the whole bitmap onto it,
 * and draw fills only that rectangle, so nothing shows until bounds have been set.
 */
package com.telsanex.android.ui.view.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap stretched to the bounds, less the margin, with rounded corners. A radius of at
 * least half the shorter side gives a circle on square bounds.
 */
public class RoundedCornersDrawable extends Drawable {

    private final Bitmap bitmap;
    private final float radius;
    private final int margin;
    private final Paint paint = new Paint();
    private final RectF rect = new RectF();

    public RoundedCornersDrawable(Bitmap bitmap, float radius, int margin, boolean antiAlias) {
        this.bitmap = bitmap;
        this.radius = radius;
        this.margin = margin;
        paint.setAntiAlias(antiAlias);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // With a margin of 4 and bounds 0,0,100,100, the rectangle becomes 4,4,96,96.
        rect.set(bounds.left + margin, bounds.top + margin, bounds.right - margin, bounds.bottom - margin);
        Matrix matrix = new Matrix();
        // FILL scales each axis on its own, so the aspect ratio is not kept: a 200x100 bitmap in a
        // 92x92 rectangle is squeezed to half its width.
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, Matrix.ScaleToFit.FILL);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
    }

    @Override
    public void draw(Canvas canvas) {
        // Caps the radius at half the shorter side; for a 92x60 rectangle, any larger radius
        // becomes 30.
        float r = Math.min(radius, Math.min(rect.width(), rect.height()) / 2);
        canvas.drawRoundRect(rect, r, r, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the rounded shape stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
