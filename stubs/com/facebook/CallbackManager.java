/*
 * Stand-in for the Facebook SDK sign-in (not rebuilt; see README).
 * No sign-in activity is ever started, so no result is ever for it.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
