package com.smartadserver.android.library.renderer;

import android.view.View;

import com.smartadserver.android.library.request.AdRequest;

import java.util.HashMap;

/**
 * RendererRegistry creates implementations through a public no-argument constructor. It counts a
 * format as supported only if isAvailable returns true.
 */
public interface AdRenderer {

    /**
     * Tests whether this AdRenderer can be instantiated and used.
     *
     * @return true if this AdRenderer can be instantiated and used
     */
    boolean isAvailable();

    /**
     * Gets the root view displaying the ad.
     *
     * @return the ad view.
     */
    View getView();

    /**
     * Renders the ad.
     *
     * @param adRequest  the ad request for which the ad is loaded.
     * @param jsonResult the ad response values.
     * @param validator  an additional runtime validator
     */
    void render(AdRequest adRequest, HashMap<String, String> jsonResult, Validator validator);

    /**
     * Interface allowing performing some further runtime validation when the renderer is executed
     */
    interface Validator {
        /**
         * @return true if everything is ok and the AdRenderer can continue its rendering
         */
        boolean isValid();
    }
}
