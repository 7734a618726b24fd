/*
 * Fragment for the user's Twitter friends that uses the plain list layout, but its fetch and
 * response handlers do nothing, so no data is ever loaded or shown.
 */
package com.telsanex.foodreporter.ui.fragment;

import com.telsanex.android.ui.fragment.LoadableFragment;
import com.telsanex.foodreporter.R;

import java.util.List;

/**
 * List of twitter friends
 */
public class TwitterFriendFragment extends LoadableFragment<List<String>> {

    @Override
    protected void fetchDatas() {

    }

    @Override
    public String getPageName() {
        return "Twitter Friends";
    }

    @Override
    public void onResponse(List<String> response) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.list_fragment;
    }

}
