/*
 * Base screen for tabbed activities: subclasses supply a FragmentPagerAdapter, and onCreate wires
 * it into the ViewPager and a SlidingTabLayout. The visible fragment is found again through the
 * tag FragmentPagerAdapter gives its fragments, and shouldLoadDatas forwards loading to it.
 * TabsPagerAdapter is a ready-made adapter whose tab titles and page count come from a
 * string-array resource.
 */
package com.telsanex.foodreporter.ui.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.telsanex.android.ui.activity.VolleyBaseActivity;
import com.telsanex.android.ui.fragment.LoadableFragment;
import com.telsanex.android.ui.fragment.TodoFragment;
import com.telsanex.android.ui.view.slidingTabs.SlidingTabLayout;
import com.telsanex.foodreporter.R;

public abstract class TabsActivity extends VolleyBaseActivity {

    private ViewPager viewPager;
    private SlidingTabLayout slidingTabLayout;
    private FragmentPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps two pages on each side of the current one alive, so nearby tabs are not recreated
        // while swiping.
        viewPager.setOffscreenPageLimit(2);
        // The subclass's adapter must exist before setViewPager below, because the tab strip reads
        // titles and count from the pager's adapter.
        adapter = initAdapter();
        viewPager.setAdapter(adapter);
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.main_color));
        slidingTabLayout.setCenterTabs(true);
        slidingTabLayout.setViewPager(viewPager);
    }

    @Override
    public int getLayoutId() {
        return R.layout.tabs_activity;
    }

    /**
     * Asks the fragment currently shown in the pager to load its data
     */
    @Override
    public void shouldLoadDatas() {
        // Returns null when the pager has not created that page yet; instanceof is then false and
        // nothing loads.
        Fragment fragment = getCurrentFragment();
        if(fragment instanceof LoadableFragment) {
            ((LoadableFragment) fragment).shouldLoadDatas();
        }
    }

    /**
     * Called once from onCreate after the pager is found; the result is set as the pager's
     * adapter.
     */
    protected abstract FragmentPagerAdapter initAdapter();

    protected ViewPager getPager() {
        return viewPager;
    }

    protected SlidingTabLayout getSlidingTabLayout() {
        return slidingTabLayout;
    }

    /**
     * Gets the fragment in the pager at <code>position</code>
     *
     * @param position
     * @return the fragment
     */
    protected Fragment getChildAt(int position) {
        // WARNING: this is an UGLY hack to get the visible fragment from the
        // viewPager. It seems to rely on the TAG given by the pager
        String fragmentTag = "android:switcher:" + R.id.viewpager + ":" + position;
        // For example, position 1 gives the tag "android:switcher:" + R.id.viewpager + ":1". The
        // lookup returns null for a page the adapter has not instantiated.
        FragmentManager manager = getFragmentManager();
        return manager.findFragmentByTag(fragmentTag);
    }

    public Fragment getCurrentFragment() {
        return getChildAt(viewPager.getCurrentItem());
    }

    protected class TabsPagerAdapter extends FragmentPagerAdapter {

        private int id;

        public TabsPagerAdapter(FragmentManager fm, int titlesId) {
            super(fm);
            this.id = titlesId;
        }

        @Override
        public Fragment getItem(int pos) {
            // FragmentPagerAdapter calls this only when no fragment with the page's tag exists
            // yet, so each position is built once per fragment manager.
            return new TodoFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position runs from 0 to getCount() - 1, so it always falls inside the same array.
            // The array is read again from resources on each call.
            return TabsActivity.this.getResources().getStringArray(id)[position];
        }

        @Override
        public int getCount() {
            return TabsActivity.this.getResources().getStringArray(id).length;
        }
    }
}
