/*
 * Text view that takes the font name from index 0 of the TypeFaceTextView styleable and, when it
 * is set, loads that file from the assets fonts folder as its typeface.
 */
package com.telsanex.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telsanex.foodreporter.R;

public class TypeFaceTextView extends TextView {
	public TypeFaceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public TypeFaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public TypeFaceTextView(Context context) {super(context);init(null);}

	private void init(AttributeSet attrs) {
		// Nothing is read in the layout editor or without an attribute set, so the default font
		// remains.
		if (attrs != null && !isInEditMode()) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TypeFaceTextView);
			String font = a.getString(0);
			if(font != null){
				final Typeface tf = Typeface.createFromAsset(getContext().getAssets(),"fonts/"+font);
				if(tf != null){
					setTypeface(tf);
				}
			}
			a.recycle();
		}
	}

}
