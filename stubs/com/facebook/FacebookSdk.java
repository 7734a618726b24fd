/*
 * Stand-in for the Facebook SDK sign-in (not rebuilt; see README).
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /** Nothing to set up: sign-in is not rebuilt. */
    public static void sdkInitialize(Context context) {
    }
}
