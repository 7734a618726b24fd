/*
 * Searches recipes by a keyword passed in the intent and shows the results in a grid or list.
 * onCreate reads and trims the keyword before the base setup, then asks the base class to load
 * data. fetchDatas pages through DataService.searchRecipes, using the count of dishes already
 * shown as the offset. onResponse rebuilds the dishes list from the cache entry for the query, and
 * onResponse and onError both toggle an empty-results label.
 */
package com.telsanex.foodreporter.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.ui.views.HeaderView;

import java.util.List;

public class SearchRecipesActivity extends SearchableActivity<List<String>> {

    /**
     * Defaults to "" so the title and search work when no "keyword" extra is given.
     */
    private String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Trimmed before super.onCreate so the title, headers and search all use the same query.
        if (getIntent().hasExtra("keyword")) {
            query = getIntent().getStringExtra("keyword").trim();
        }

        super.onCreate(savedInstanceState);

        getActionBar().setTitle("Recettes : " + query);

        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_scale_out);

        shouldLoadDatas();

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_search_recipes;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.tag_page_search_recipes);
    }

    @Override
    protected String getTitleString() {
        // The recipes string is followed directly by the query, with no separator added here.
        return getString(R.string.recipes) + query;
    }

    @Override
    protected void initParallaxHeaders() {

        gridHeaderView = new HeaderView(this);
        // Plain headers with only the top shadow's height stand in for the inflated restaurant
        // headers, so content starts below the shadow.
        gridHeaderView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.top_shadow_height));
        listHeaderView = new HeaderView(this);
        listHeaderView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.top_shadow_height));

        gridView.getHelper().setActionBarTitle(getTitleString());
        listView.getHelper().setActionBarTitle(getTitleString());
    }

    @Override
    protected View getTopShadow() {
        final View topShadow = super.getTopShadow();
        // Forces the shadow fully opaque, whatever alpha the base class gave it.
        topShadow.setAlpha(1);
        return topShadow;
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_gridlist;
    }

    @Override
    public synchronized void onResponse(List<String> recipes) {

        // Reads all cached results for this query, not just the latest page, so the list is
        // rebuilt in full each time.
        CacheResult recipeResult = DataCache.getApiV2DishSearchRecipe(query);
        dishes.clear();
        dishes.addAll(recipeResult.items);
        gridAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();

        if (!recipeResult.hasMoreItems) {
            setReachedEnd();
        }

        // Shows the empty label only when the rebuilt list has no dishes.
        findViewById(R.id.tv_empty).setVisibility((dishes.size() == 0) ? View.VISIBLE : View.GONE);

        endLoad();
    }

    @Override
    public void onError(List<String> recipes) {
        super.onError(recipes);

        if (dishes.size() == 0) {
            findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
        }
        endLoad();
    }

    @Override
    protected void fetchDatas() {
        startLoad();

        // A clean load starts at offset 0; otherwise the offset is the number already loaded, so
        // with 20 dishes shown the next page starts at 20.
        DataService.get().searchRecipes(query, this,
                cleanLoad ? 0 : dishes.size());

        cleanLoad = false;
    }

}
