/*
 * Abstract base for screens that show one shared list of dishes in both a list view and a grid
 * view. onCreate sizes the grid cells from the screen width and attaches parallax headers. It
 * binds both adapters to the same dishes list and starts the first fetch directly. Subclasses
 * supply fetchDatas and may override getLayoutId, getMenuId, getTopShadow and initParallaxHeaders.
 * A menu item swaps which view is visible and keeps the scroll position roughly in place. A shared
 * scroll listener passes an offset to any ad banner held by the adapters. addItems appends only
 * items not seen before; resetDatas clears both the list and that record.
 */
package com.telsanex.foodreporter.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.telsanex.android.ui.activity.LoadableActivity;
import com.telsanex.android.ui.view.parallax.AdvancedListView;
import com.telsanex.android.utils.ScreenUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.ui.adapters.GridDishAdapter;
import com.telsanex.foodreporter.ui.adapters.ListDishAdapter;
import com.telsanex.foodreporter.ui.views.HeaderView;
import com.smartadserver.android.library.SASBannerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * T is the response type given to LoadableActivity.
 */
public abstract class SearchableActivity<T> extends LoadableActivity<T> {
 
    /**
     * Read by both adapters; it grows only through addItems and empties only through resetDatas.
     */
    protected List<String> dishes = new ArrayList<String>();
    protected HeaderView listHeaderView;
    protected HeaderView gridHeaderView;
    protected AdvancedListView listView;
    protected AdvancedListView gridView;
    
    protected ListDishAdapter listAdapter;
    protected GridDishAdapter gridAdapter;
    
    protected boolean cleanLoad = true;
    
    private MenuItem gridListItem;
    private View.OnClickListener listen;
    
    /**
     * Holds exactly the strings in dishes, giving a fast duplicate check; it must be cleared
     * whenever dishes is.
     */
    private Set<String> setItems = new HashSet<String>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        View topShadow = getTopShadow();
        
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // get the 2 views
        this.listView = (AdvancedListView) findViewById(R.id.list_view);
        this.gridView = (AdvancedListView) findViewById(R.id.grid_view);
        
        // grid view column width calculation
        int columnCount = getResources().getInteger(R.integer.grid_columns);
        // Example: a 1080 px wide screen with 3 columns gives cells of 360 px.
        int cellSize = Math.round(ScreenUtils.getScreenWidth(this) /  columnCount);
        
        // Runs before the headers are attached; an override that leaves a header null skips that
        // view's header.
        this.initParallaxHeaders();
        
        if (this.gridHeaderView != null) {
            this.gridView.addParallaxedHeaderView(this.gridHeaderView, topShadow);
        }
        if (this.listHeaderView != null) {
            this.listView.addParallaxedHeaderView(this.listHeaderView, topShadow);
        }
        
        // bind datas to views
        if (this.gridView != null) {
            // Both adapters are built over the same dishes list, so one update feeds both views.
            this.gridAdapter = new GridDishAdapter(this, this.dishes, cellSize);
            this.gridView.setAdapter(this.gridAdapter);
        }
        
        if (this.listView != null) {
            this.listAdapter = new ListDishAdapter(this, this.dishes);
            this.listView.setAdapter(this.listAdapter);
        }
        
        // scroll listeners -> update scroll values for the ads
        AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {   
                SASBannerView banner = null;
                if (listView == SearchableActivity.this.gridView && SearchableActivity.this.gridAdapter.banner != null) {
                    banner = SearchableActivity.this.gridAdapter.banner;
                }
                else if (listView == SearchableActivity.this.listView && SearchableActivity.this.listAdapter.banner != null) {
                    banner = SearchableActivity.this.listAdapter.banner;
                }
                
                // refresh the ad with the new Y value
                if (banner != null) {
                    // The offset wraps at the view height: a scrollY of 2500 in a 1000 px view
                    // sends "500".
                    banner.setScrollOffset(String.valueOf(getScrollY(listView) % listView.getHeight()));
                }
            }
            
