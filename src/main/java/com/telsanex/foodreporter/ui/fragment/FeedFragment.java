package com.telsanex.foodreporter.ui.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telsanex.android.ui.activity.VolleyBaseActivity;
import com.telsanex.android.ui.fragment.LoadableFragment;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.ui.activity.MainActivity;
import com.telsanex.foodreporter.ui.adapters.ListFeedAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user's notifications, newest first.
 */
public class FeedFragment extends LoadableFragment<List<String>> {

    private final List<String> notificationIds = new ArrayList<String>();
    private ListFeedAdapter adapter;

    @Override
    protected void afterSetContentView() {
        super.afterSetContentView();
        findViewById(R.id.add_friends_btn).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_empty)).setText(getString(R.string.no_notifications));
        adapter = new ListFeedAdapter((VolleyBaseActivity) getActivity(), notificationIds);
        ((ListView) findViewById(R.id.list_view)).setAdapter(adapter);
        shouldLoadDatas();
    }

    @Override
    protected void fetchDatas() {
        if (DataService.get().isLogged()) {
            startLoad();
            DataService.get().fetchFeed(this);
        } else {
            findViewById(R.id.empty_container).setVisibility(View.VISIBLE);
        }
    }

    public void resetDatas() {
        notificationIds.clear();
        adapter.notifyDataSetChanged();
        reset();
        fetchDatas();
    }

    @Override
    public void onResponse(List<String> response) {
        notificationIds.clear();
        notificationIds.addAll(DataCache.getUserFeed().items);
        adapter.notifyDataSetChanged();
        if (!DataCache.getUserFeed().hasMoreItems) {
            setReachedEnd();
        }
        findViewById(R.id.empty_container).setVisibility(notificationIds.isEmpty() ? View.VISIBLE : View.GONE);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshTabs();
        }
        endLoad();
    }

    @Override
    public String getPageName() {
        return getString(R.string.tag_page_feed);
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_fragment;
    }
}
