/*
 * Builds a circular background in code instead of reading one from XML. A StateListDrawable picks
 * the dark main colour while the button is pressed and the main colour otherwise, and the icon is
 * scaled to fit inside without cropping.
 */
package com.telsanex.android.ui.view.floating;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.telsanex.foodreporter.R;

/**
 * A round button in the main colour, darker while pressed, showing one icon.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, circle(R.color.main_color_dark));
        // The empty state set matches every state, so it has to be added after the pressed one; a
        // StateListDrawable uses the first entry that matches.
        background.addState(new int[]{}, circle(R.color.main_color));
        setBackground(background);
        setScaleType(ScaleType.CENTER_INSIDE);
        setClickable(true);
    }

    private Drawable circle(int colorId) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(getResources().getColor(colorId));
        return circle;
    }

    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }
}
