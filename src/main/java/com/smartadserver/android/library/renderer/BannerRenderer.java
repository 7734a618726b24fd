package com.smartadserver.android.library.renderer;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.request.AdRequest;

import java.util.HashMap;

/**
 * Renders a banner format ad in its banner view: shown when the validator passes, hidden when it
 * does not, on the main thread.
 */
public class BannerRenderer implements AdRenderer {

    /**
     * What the display and hide runnables act on.
     */
    static final class AdViewHolder {
        final BannerRenderer renderer;

        AdViewHolder(BannerRenderer renderer) {
            this.renderer = renderer;
        }
    }

    /** The banner view the ad is displayed in. */
    SASBannerView adView;
    /** The root view of the ad, hidden when it must not show. */
    View view;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public BannerRenderer() {
    }

    public BannerRenderer(SASBannerView adView) {
        this.adView = adView;
        this.view = adView;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void render(AdRequest adRequest, HashMap<String, String> jsonResult, Validator validator) {
        AdViewHolder holder = new AdViewHolder(this);
        handler.post(validator == null || validator.isValid() ? new DisplayAdRunnable(holder) : new HideViewRunnable(holder));
    }
}
