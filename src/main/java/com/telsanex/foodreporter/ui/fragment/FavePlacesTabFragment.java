/*
 * Shows one user's favourite places as a list inside the shared grid/list layout, hiding the grid.
 * After the view is built it asks DataService for a page of favourites with this fragment as
 * callback; each response is ignored as such and the whole list is rebuilt from the DataCache
 * entry for that user. The list object is shared by reference with ListRestoAdapter, so it is
 * cleared and refilled in place rather than replaced. fetchDatas sets the start index from the
 * cleanLoad flag and the current item count, which is what lets later calls fetch the next page.
 */
package com.telsanex.foodreporter.ui.fragment;

import android.os.Bundle;
import android.view.View;

import com.telsanex.android.ui.fragment.LoadableFragment;
import com.telsanex.android.ui.view.parallax.AdvancedListView;
import com.telsanex.android.utils.StringUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.ui.activity.TabsActivity;
import com.telsanex.foodreporter.ui.adapters.ListRestoAdapter;

import java.util.ArrayList;
import java.util.List;

public class FavePlacesTabFragment extends LoadableFragment<List<String>> {

    /**
     * Place ids shown by the adapter; the adapter holds this same list, so it must be changed in
     * place.
     */
    private List<String> places = new ArrayList<String>();

    private ListRestoAdapter listAdapter;

    /**
     * Profile owner whose favourites are shown; falls back to the logged-in user when no non-empty
     * "userId" argument is given.
     */
    private String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key yields "", which the check below treats like no argument.
            this.userId = getArguments().getString("userId", "");
        }

        if (StringUtils.isEmpty(this.userId)) {
            this.userId = DataService.get().getUserId();
        }
    }

    @Override
    public String getPageName() {
        return getString(R.string.tag_page_profile_faves);
    }

    @Override
    protected void afterSetContentView() {
        super.afterSetContentView();

        AdvancedListView listView = (AdvancedListView) findViewById(R.id.list_view);
        // The cast requires the host activity to be a TabsActivity.
        listAdapter = new ListRestoAdapter((TabsActivity) getActivity(), places);
        listView.setAdapter(listAdapter);

        listView.setVisibility(View.VISIBLE);

        View gridView = findViewById(R.id.grid_view);
        gridView.setVisibility(View.GONE);

        // The first page is requested only once the adapter exists, because onResponse notifies
        // it.
        fetchDatas();
    }

    @Override
    public int getLayoutId() {
        return R.layout.grid_list_fragment;
    }

    @Override
    public synchronized void onResponse(List<String> response) {
        // The response argument is not read; the cache entry is the source of truth and holds
        // every page fetched so far.
        CacheResult cacheResult = DataCache.getUserFavoritePlaces(userId);
        places.clear();
        places.addAll(cacheResult.items);
        listAdapter.notifyDataSetChanged();
        if(!cacheResult.hasMoreItems){
            setReachedEnd();
        }

        // The empty message depends only on the rebuilt list, so it also updates after a clean
        // reload.
        findViewById(R.id.tv_empty).setVisibility(places.size() == 0 ? View.VISIBLE : View.GONE);
        endLoad();
    }

    @Override
    protected void fetchDatas() {
        startLoad();
        // A clean load starts at 0; otherwise the next page starts at the current count, e.g. 20
        // places shown gives index 20.
        int fromIndex = cleanLoad ? 0 : places.size();
        DataService.get().fetchFavoritePlaces(userId, this, fromIndex);
        cleanLoad = false;
    }

    @Override
    public void onDestroyView() {
        // The adapter is closed before the base class tears the view down.
        listAdapter.close();
        super.onDestroyView();
    }
}
