package com.telsanex.foodreporter.ui.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.ui.fragment.FavePlacesTabFragment;
import com.telsanex.foodreporter.ui.fragment.FaveTabFragment;

/**
 * The favorite dishes and places of the "userId" user, one tab each.
 */
public class FavesTabsActivity extends TabsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(getString(R.string.favorites_title));
    }

    @Override
    protected FragmentPagerAdapter initAdapter() {
        return new TabsPagerAdapter(getFragmentManager(), R.array.faves_tabs) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = position == 0 ? new FaveTabFragment() : new FavePlacesTabFragment();
                Bundle args = new Bundle();
                args.putString("userId", getIntent().getStringExtra("userId"));
                fragment.setArguments(args);
                return fragment;
            }
        };
    }

    @Override
    protected String getPageName() {
        return getString(R.string.tag_page_profile_faves);
    }
}
