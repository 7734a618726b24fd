/*
 * Applies one font to the text it spans, both when the text is measured and when it is drawn.
 * Loaded typefaces sit in a static map shared by every instance, so each file name is read from
 * the assets once per process.
 */
package com.telsanex.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws its text with the font at assets/fonts/<fontFileName>, loaded once per name.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    private final Typeface typeface;

    public TypefaceSpan(Context context, String fontFileName) {
        // The lock makes the lookup and the put one step, so two threads asking for a new name at
        // the same time read the file only once.
        synchronized (typefaces) {
            Typeface loaded = typefaces.get(fontFileName);
            if (loaded == null) {
                loaded = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + fontFileName);
                typefaces.put(fontFileName, loaded);
            }
            typeface = loaded;
        }
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
