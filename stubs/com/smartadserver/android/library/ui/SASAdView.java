/*
 * Stand-in for the ad SDK (ads are not served; see README): the view that ads load into, with the listener of a load.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.smartadserver.android.library.model.SASAdElement;

public abstract class SASAdView extends View {

    public SASAdView(Context context) {
        super(context);
    }

    public SASAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Listener of an ad load. */
    public interface AdResponseHandler {
        void adLoadingCompleted(SASAdElement adElement);

        void adLoadingFailed(Exception e);
    }
}
