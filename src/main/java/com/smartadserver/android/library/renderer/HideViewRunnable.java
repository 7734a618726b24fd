package com.smartadserver.android.library.renderer;

import android.view.View;

/**
 * Runnable used for hiding the ad view.
 */
final class HideViewRunnable implements Runnable {
    /**
     * Reference to ad view holder.
     */
    final BannerRenderer.AdViewHolder holder;

    /**
     * Creates the HideViewRunnable object.
     *
     * @param holder Reference to the ad view holder.
     */
    HideViewRunnable(BannerRenderer.AdViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        // INVISIBLE rather than GONE, so the ad view keeps its space in the layout.
        holder.renderer.view.setVisibility(View.INVISIBLE);
    }
}
