/*
 * Static, stateless helpers that take the context or view they need. They detect on-screen
 * navigation keys, convert dp to pixels, read the display size, show or hide the soft keyboard,
 * and look up drawables by name.
 */
package com.telsanex.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

public class UiUtils {

    /** True when the device has on-screen navigation keys rather than hardware ones. */
    public static boolean hasNavigationBar(Activity activity) {
        // A device with either a permanent menu key or a hardware back key is taken to have no
        // on-screen bar.
        return !ViewConfiguration.get(activity).hasPermanentMenuKey() && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    public static float getPixels(int dp, Context context) {
        // At a density of 2.0, 16 dp gives 32.0 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Point getSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view has to be attached to a window for the call to
        // take effect.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT only asks for the keyboard; the system may not show it, for example when
        // the view lacks focus.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** The id of the drawable with that name, 0 if there is none. */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
