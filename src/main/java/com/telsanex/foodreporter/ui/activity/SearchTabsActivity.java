/*
 * Shows dish search results as tabs, one SearchTabFragment per entry of the dish_types resource.
 * The query comes from the intent's data URI when there is one, else from the "query" extra. It is
 * passed to each tab together with the tab index and a matching place-type parameter. A menu item
 * toggles between grid and list: its icon fades out and back in, and every tab fragment found is
 * told to switchView.
 */
package com.telsanex.foodreporter.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.ui.fragment.SearchTabFragment;

public class SearchTabsActivity extends TabsActivity {

    /**
     * Read in onCreate and copied into every tab fragment's arguments.
     */
    private String query;
    
    private MenuItem gridListItem;
    /**
     * Kept so the same click handler can be attached again each time the action view is replaced.
     */
    private View.OnClickListener listen;
    
    @Override
    protected void onCreate(Bundle bundle)
    {
        Uri data = getIntent().getData();
        if (data != null) {
            String url = data.toString();
            // The query is the #tag of a hashtag link, else the text after the last slash.
            int hash = url.indexOf("#");
            // The hash sign is kept: "a/b#pasta" gives "#pasta", while "a/b/pasta" gives "pasta".
            // A URL with neither character gives the whole string, since lastIndexOf returns -1
            // and -1 + 1 is 0.
            this.query = url.substring(hash >= 0 ? hash : url.lastIndexOf("/") + 1);
        }
        else {
            // Null when the extra is absent.
            this.query = getIntent().getStringExtra("query");
        }
        super.onCreate(bundle);
        
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(this.getTitleString());
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_scale_out);
    }

    @Override
    protected String getPageName()
    {
        return this.getString(R.string.tag_page_search_results);
    }

    @Override
    protected String getTitleString()
    {
        return getString(R.string.dishes, this.query);
    }
    
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.fade_scale_in, R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_gridlist, menu);
        this.gridListItem = menu.findItem(R.id.action_gridlist);
        // The item starts with the list-style action view.
        this.gridListItem.setActionView(R.layout.menu_list_actionview);
        this.listen = new View.OnClickListener() {
            public void onClick(View v) {
                // A menu item with a custom action view gets clicks on that view rather than
                // through onOptionsItemSelected, so the click is routed there by hand.
                onOptionsItemSelected(SearchTabsActivity.this.gridListItem);
            }
        };
        this.gridListItem.getActionView().setOnClickListener(this.listen);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.action_gridlist:
                // Fades the current icon out through 1, 0.25, 0 before it is swapped.
                ValueAnimator animation = ObjectAnimator.ofFloat(this.gridListItem.getActionView(), "alpha", 1, .25f, 0);
                animation.addListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        // Runs when the fade ends, after the switchView loop below has already
                        // run, so the icon is chosen from the list_view visibility those calls
                        // left.
                        SearchTabsActivity.this.gridListItem.setActionView(findViewById(R.id.list_view).getVisibility() == View.VISIBLE ? R.layout.menu_grid_actionview : R.layout.menu_list_actionview);
                        SearchTabsActivity.this.gridListItem.getActionView().setAlpha(0);
                        // The new action view is a fresh view, so the click handler must be
                        // attached again.
                        SearchTabsActivity.this.gridListItem.getActionView().setOnClickListener(SearchTabsActivity.this.listen);
                        ObjectAnimator.ofFloat(SearchTabsActivity.this.gridListItem.getActionView(), "alpha", 0, 0.25f, 1).start();
                    }
                });
                animation.start();
                // Each index from 0 to the pager's child count inclusive is passed to getChildAt,
                // and only results that are SearchTabFragment are switched.
                for (int i = 0; i <= getPager().getChildCount(); i++) {
                    Fragment f = getChildAt(i);
                    if (f instanceof SearchTabFragment) {
                        ((SearchTabFragment) f).switchView();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    protected FragmentPagerAdapter initAdapter()
    {
        // The adapter is built over the R.array.dish_types resource; getItem creates each tab's
        // fragment.
        return new TabsPagerAdapter(getFragmentManager(), R.array.dish_types) {

            @Override
            public Fragment getItem(int position)
            {
                SearchTabFragment fragment = new SearchTabFragment();
                Bundle args = new Bundle();
                args.putString("query", SearchTabsActivity.this.query);
                // The scope is the tab index as text, so the third tab gets "2".
                args.putString("scope", String.valueOf(position));
                // Indexed by the same position, so dish_types_params needs at least as many
                // entries as there are tabs; a shorter array throws
                // ArrayIndexOutOfBoundsException.
                args.putString("placeType", SearchTabsActivity.this.getResources().getStringArray(R.array.dish_types_params)[position]);
                
                fragment.setArguments(args);
                
                return fragment;
            }
        };
    }
}
