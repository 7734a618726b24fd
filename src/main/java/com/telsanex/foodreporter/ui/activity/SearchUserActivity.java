/*
 * Lists users matching a keyword and opens a profile when one is tapped. The first search uses the
 * "keyword" extra. A search icon in the action bar fades out and swaps the title for an editable
 * search bar. Submitting it replaces the query, empties the list and fetches again.
 * actionBarStateSearch records whether the search bar is showing, so the home button and back
 * close the bar before they close the screen. Results are read from DataCache by query after each
 * response and shown through the adapter that shares the users list.
 */
package com.telsanex.foodreporter.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.telsanex.android.ui.activity.LoadableActivity;
import com.telsanex.android.ui.view.parallax.AdvancedListView;
import com.telsanex.android.utils.UiUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.ui.adapters.ListUserAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchUserActivity extends LoadableActivity<List <String>> {

    /**
     * Each string is used as the "userId" extra when its row is tapped; the list is shared with
     * the adapter and changed in place.
     */
    private List<String> users = new ArrayList<String>();
    private String query = "";
    
    protected AdvancedListView listView;
    private ListUserAdapter listAdapter;
    
    private ActionBar actionBar;
    private EditText textView;
    /**
     * True only from the end of the setupSearchBar fade until restoreActionBar runs.
     */
    private boolean actionBarStateSearch;
    /**
     * Inflated once in onCreate and reused each time search mode is entered.
     */
    private View customActionBarView;
    /**
     * Assigned in onCreateOptionsMenu; setupSearchBar and restoreActionBar dereference it, so they
     * depend on the menu being created first.
     */
    private MenuItem searchItem;
    
    
    @Override
    protected String getTitleString()
    {
        return getString(R.string.users, this.query);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Checked for null first, then trimmed as in a typed search.
        if (getIntent() != null && getIntent().hasExtra("keyword")) {
            this.query = getIntent().getStringExtra("keyword").trim();
        }
        super.onCreate(savedInstanceState);
        
        getActionBar().setTitle(this.getTitleString());
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_scale_out);
        
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        
        this.listView = (AdvancedListView) findViewById(R.id.list_view);
        this.listAdapter = new ListUserAdapter(this, this.users, false);
        this.listView.setAdapter(this.listAdapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchUserActivity.this, ProfileActivity.class);
                // The list has no header here, so the clicked position indexes users directly.
                intent.putExtra("userId", SearchUserActivity.this.users.get(position));
                SearchUserActivity.this.startActivity(intent);
            }
        });
        
        actionBar = getActionBar();
        customActionBarView = getLayoutInflater().inflate(R.layout.actionbar_simple, null);
        this.textView = (EditText) customActionBarView.findViewById(R.id.et_search);
        int width = UiUtils.getSize(this).x;
        // The search field is as wide as the screen minus UiUtils.getPixels(52, this).
        this.textView.setWidth(width - (int) UiUtils.getPixels(52, this));
        this.textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the keyboard's search action is handled; returning false leaves other
                // actions to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    SearchUserActivity.this.query = textView.getText().toString().trim();
                    // The old results are cleared at once, so they vanish before the new request
                    // returns.
                    SearchUserActivity.this.users.clear();
                    SearchUserActivity.this.listAdapter.notifyDataSetChanged();
                    
                    UiUtils.hideSoftKeyboard(textView);
                    fetchDatas();
                    
                    return true;
                }
                return false;
            }
        });
        
        customActionBarView.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v)
            {
                // Clears only the typed text; the listed results and the current query stay as
                // they are.
                textView.setText("");
            }
        });
        
        shouldLoadDatas();
    }
    
    @Override
    protected String getPageName()
    {
        return this.getString(R.string.tag_page_search_users);
    }
    
    @Override
    public int getLayoutId()
    {
        return R.layout.follow_activity;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // In search mode the home button closes the search bar instead of leaving the
                // screen.
                if (actionBarStateSearch) {
                    restoreActionBar();
                }
                else {
                    this.finish();
                }
                break;
            case R.id.action_search:
                setupSearchBar();
                break;
        }
        // Every item is reported handled, including ids not matched above; super is not consulted.
        return true;
    }
    
    private void setupSearchBar()
    {
        AnimatorSet animatorSet = new AnimatorSet();
        // Fades out the search icon and the title together, as the two animators are played with
        // each other.
        ObjectAnimator fadeout = ObjectAnimator.ofFloat(searchItem.getActionView(), "alpha", 1, .25f, 0);
        ObjectAnimator fadeoutTitle = ObjectAnimator.ofFloat(getActionBarTitleView(), "alpha", 1, .25f, 0);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // The action bar is switched to the custom search view only after the fade
                // completes.
                searchItem.getActionView().setVisibility(View.INVISIBLE);
                searchItem.setVisible(false);
                actionBarStateSearch = true;
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(customActionBarView);
                textView.requestFocus();
                
                // Focus is requested before the keyboard is shown so the keyboard targets the
                // search field.
                UiUtils.showSoftKeyboard(textView);
            }
        });
        animatorSet.play(fadeout).with(fadeoutTitle);
        animatorSet.start();
    }
    
    private TextView getActionBarTitleView() {
        // Looks up the platform action bar title by its system resource id, since that view is not
        // part of this layout.
        return (TextView) findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
    }
    
    private void restoreActionBar()
    {
        // The title is re-enabled before fading in; the earlier fade left its alpha at 0, so the 0
        // to 1 animation reveals it.
        actionBarStateSearch = false;
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator fadeout = ObjectAnimator.ofFloat(searchItem.getActionView(), "alpha", 0, .25f, 1);
        ObjectAnimator fadeoutTitle = ObjectAnimator.ofFloat(getActionBarTitleView(), "alpha", 0, .25f, 1);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible when the fade starts, so the whole fade-in can be seen.
                searchItem.setVisible(true);
                searchItem.getActionView().setVisibility(View.VISIBLE);
            }
        });
        animatorSet.play(fadeout).with(fadeoutTitle);
        animatorSet.start();
    }
    
    @Override
    public void onBackPressed()
    {
        // Back behaves like the home button: it closes search mode first.
        if (actionBarStateSearch) {
            restoreActionBar();
        }
        else {
            super.onBackPressed();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_users, menu);
        searchItem = menu.findItem(R.id.action_search);
        
        searchItem.setActionView(R.layout.menu_search_actionview);
        searchItem.getActionView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicks on the custom action view are routed to the normal menu handling.
                onOptionsItemSelected(searchItem);
            }
        });

        return true;
    }

    @Override
    protected void fetchDatas()
    {
        startLoad();
        // The user search takes only the query, with no paging offset.
        DataService.get().searchUsers(this.query, this);
    }
    
    @Override
    public void onResponse(List<String> response)
    {
        // Results come from DataCache for the current query; the response argument is not read.
        CacheResult cacheResult = DataCache.getApiV2SearchUser(this.query);
        
        this.users.clear();
        this.users.addAll(cacheResult.items);
        
        this.listAdapter.notifyDataSetChanged();
        
        if (!cacheResult.hasMoreItems) {
            setReachedEnd();
        }
        
        // no datas => show error message
        findViewById(R.id.tv_empty).setVisibility(this.users.size() == 0 ? View.VISIBLE : View.GONE);
        
        endLoad();
    }
    

    @Override
    public void onError(List <String> response)
    {
        super.onError(response);
        
        // The empty message appears only when no users are listed.
        if (this.users.size() == 0) {
            findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
        }
    }
}