            // approximate scroll offset, counting the parallax header once it is scrolled out
            public int getScrollY(AdapterView view)
            {
                // Assumes every row is as tall as the first visible child.
                int scrollY = 0;
                View firstChild = view.getChildAt(0);
                if (firstChild != null) {
                    int firstVisiblePosition = view.getFirstVisiblePosition();
                    int top = firstChild.getTop();
                    View headerView;
                    if (view == SearchableActivity.this.gridView) {
                        headerView = SearchableActivity.this.gridHeaderView;
                    }
                    else if (view == SearchableActivity.this.listView) {
                        headerView = SearchableActivity.this.listHeaderView;
                    }
                    else {
                        headerView = null;
                    }
                    // The header height is added only once position 0 has scrolled off screen.
                    if (firstVisiblePosition > 0 && headerView != null) {
                        scrollY = headerView.getHeight();
                    }
                    // Example: first visible position 4, child top -30, child height 200 and a 300
                    // px header give 300 + 30 + 800 = 1130.
                    scrollY += -top + firstChild.getHeight() * firstVisiblePosition;
                }
                return scrollY;
            }
        };
        
        if (this.gridView != null) this.gridView.setOnScrollListener(listener);
        if (this.listView != null) this.listView.setOnScrollListener(listener);
        
        // run the first datas retrieving
        this.fetchDatas();
    }
    
    protected View getTopShadow()
    {
        View topShadow = findViewById(R.id.top_shadow);
        // The shadow starts fully transparent.
        topShadow.setAlpha(0);
        return topShadow;
    }
    
    @Override
    public int getLayoutId()
    {
        // Default layout; subclasses may return their own.
        return R.layout.activity_profile;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(this.getMenuId(), menu);
        this.gridListItem = menu.findItem(R.id.action_gridlist);
        // The item starts with the list-style action view.
        this.gridListItem.setActionView(R.layout.menu_list_actionview);
        this.listen = new View.OnClickListener() {
            public void onClick(View v) {
                onOptionsItemSelected(SearchableActivity.this.gridListItem);
            }
        };
        this.gridListItem.getActionView().setOnClickListener(this.listen);
        
        return true;
    }
    
    /**
     * The menu returned must contain R.id.action_gridlist, because onCreateOptionsMenu uses that
     * item without a check.
     */
    protected int getMenuId()
    {
        return R.menu.menu_profile;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()) {
            case R.id.action_gridlist:
                // Fades the icon out through 1, 0.25, 0 before it is swapped.
                ValueAnimator animation = ObjectAnimator.ofFloat(this.gridListItem.getActionView(), "alpha", 1, .25f, 0);
                animation.addListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        // Read when the fade ends, after the visibility swap below, so the icon
                        // matches the mode that is now showing.
                        SearchableActivity.this.gridListItem.setActionView(findViewById(R.id.list_view).getVisibility() == View.VISIBLE ? R.layout.menu_grid_actionview : R.layout.menu_list_actionview);
                        SearchableActivity.this.gridListItem.getActionView().setAlpha(0);
                        SearchableActivity.this.gridListItem.getActionView().setOnClickListener(SearchableActivity.this.listen);
                        ObjectAnimator.ofFloat(SearchableActivity.this.gridListItem.getActionView(), "alpha", 0, 0.25f, 1).start();
                    }
                });
                animation.start();
                
                if (findViewById(R.id.list_view).getVisibility() == View.VISIBLE) {
                    // Positions are scaled by a fixed 3: list row 30 maps to grid position 10, and
                    // grid position 10 maps back to list row 30.
                    this.gridView.setSelection(this.listView.getFirstVisiblePosition() / 3);
                    findViewById(R.id.grid_view).setVisibility(View.VISIBLE);
                    // INVISIBLE, not GONE, so the hidden view keeps its layout.
                    findViewById(R.id.list_view).setVisibility(View.INVISIBLE);
                }
                else {
                    this.listView.setSelection(this.gridView.getFirstVisiblePosition() * 3);
                    findViewById(R.id.list_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.grid_view).setVisibility(View.INVISIBLE);
                }
                
                return true;
            case android.R.id.home:
                this.finish();
                return true;
            default :
                return super.onOptionsItemSelected(item);
        }
    }
    

    protected void initParallaxHeaders()
    {
        // Two separate header instances are inflated, because one view can have only one parent.
        this.gridHeaderView = (HeaderView) this.getLayoutInflater().inflate(R.layout.header_profile, null);
        this.listHeaderView = (HeaderView) this.getLayoutInflater().inflate(R.layout.header_profile, null);
    }
    
    /**
     * Duplicates within the batch and against earlier items are dropped and order is kept: dishes
     * [a, b] plus [b, c, c] gives [a, b, c]. Both adapters are notified even when the batch is
     * empty.
     */
    protected synchronized void addItems(List<String> items)
    {
        if (items.size() != 0 ) {
            for (String item : items) {
                if (!this.setItems.contains(item)) {
                    this.setItems.add(item);
                    this.dishes.add(item);
                }
            }
        }
        
        if (this.gridAdapter != null) {
            this.gridAdapter.notifyDataSetChanged();
        }
        if (this.listAdapter != null) {
            this.listAdapter.notifyDataSetChanged();
        }
    }
    
    protected void resetDatas()
    {
        // Shown and seen items are cleared and both adapters refreshed before reset().
        this.dishes.clear();
        this.setItems.clear();
        if (this.gridAdapter != null) {
            this.gridAdapter.notifyDataSetChanged();
        }
        if (this.listAdapter != null) {
            this.listAdapter.notifyDataSetChanged();
        }
        
        // Base-class reset runs only after both views have been refreshed with the empty list.
        this.reset();
    }
    
    @Override
    public void finish()
    {
        super.finish();
        // Runs after super.finish so the exit animation replaces the default transition.
        overridePendingTransition(R.anim.fade_scale_in, R.anim.slide_out_right);
    }
}
