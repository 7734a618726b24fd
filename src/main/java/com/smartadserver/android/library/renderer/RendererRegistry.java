package com.smartadserver.android.library.renderer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Static registry providing runtime list of available formats/renderers and other format-related utilities
 */
public final class RendererRegistry {

    /**
     * Each ID here must map to a class in getRendererClass, or it never appears in supportedIds.
     */
    private static final int[] formatIds = new int[]{100, 200};
    private static int[] supportedIds;

    static {
        // list installed Renderers
        HashSet<Integer> hs = new HashSet<Integer>();
        for (int i = 0; i < formatIds.length; i++) {
            int formatId = formatIds[i];

            // For an unmapped ID this is null, and the NullPointerException on the next call is
            // caught, so the format is skipped.
            final Class<? extends AdRenderer> rendererClass = getRendererClass(formatId);

            try {
                // The instance exists only to query isAvailable and is then discarded.
                final AdRenderer renderer = rendererClass.getConstructor().newInstance();

                if (renderer.isAvailable()) {
                    hs.add(formatId);
                }
            } catch (Exception e) {
                // catch exceptions here related to the reflective instantiation
                e.printStackTrace();
            }
        }

        Iterator<Integer> iter = hs.iterator();
        supportedIds = new int[hs.size()];
        int i = 0;
        while (iter.hasNext()) {
            supportedIds[i++] = iter.next();
        }
        // Sorting is required because isSupported uses binarySearch, and HashSet gives no
        // iteration order.
        Arrays.sort(supportedIds);
    }

    /**
     * Gets the class corresponding to a given format ID, or null if unknown or not supported
     *
     * @param formatId an ad format ID
     * @return the class corresponding to the given ad format ID, or null if unknown or not supported
     */
    public static Class<? extends AdRenderer> getRendererClass(int formatId) {
        Class<? extends AdRenderer> result = null;

        switch (formatId) {
            case 100:
                result = BannerRenderer.class;
                break;
            case 200:
                result = RewardedVideoRenderer.class;
                break;
            default:
                result = null;
        }

        return result;
    }


    /**
     * Gets the list of format IDs supported by the library
     *
     * @return a list of format IDs supported by the library
     */
    public static int[] getSupportedIds() {
        // Returns a copy so callers cannot reorder the sorted array that isSupported searches.
        return supportedIds.clone();
    }

    /**
     * Queries whether the library is able to display the given format.
     *
     * @param formatId the format to query.
     * @return true if the given format is supported. False if not.
     */
    public static boolean isSupported(int formatId) {
        return Arrays.binarySearch(supportedIds, formatId) >= 0;
    }

}
