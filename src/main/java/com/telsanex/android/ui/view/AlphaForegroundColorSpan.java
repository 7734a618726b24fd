/*
 * Foreground color span whose alpha can be set separately from its color: updateDrawState paints
 * text in the span's RGB with the alpha taken from mAlpha.
 */
package com.telsanex.android.ui.view;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

public class AlphaForegroundColorSpan extends ForegroundColorSpan {
    private float mAlpha;

    public AlphaForegroundColorSpan(int color) {
        super(color);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(getAlphaColor());
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public float getAlpha() {
        return mAlpha;
    }

    private int getAlphaColor() {
        int foregroundColor = getForegroundColor();
        // mAlpha is a 0..1 fraction scaled to 0..255 and truncated, so 0.5 gives 127. mAlpha
        // starts at 0, so text is fully transparent until setAlpha is called.
        return Color.argb((int) (mAlpha * 255), Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor));
    }
}
