package com.telsanex.android.ui;

/**
 * BaseActivity passes this value to setContentView in onCreate.
 */
public interface ScreenComponent
{
    /**
     * @return the screen layout used for this activity.
     */
    int getLayoutId();
}
