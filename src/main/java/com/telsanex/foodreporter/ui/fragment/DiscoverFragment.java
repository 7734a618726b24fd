/*
 * Explore tab: a grid of dishes from the "top-dishes" search, topped by a parallax header with two
 * cards, one opening local restaurant search and one opening recipe search. afterSetContentView
 * builds the header, the scroll listeners and GridDishAdapter, then asks the LoadableFragment base
 * to load. fetchDatas pages through DataService.searchDishes, and onResponse refills the grid from
 * DataCache for the same query. After the first non-empty response, setupRandomViews picks two
 * dishes at random to decorate the cards, only once per fragment instance. While the grid scrolls,
 * the adapter's banner, when one exists, receives a scroll offset.
 */
package com.telsanex.foodreporter.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.telsanex.android.ui.fragment.LoadableFragment;
import com.telsanex.android.ui.view.parallax.AdvancedListView;
import com.telsanex.android.utils.ScreenUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.datas.beans.RealmDish;
import com.telsanex.foodreporter.ui.activity.MainActivity;
import com.telsanex.foodreporter.ui.activity.SearchRecipesActivity;
import com.telsanex.foodreporter.ui.activity.TabsActivity;
import com.telsanex.foodreporter.ui.adapters.GridDishAdapter;
import com.telsanex.foodreporter.ui.views.HeaderView;
import com.smartadserver.android.library.SASBannerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DiscoverFragment extends LoadableFragment<List<String>> {

    private List<String> dishes = new ArrayList<>();
    private GridDishAdapter adapter;
    private HeaderView restoView;
    private HeaderView recipeView;
    /**
     * One search key serves both the request and the cache read; it is fixed in the constructor.
     */
    private String query;
    /**
     * Keeps the header cards from being redrawn with new random dishes on every later page.
     */
    private boolean hasSetupRandomViews;
    private int lastVisiblePos;

    public DiscoverFragment() {
        query = "top-dishes";
    }

    @Override
    public String getPageName() {
        return getString(R.string.tag_page_explore);
    }

    @Override
    protected void afterSetContentView() {
        super.afterSetContentView();
        final AdvancedListView gridView = (AdvancedListView) findViewById(R.id.grid_view);
        int columns = getResources().getInteger(R.integer.grid_columns);
        // Cell size is the screen width shared by the grid_columns columns, so for example a width
        // of 1080 with 3 columns gives cells of 360.
        int gridSize = Math.round(ScreenUtils.getScreenWidth(getActivity()) / columns);

        final View gridHeaderView = View.inflate(getActivity(), R.layout.header_explore, null);

        // restoView and recipeView are only assigned inside this branch, and setupRandomViews
        // relies on them.
        if (gridHeaderView != null) {
            gridView.addParallaxedHeaderView(gridHeaderView);
            restoView = (HeaderView) findViewById(R.id.hv_resto);
            recipeView = (HeaderView) findViewById(R.id.hv_recipe);

            View.OnClickListener restoClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The restaurant card reacts only when the host is MainActivity, and it starts
                    // a local search with an empty string.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).goSearchLocalRestaurant("");
                    }
                }
            };
            restoView.findViewById(R.id.btn_bottom).setVisibility(View.VISIBLE);
            restoView.findViewById(R.id.btn_bottom).setOnClickListener(restoClickListener);
            restoView.findViewById(R.id.iv_bg_profile).setOnClickListener(restoClickListener);

            View.OnClickListener recipeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SearchRecipesActivity.class);
                    // Started from the activity, so the result reaches the activity's
                    // onActivityResult with request code 0, not this fragment.
                    getActivity().startActivityForResult(intent, 0);
                }
            };
            recipeView.findViewById(R.id.btn_bottom).setVisibility(View.VISIBLE);
            recipeView.findViewById(R.id.btn_bottom).setOnClickListener(recipeClickListener);
            recipeView.findViewById(R.id.iv_bg_profile).setOnClickListener(recipeClickListener);
        }

        if (getActivity() instanceof MainActivity) {
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
                    // A scroll state of 0 is SCROLL_STATE_IDLE, so the action is shown again once
                    // scrolling stops.
                    if (scrollState == 0 && getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showAction();
                    }
                }

                @Override
                public void onScroll(final AbsListView absListView, final int i, final int i1, final int i2) {
                    int currentPos = absListView.getFirstVisiblePosition();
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

        // The adapter takes the host cast to TabsActivity, so this fragment expects to be attached
        // to one.
        adapter = new GridDishAdapter((TabsActivity) getActivity(), dishes, gridSize);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                SASBannerView currentBanner = null;
                // Only the banner the adapter holds gets the offset, passed as text: the estimated
                // scroll distance modulo the grid's height.
                if (view == gridView && adapter.banner != null) {
                    currentBanner = adapter.banner;
                }
                if (currentBanner != null) {
                    currentBanner.setScrollOffset((String.valueOf(getScrollY(view) % view.getHeight())));
                }
            }

            // Estimates pixels scrolled from the first child: with top -30, child height 200,
            // first visible position 3 and header height 400, it gives 30 + 600 + 400 = 1030. It
            // returns 0 when the grid has no children.
            public int getScrollY(AdapterView view) {
                View c = view.getChildAt(0);
                if (c == null) {
                    return 0;
                }
                int firstVisiblePosition = view.getFirstVisiblePosition();
                int top = c.getTop();

                View header = null;
                if (view == gridView) {
                    header = gridHeaderView;
                }
                int headerHeight = 0;
                // The header height is added only after position 0 has left the top; while
                // position 0 is the first visible row it is left out.
                if (firstVisiblePosition > 0 && header != null) {
                    headerHeight = header.getHeight();
                }
                return -top + c.getHeight() * firstVisiblePosition
                        + headerHeight;
            }

        });

        shouldLoadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!back) {
            cleanLoad = true;
        }
        back = false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.grid_fragment;
    }

    @Override
    public synchronized void onResponse(List<String> response) {
        // The response argument is unused; the grid is filled from the cache entry for the current
        // query.
        CacheResult res = DataCache.getApiV2DishSearch(query);
        dishes.clear();
        dishes.addAll(res.items);
        adapter.notifyDataSetChanged();
        if (!res.hasMoreItems) {
            setReachedEnd();
        }
        // Runs on every response, but it only takes effect the first time dishes are present.
        setupRandomViews();
        endLoad();
    }

    private void setupRandomViews() {
        if (!hasSetupRandomViews && !dishes.isEmpty()) {
            int restoIndex = 0;
            if (dishes.size() > 1) {
                // With n dishes and n above 1, the resto index falls in 1..n/2, so 10 dishes give
                // 1 to 5. Index 0 is used only for a single dish.
                restoIndex = new Random().nextInt(dishes.size() / 2) + 1;
            }
            // The dish record is looked up by id through DataService, and its HD image and name
            // decorate the card.
            RealmDish resto = DataService.get().getDish(dishes.get(restoIndex));
            restoView.setBackGroundUrl(resto.getImageHD());
            restoView.setTitle(resto.getName());

            int recipeIndex = 0;
            if (dishes.size() > 1) {
                // The recipe index falls in restoIndex..n-1, so a resto index of 3 with 10 dishes
                // gives 3 to 9.
                recipeIndex = new Random().nextInt(dishes.size() - restoIndex) + restoIndex;
            }
            // A collision moves the recipe one step on unless the resto is the last dish, so with
            // two dishes both cards use index 1.
            if (recipeIndex == restoIndex && restoIndex < dishes.size() - 1) {
                recipeIndex++;
            }
            RealmDish recipe = DataService.get().getDish(dishes.get(recipeIndex));
            recipeView.setBackGroundUrl(recipe.getImageHD());
            recipeView.setTitle(recipe.getName());
            hasSetupRandomViews = true;
        }
    }

    @Override
    public void onResponseUpdate(List<String> response) {
    }

    @Override
    public void onError(final List<String> response) {
        // An error only ends the loading state; no message is shown.
        endLoad();
    }

    @Override
    protected void fetchDatas() {
        startLoad();
        // A clean load restarts at 0; otherwise the grid size is the offset. Clearing cleanLoad
        // makes later fetches continue from the grid size.
        int offset = cleanLoad ? 0 : dishes.size();
        DataService.get().searchDishes(query, this, offset);
        cleanLoad = false;
    }

}
