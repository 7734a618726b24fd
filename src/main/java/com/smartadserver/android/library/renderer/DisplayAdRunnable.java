package com.smartadserver.android.library.renderer;

/**
 * Runnable used for displaying the ad.
 */
final class DisplayAdRunnable implements Runnable {
    /**
     * Reference to ad view holder.
     */
    final BannerRenderer.AdViewHolder holder;

    /**
     * Creates the DisplayAdRunnable object.
     *
     * @param holder Reference to ad view holder.
     */
    DisplayAdRunnable(BannerRenderer.AdViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        // The renderer and adView are read through the holder when the runnable executes, not when
        // it is created.
        holder.renderer.adView.display();
    }
}
