package com.smartadserver.android.library.renderer;

import android.view.View;

import com.smartadserver.android.library.request.AdRequest;

import java.util.HashMap;

/**
 * Renderer of the rewarded video format. Videos are played by the ad player, which has no view in
 * the layout, so there is nothing to show or hide here.
 */
public class RewardedVideoRenderer implements AdRenderer {

    public RewardedVideoRenderer() {
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public void render(AdRequest adRequest, HashMap<String, String> jsonResult, Validator validator) {
    }
}
