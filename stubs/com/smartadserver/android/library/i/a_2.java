/*
 * Stand-in for the ad SDK (ads are not served; see README), with the names the app calls.
 */
package com.smartadserver.android.library.i;

public class a_2 {

    /** Listener of an ad load. */
    public interface a_3 {
        void adLoadingCompleted(com.smartadserver.android.library.e.a_2 adElement);

        void adLoadingFailed(Exception e);
    }
}
