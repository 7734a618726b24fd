/*
 * Builds one TextView per adapter page in a horizontal LinearLayout inside the scroll view, and
 * recolours them whenever the pager's page changes or the colours change. setViewPager needs a
 * pager that already has an adapter. Tabs are built only there, so it has to be called again if
 * the page count or titles change.
 */
package com.telsanex.android.ui.view.slidingTabs;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab strip of a ViewPager: one tab per page, titled by the adapter's getPageTitle. A tap
 * selects the page; the selected tab is drawn in the indicator colour.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final LinearLayout strip;
    private ViewPager viewPager;
    /**
     * Colours for the selected tab, picked by tab index in a cycle; by default a single white.
     */
    private int[] indicatorColors = {0xffffffff};
    private static final int UNSELECTED_COLOR = 0xffb0b0b0;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
        updateSelection();
    }

    public void setCenterTabs(boolean center) {
        // fillViewport stretches the strip to the scroll view's width when the tabs are narrower,
        // which gives horizontal centring room to act.
        setFillViewport(center);
        strip.setGravity(center ? Gravity.CENTER_HORIZONTAL : Gravity.START);
    }

    public void setViewPager(ViewPager pager) {
        // The page listener is added only when the pager differs from the current one, so calling
        // this again with the same pager rebuilds the tabs without adding more listeners.
        if (pager != viewPager) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    updateSelection();
                }
            });
        }
        viewPager = pager;
        strip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // 12 dp of padding on every side, which is 36 pixels at a density of 3.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final local so each click listener keeps its own page index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            strip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        updateSelection();
    }

    private void updateSelection() {
        if (viewPager == null) {
            return;
        }
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            boolean selected = i == viewPager.getCurrentItem();
            tab.setSelected(selected);
            // With colours {red, blue}, tab 3 is drawn blue when selected (3 % 2 = 1). An empty
            // colours array makes this modulo throw an ArithmeticException.
            tab.setTextColor(selected ? indicatorColors[i % indicatorColors.length] : UNSELECTED_COLOR);
        }
    }
}
