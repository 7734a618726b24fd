/*
 * Shows dish search results for a query and place type, in either a grid or a list that share one
 * backing id list. Both views get the same scroll listener, which feeds an estimated scroll offset
 * to the banner an adapter exposes. Requests go through DataService with this fragment as
 * callback; on each response the list is rebuilt from the DataCache entry for the query and place
 * type, and the view matching the current display mode is shown. switchView toggles the mode and
 * maps the first visible position between the two views.
 */
package com.telsanex.foodreporter.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.telsanex.android.ui.fragment.LoadableFragment;
import com.telsanex.android.ui.view.parallax.AdvancedListView;
import com.telsanex.android.utils.ScreenUtils;
import com.telsanex.android.utils.StringUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.ui.activity.TabsActivity;
import com.telsanex.foodreporter.ui.adapters.GridDishAdapter;
import com.telsanex.foodreporter.ui.adapters.ListDishAdapter;
import com.smartadserver.android.library.SASBannerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchTabFragment extends LoadableFragment<List<String>> {

    /**
     * Backing list for both adapters; both must be notified whenever it changes.
     */
    private List<String> dishes = new ArrayList<String>();

    private String query;

    /**
     * Search filter passed with the query to both the fetch and the cache lookup; "" when no
     * argument is given.
     */
    private String placeType = "";

    private GridDishAdapter gridAdapter;

    private ListDishAdapter listAdapter;

    /**
     * Starts false, so the grid is the mode shown first.
     */
    private boolean displayList;

    private AdvancedListView gridView;

    private AdvancedListView listView;

    /**
     * Ids already added through addItems, used to skip duplicates.
     */
    private Set<String> setItems = new HashSet<String>();

    @Override
    public String getPageName() {
        // Uses the first entry of the dish_types array as the page-name argument.
        return getString(R.string.tag_page_search_tab,
                getResources().getStringArray(R.array.dish_types)[Integer.parseInt("0")]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.query = getArguments().getString("query", "");
            this.placeType = getArguments().getString("placeType", "");
        }

        if (!StringUtils.isEmpty(this.query)) {
            // Only non-empty queries are trimmed; an absent query stays null and is passed as is.
            this.query = this.query.trim();
        }
    }

    @Override
    protected void afterSetContentView() {
        super.afterSetContentView();

        int columns = getResources().getInteger(R.integer.grid_columns);
        // Cell size is the screen width split by column count, e.g. 1080 px across 3 columns gives
        // 360 px cells.
        int size = Math.round(ScreenUtils.getScreenWidth(getActivity()) / columns);
        gridView = (AdvancedListView) findViewById(R.id.grid_view);
        gridAdapter = new GridDishAdapter((TabsActivity) getActivity(), dishes, size);
        gridView.setAdapter(gridAdapter);

        listView = (AdvancedListView) findViewById(R.id.list_view);
        listAdapter = new ListDishAdapter((TabsActivity) getActivity(), dishes, false);
        listView.setAdapter(listAdapter);

        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Picks the banner of the adapter behind the view that scrolled; nothing is done
                // when that adapter has none.
                SASBannerView bannerView = null;
                if(view == gridView && gridAdapter.banner != null){
                    bannerView = gridAdapter.banner;
                } else if (view == listView && listAdapter.banner != null) {
                    bannerView = listAdapter.banner;
                }
                if(bannerView != null){
                    // The offset wraps at the view height, e.g. an estimate of 1850 in a 1600 px
                    // view gives 250.
                    bannerView.setScrollOffset(String.valueOf(getScrollY(view)%view.getHeight()));
                }

            }

            // Estimates scroll distance assuming every row is as tall as the first visible child,
            // e.g. position 4, row height 200, top -50 gives 50 + 800 = 850.
            public int getScrollY(AdapterView view) {
                View c = view.getChildAt(0);
                if (c == null) {
                    return 0;
                }

                int firstVisiblePosition = view.getFirstVisiblePosition();
                int top = c.getTop();

                return -top + firstVisiblePosition * c.getHeight() ;
            }
        };

        gridView.setOnScrollListener(onScrollListener);
        listView.setOnScrollListener(onScrollListener);
        // Loading goes through the inherited shouldLoadDatas rather than calling fetchDatas
        // directly.
        shouldLoadDatas();
    }

    @Override
    public int getLayoutId() {
        return R.layout.grid_list_fragment;
    }

    @Override
    public synchronized void onResponse(List<String> response) {
        // The response argument is unused; the cache entry for this query and place type holds all
        // results fetched so far.
        CacheResult cacheResult = DataCache.getApiV2DishSearch(query, placeType);
        dishes.clear();
        dishes.addAll(cacheResult.items);
        listAdapter.notifyDataSetChanged();
        gridAdapter.notifyDataSetChanged();
        if(!cacheResult.hasMoreItems){
            setReachedEnd();
        }

        // With no results both views are hidden and only the empty message shows.
        if (dishes.size() == 0) {
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
        } else {
            if (displayList) {
                listView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            } else {
                gridView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }

            findViewById(R.id.tv_empty).setVisibility(View.GONE);
        }
        endLoad();
    }

    @Override
    public void onError(List<String> response) {
        super.onError(response);
        // A failed request only switches to the empty message when nothing has been shown yet, so
        // earlier results stay visible.
        if (dishes.size() == 0) {
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void fetchDatas() {
        startLoad();
        int fromIndex = cleanLoad ? 0 : dishes.size();
        DataService.get().searchDishes(query, placeType, SearchTabFragment.this, fromIndex);
        cleanLoad = false;
    }

    /**
     * Appends only new, non-null ids, so repeated or null items never reach the adapters.
     */
    protected synchronized void addItems(List<String> items) {
        for(String item : items){
        	if(!setItems.contains(item) && item != null){
        		setItems.add(item);
        		dishes.add(item);
        	}
        }
        gridAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();
    }

    public void switchView() {
        if (displayList) {
            // Positions are converted with a factor of 3, e.g. list row 7 maps to grid row 2, and
            // grid row 2 maps back to list position 6.
            gridView.setSelection(listView.getFirstVisiblePosition() / 3);
            findViewById(R.id.grid_view).setVisibility(View.VISIBLE);
            // The hidden view is made INVISIBLE, not GONE, unlike in onResponse.
            findViewById(R.id.list_view).setVisibility(View.INVISIBLE);
        } else {
            listView.setSelection(gridView.getFirstVisiblePosition() * 3);
            findViewById(R.id.list_view).setVisibility(View.VISIBLE);
            findViewById(R.id.grid_view).setVisibility(View.INVISIBLE);
        }

        displayList = !displayList;
    }
}
