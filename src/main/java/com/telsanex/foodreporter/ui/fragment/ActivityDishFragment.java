/*
 * Shows the logged-in user's activity feed as a paged list of dish ids through ListDishAdapter.
 * afterSetContentView wires the views and adapter and asks the LoadableFragment base to load.
 * fetchDatas requests a page from DataService, and onResponse then rebuilds the list from
 * DataCache rather than from its argument. The inherited cleanLoad and back flags decide whether
 * the next fetch restarts at offset zero, and inside MainActivity the scroll direction hides or
 * shows the activity's action.
 */
package com.telsanex.foodreporter.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.telsanex.android.ui.fragment.LoadableFragment;
import com.telsanex.android.ui.view.parallax.AdvancedListView;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.ui.activity.FindFriendActivity;
import com.telsanex.foodreporter.ui.activity.MainActivity;
import com.telsanex.foodreporter.ui.adapters.ListDishAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActivityDishFragment extends LoadableFragment<List<String>> {

    private ListDishAdapter adapter;
    private List<String> dishes = new ArrayList<>();
    private AdvancedListView listView;
    private LinearLayout emptyContainer;
    /**
     * First visible row from the previous scroll callback, used to tell the scroll direction.
     */
    private int lastVisiblePos;

    @Override
    protected void afterSetContentView() {
        super.afterSetContentView();

        listView = (AdvancedListView) findViewById(R.id.list_view);
        emptyContainer = (LinearLayout) findViewById(R.id.empty_container);

        if (getActivity() instanceof MainActivity) {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                    int currentPos = absListView.getFirstVisiblePosition();

                    // onScroll fires many times per gesture, so the action changes only when the
                    // top row changes: moving from row 3 to row 4 hides it, and moving from 4 to 3
                    // shows it.
                    if (currentPos > lastVisiblePos && getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).hideAction();
                    }
                    if (currentPos < lastVisiblePos && getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showAction();
                    }

                    lastVisiblePos = currentPos;
                }
            });
        }
        findViewById(R.id.add_friends_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FindFriendActivity.class));
            }
        });

        // The adapter takes the host cast to MainActivity, so this fragment expects to be attached
        // to one.
        adapter = new ListDishAdapter((MainActivity) getActivity(), dishes, false);
        listView.setAdapter(adapter);

        shouldLoadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unless the base flagged this resume as a return, the next fetch starts at offset 0; back
        // is cleared so the flag covers only one resume.
        if (!back) {
            cleanLoad = true;
        }
        back = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getPageName() {
        return getString(R.string.tag_page_activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_fragment;
    }

    @Override
    public synchronized void onResponse(List<String> response) {

        // The list is replaced with everything DataCache holds for the user activity, and paging
        // stops once the cache reports no more items.
        CacheResult res = DataCache.getUserActivity();
        dishes.clear();
        dishes.addAll(res.items);
        adapter.notifyDataSetChanged();
        if (!res.hasMoreItems) {
            setReachedEnd();
        }
        emptyContainer.setVisibility(dishes.size() == 0 ? View.VISIBLE : View.GONE);
        endLoad();
    }

    @Override
    public void onResponseUpdate(List<String> response) {
    }

    @Override
    protected void fetchDatas() {
        if(DataService.get().isLogged()) {
            startLoad();
            // A clean load restarts at 0; otherwise the list size is the next offset, so 20 loaded
            // dishes request offset 20. Clearing cleanLoad makes later fetches continue from the
            // list size.
            int offset = cleanLoad ? 0 : dishes.size();
            DataService.get().fetchActivity(this, offset);
            cleanLoad = false;
        }
    }

    /**
     * Empties the list at once so the screen clears, then refetches only for a logged-in user.
     */
    public void resetDatas() {
        dishes.clear();
        adapter.notifyDataSetChanged();
        if(DataService.get().isLogged()) {
            fetchDatas();
        }
    }
}
