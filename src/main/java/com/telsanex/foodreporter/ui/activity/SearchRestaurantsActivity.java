/*
 * Shows a list of restaurants found either by a typed keyword or near a passed location. onCreate
 * reads the intent extras, sets the title and builds the list with a spacer header, then hands
 * loading to the base class through shouldLoadDatas. fetchDatas asks DataService for results from
 * an offset. onResponse then rebuilds the list from DataCache under the same query and coordinates
 * and shows an empty message when nothing is found. The restos list is shared with the adapter and
 * changed in place, so each change is followed by notifyDataSetChanged.
 */
package com.telsanex.foodreporter.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.telsanex.android.ui.activity.LoadableActivity;
import com.telsanex.android.ui.view.parallax.AdvancedListView;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.ui.adapters.ListRestoAdapter;
import com.telsanex.foodreporter.ui.views.HeaderView;

import java.util.ArrayList;
import java.util.List;

public class SearchRestaurantsActivity extends LoadableActivity<List<String>> {
    
    /**
     * Stays empty when no keyword extra is given, so a location-only search still sends an empty
     * query string.
     */
    private String query = "";
    
    /**
     * The same list object is handed to the adapter in onCreate, then cleared and refilled in
     * onResponse.
     */
    private List<String> restos = new ArrayList<String>();
    private ListRestoAdapter listAdapter;
    private HeaderView listHeaderView;
    private AdvancedListView listView;
    
    /**
     * Defaults to 0 when the extra is missing; a 0 in either coordinate means no "nearby"
     * subtitle.
     */
    private double latitude;
    
    private double longitude;
    
    /**
     * True only until the first fetch, which therefore starts at offset 0; later fetches start
     * after the items already shown.
     */
    private boolean cleanLoad = true;
    
    /**
     * Inserted into the R.string.restaurants format by getTitleString.
     */
    private String subtitle = "";
    
    @Override
    protected String getTitleString()
    {
        return getString(R.string.restaurants, this.subtitle);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        this.latitude = getIntent().getDoubleExtra("latitude", 0.);
        this.longitude = getIntent().getDoubleExtra("longitude", 0.);
        
        // get the typed search text if any
        if (getIntent().hasExtra("keyword")) {
            // Trimmed, so "  pizza " becomes "pizza" for both the search and the title; a keyword
            // takes priority over a location for the subtitle.
            this.query = getIntent().getStringExtra("keyword").trim();
            this.subtitle = this.query;
        }
        // use the passed location if any
        else if (this.latitude != 0. && this.longitude != 0.) {
            // Both coordinates must be non-zero, so latitude 48.8 with longitude 0 leaves the
            // subtitle empty.
            this.subtitle = "à proximité";
        }
        // The extras are read before super.onCreate, so query and subtitle are already set when
        // the title is built below.
        super.onCreate(savedInstanceState);
        
        getActionBar().setTitle(this.getTitleString());
        // Entry animation; finish plays the mirrored pair.
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_scale_out);

        View topShadow = findViewById(R.id.top_shadow);
        
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // init the list view
        this.listView = (AdvancedListView) findViewById(R.id.list_view);
        
        // A blank spacer whose minimum height equals the top shadow height, used as the parallax
        // header above the first row.
        View headerView = new View(this);
    	headerView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.top_shadow_height));
        this.listView.addParallaxedHeaderView(headerView, topShadow);
        
        this.listAdapter = new ListRestoAdapter(this, this.restos);
        this.listView.setAdapter(this.listAdapter);
        
        shouldLoadDatas();
    }
    
    @Override
    protected String getPageName()
    {
        return this.getString(R.string.tag_page_search_places);
    }
    
    @Override
    protected void fetchDatas()
    {
        this.startLoad();
        // Example: with 20 restaurants already listed, a later fetch asks for results from offset
        // 20.
        int from = this.cleanLoad ? 0 : this.restos.size();
        
        DataService.get().advancedPlaceSearch(this.query, String.valueOf(this.latitude), String.valueOf(this.longitude), this, from);
        // Cleared after the first request, so every later call pages on from the current list
        // size.
        this.cleanLoad = false;
    }
    
    @Override
    public void onResponse(List<String> response)
    {
        // The response argument is not read; the items come from DataCache, keyed by the same
        // query and coordinates the request used.
        CacheResult cacheResult = DataCache.getApiV2SearchPlace(this.query, String.valueOf(this.latitude), String.valueOf(this.longitude));
        
        // The cached items replace the list rather than being appended, so restos.size(), the next
        // offset, matches what the cache holds.
        this.restos.clear();
        this.restos.addAll(cacheResult.items);
        
        this.listAdapter.notifyDataSetChanged();
        
        // When the cache reports no further items, the base class is told the end is reached.
        if (!cacheResult.hasMoreItems) {
            this.setReachedEnd();
        }
        
        // no data => show error message
        findViewById(R.id.tv_empty).setVisibility(this.restos.size() == 0 ? View.VISIBLE : View.GONE);
        
        // Closes the load opened by startLoad in fetchDatas.
        this.endLoad();
    }

    @Override
    public void onError(List <String> response)
    {
        super.onError(response);
        
        // The empty message appears only when nothing is listed; items from earlier pages stay
        // visible after a failed load.
        if (this.restos.size() == 0) {
            findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_search_restos;
    }

    @Override
    public void finish()
    {
        super.finish();
        // Runs after super.finish so the exit animation replaces the default transition.
        overridePendingTransition(R.anim.fade_scale_in, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        // The adapter is closed before the base class tears the activity down.
        this.listAdapter.close();
        super.onDestroy();
    }
}
