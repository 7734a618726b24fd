/*
 * Static helpers for activity screens: setting a ScreenComponent's layout, reading display density
 * and width, measuring and finding the action bar, clamping floats, and showing alert and confirm
 * dialogs. The dialog helpers post their work through runOnUiThread, so callers on any thread can
 * use them. The only shared state is a static action bar height that getActionBarHeight caches and
 * reuses on later calls, whatever context is passed.
 */
package com.telsanex.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import com.telsanex.android.ui.ScreenComponent;
import com.telsanex.foodreporter.R;

public class ScreenUtils {
    /**
     * Action bar height in pixels, cached across all calls; 0 means not yet resolved, so a failed
     * lookup is retried on the next call.
     */
    private static int mActionBarHeight;
    /**
     * Init layout.
     *
     * @param <T> the generic type
     * @param activity the activity
     */
    public static <T extends Activity & ScreenComponent> void initLayout(
            T activity) {
        // The bound on T lets one argument supply both the layout id, through
        // ScreenComponent.getLayoutId, and the setContentView call that inflates it.
        activity.setContentView(activity.getLayoutId());
    }

    /**
     * Return the name of the density.
     *
     * @param c the context
     * @return the screen density
     */
    public static String getScreenDensity(Context c) {
        // Returned unchanged for any densityDpi that none of the six cases below matches.
        String density = "unknown";

        switch (c.getResources().getDisplayMetrics().densityDpi) {

            case DisplayMetrics.DENSITY_LOW:
                density = "ldpi";
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                density = "mdpi";
                break;

            case DisplayMetrics.DENSITY_TV:
                density = "tv";
                break;

            case DisplayMetrics.DENSITY_HIGH:
                density = "hdpi";
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                density = "xhdpi";
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                density = "xxhdpi";
                break;

        }

        return density;
    }

    /**
     * Return the screen width.
     *
     * @param c the context
     * @return the screen width
     */
    public static int getScreenWidth(Context c) {
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();

        // Raw pixel width from the context's current display metrics, not dp.
        return metrics.widthPixels;
    }

    /**
     * Method to display an alert popup.
     *
     * @param activity the activity
     * @param title the title
     * @param message the message
     */
    public static void displayAlert(final Activity activity,
            final String title, final String message) {
        // Dialog creation and show are posted to the UI thread, so this may be called from a
        // background thread; called off the UI thread, the method returns before the dialog
        // appears.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .create();

                alertDialog.setTitle(title);
                alertDialog.setMessage(message);

                // The single OK button sits in the negative slot and only dismisses the dialog.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity
                        .getText(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
            }
        });

    }

    /**
     * Display confirm.
     *
     * @param activity the activity
     * @param title the title
     * @param message the message
     * @param ifOkListener the if ok listener
     * @param ifCancelListener the if cancel listener
     */
    public static void displayConfirm(final Activity activity,
            final String title, final String message,
            final DialogInterface.OnClickListener ifOkListener,
            final DialogInterface.OnClickListener ifCancelListener) {
        // Shared fallback for either button when its listener is null; it only dismisses the
        // dialog.
        final DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();

            }
        };

        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .create();

                alertDialog.setTitle(title);
                alertDialog.setMessage(message);

                // A null ifOkListener or ifCancelListener is replaced by the dismiss-only default,
                // so each button is always wired to some listener.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity
                        .getText(R.string.ok),
                        ifOkListener != null ? ifOkListener : defaultListener);

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity
                        .getText(R.string.cancel),
                        ifCancelListener != null ? ifCancelListener
                                : defaultListener);

                alertDialog.show();
            }
        });

    }

    public static int getActionBarHeight(Context context) {
        // Once nonzero, the cached value is returned even for a different context or theme.
        if(mActionBarHeight != 0){
            // return cached value
            return mActionBarHeight;
        }
        
        TypedValue mActionBarHeightTypedValue = new TypedValue();
        // Calculate ActionBar height
        if(context.getTheme().resolveAttribute(android.R.attr.actionBarSize,
                                                 mActionBarHeightTypedValue,
                                                 true)){
          // With resolveRefs true the attribute resolves to a complex dimension;
          // complexToDimensionPixelSize converts it with this display's density, e.g. 56dp at
          // density 2.0 gives 112 px. If the theme lacks actionBarSize, 0 is returned.
          mActionBarHeight =
              TypedValue.complexToDimensionPixelSize(
                  mActionBarHeightTypedValue.data,
                  context.getResources().getDisplayMetrics());
        }
        return mActionBarHeight;
    }
    
    public static float clamp(float value, float min, float max) {
        // Clamps to [min, max]: clamp(5, 0, 3) gives min(5,3)=3 then max(3,0)=3, and clamp(-1, 0,
        // 3) gives 0. If min exceeds max, min is returned.
        return Math.max(Math.min(value, max), min);
    }

    public static View getActionBarView(Activity activity){
        Window window = activity.getWindow();
        View v = window.getDecorView();
        // The container id belongs to the platform's android package and is looked up by name at
        // run time; the search covers the whole decor view, not just the content area.
        int resId = activity.getResources().getIdentifier("action_bar_container", "id", "android");
        return v.findViewById(resId);
    }

}
