/*
 * Lets the user choose the place for a dish post from places found near the last known location,
 * optionally filtered by a search query. fetchDatas sends the query and coordinates to
 * DataService, which answers in onResponse with place ids; each id is then looked up in the local
 * Realm and added to the shared list behind the adapter. Tapping a place, or adding a new one
 * through PostAddPlaceActivity, returns its JSON in the "place" extra with result code 121. The
 * action bar swaps its title for a search field through fade animations. The Realm instance opened
 * in onCreate is closed in onDestroy.
 */
package com.telsanex.foodreporter.ui.activity.photo;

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
import android.widget.ListView;
import android.widget.TextView;

import com.telsanex.android.ui.activity.LoadableActivity;
import com.telsanex.android.utils.UiUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.RealmPlace;
import com.telsanex.foodreporter.ui.adapters.ListPlaceSimpleAdapter;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostChoosePlaceActivity extends LoadableActivity<List<String>>
{
    // for search
    private View customActionBarView;
    private EditText textView;
    /**
     * True while the search field replaces the title; Back and Home then restore the action bar
     * instead of leaving.
     */
    private boolean actionBarStateSearch;
    private MenuItem searchItem;
    /**
     * Starts empty, so the first fetch from onCreate sends an empty query.
     */
    private String query = "";

    /**
     * Stay 0.0 when DataService has no current location.
     */
    private double latitude;
    private double longitude;

    /**
     * Backing list shared with listAdapter; every change to it is followed by
     * notifyDataSetChanged.
     */
    private RealmList<RealmPlace> restos = new RealmList<RealmPlace>();
    private ListPlaceSimpleAdapter listAdapter;
    protected ListView listView;

    private View footerView;
    private ActionBar actionBar;
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // Kept open for the activity's whole life, because onResponse queries it; closed in
        // onDestroy.
        realm = Realm.getInstance(this);

        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_scale_out);

        if (DataService.curLocation != null)
        {
            this.latitude = DataService.curLocation.getLatitude();
            this.longitude = DataService.curLocation.getLongitude();
        }

        listView = (ListView) findViewById(R.id.list_view);
        listAdapter = new ListPlaceSimpleAdapter(this, restos);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {

                // user clicked on the footerview in the listview
                if (view == footerView)
                {
                    // Request code 122, answered by PostAddPlaceActivity with result 123 and
                    // handled in onActivityResult.
                    startActivityForResult(new Intent(PostChoosePlaceActivity.this, PostAddPlaceActivity.class), 122);
                }
                else {
                    // With a footer added, ListView wraps the adapter, so the parent's adapter is
                    // used; its getItem takes the same position.
                    RealmPlace resto = ((RealmPlace) parent.getAdapter().getItem(position));
                    JSONObject place = new JSONObject();
                    try {
                        place.put("place_id", resto.getId());
                        place.put("place_title", resto.getName());
                        place.put("place_phone", resto.getPhone());
                        place.put("place_address", resto.getAddress());
                        place.put("place_city", resto.getCity());
                        place.put("place_state", resto.getCountry());
                        place.put("place_source", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent i = new Intent();
                    i.putExtra("place", place.toString());
                    // Only places picked from the list send "placeId"; a newly added place returns
                    // "place" alone.
                    i.putExtra("placeId", resto.getId());
                    setResult(121, i);
                    finish();
                }
            }
        });

        actionBar = getActionBar();

        customActionBarView = getLayoutInflater().inflate(R.layout.actionbar_simple, null);
        textView = ((EditText) customActionBarView.findViewById(R.id.et_search));
        textView.setHint(R.string.search_place_hint);


        // The search field is sized to the screen width less 52 dp, in pixels.
        int screenWidth = UiUtils.getSize(this).x;
        textView.setWidth(screenWidth - (int) UiUtils.getPixels(52, this));
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    // A new search clears old rows and refreshes the list before fetching, so
                    // stale results are not shown while loading.
                    query = PostChoosePlaceActivity.this.textView.getText().toString().trim();
                    restos.clear();
                    PostChoosePlaceActivity.this.listAdapter.notifyDataSetChanged();
                    UiUtils.hideSoftKeyboard(PostChoosePlaceActivity.this.textView);
                    fetchDatas();
                    handled = true;
                }
                return handled;
            }
        });

        customActionBarView.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only clears the text; the results stay until the next search.
                PostChoosePlaceActivity.this.textView.setText("");
            }
        });

        footerView = getLayoutInflater().inflate(R.layout.resto_simple_add, null);
        listView.addFooterView(footerView);

        // First load, with the empty query and the coordinates read above.
        fetchDatas();
    }

    @Override
    protected String getPageName() {
        return getString(R.string.tag_page_add_dish_findplace);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A place added by hand is passed on as this activity's own result 121, so the caller gets
        // a single result code. Every other result goes to the superclass.
        if (requestCode == 122 && resultCode == 123)
        {
            Intent returnIntent = new Intent();
            Bundle bundle = data.getExtras();
            returnIntent.putExtra("place", bundle.getString("place"));
            setResult(121, returnIntent);
            finish();
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if(actionBarStateSearch) {
                    restoreActionBar();
                } else {
                    finish();
                }
                break;
            case R.id.action_search:
                setupSearchBar();
                break;
        }
        // Returns true for every item, handled or not.
        return true;
    }

    private void setupSearchBar() {
        AnimatorSet animatorSet = new AnimatorSet();
        // Both views fade to transparent; only when the fade ends is the custom search view put in
        // the action bar.
        ObjectAnimator searchItemAnimation = ObjectAnimator.ofFloat(searchItem.getActionView(), "alpha", 1f, 0.25f, 0f);
        ObjectAnimator actionBarTitleAnimation = ObjectAnimator.ofFloat(getActionBarTitleView(), "alpha", 1f, 0.25f, 0f);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                searchItem.getActionView().setVisibility(View.INVISIBLE);
                searchItem.setVisible(false);
                actionBarStateSearch = true;
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(customActionBarView);

                // Runs after the custom view is attached, so focus and the keyboard reach the new
                // field.
                textView.requestFocus();
                UiUtils.showSoftKeyboard(textView);
            }
        });
        animatorSet.play(searchItemAnimation).with(actionBarTitleAnimation);
        animatorSet.start();
    }

    private TextView getActionBarTitleView() {
        // Finds the platform's action bar title view by its resource name at runtime.
        return (TextView) findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
    }

    private void restoreActionBar() {
        // The state flag and title change at once; only the search icon and title fade back in.
        actionBarStateSearch = false;
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator searchItemAnimation = ObjectAnimator.ofFloat(searchItem.getActionView(), "alpha", 0f, 0.25f, 1f);
        ObjectAnimator actionBarTitleAnimation = ObjectAnimator.ofFloat(getActionBarTitleView(), "alpha", 0f, 0.25f, 1f);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Items are made visible at the start so the fade-in is seen.
                searchItem.setVisible(true);
                searchItem.getActionView().setVisibility(View.VISIBLE);
            }
        });
        animatorSet.play(searchItemAnimation).with(actionBarTitleAnimation);
        animatorSet.start();
    }

    @Override
    public void onBackPressed() {
        if(actionBarStateSearch) {
            restoreActionBar();
        } else {
            super.onBackPressed();
        }
    }

    /*
     * Inflates the menu; clicking the search action view opens the search bar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_users, menu);
        // setupSearchBar and restoreActionBar use this field, so they depend on the menu having
        // been created.
        searchItem = menu.findItem(R.id.action_search);
        searchItem.setActionView(R.layout.menu_search_actionview);

        searchItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the custom action view takes the same path as selecting the menu item.
                onOptionsItemSelected(searchItem);
            }
        });
        return true;
    }

    @Override
    protected void fetchDatas()
    {
        // Marks loading, then asks DataService for places with this activity as the listener; the
        // answer arrives in onResponse.
        startLoad();
        DataService.get().advancedPlaceSearch(query, String.valueOf(latitude), String.valueOf(longitude), this,0);
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_choose_place;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_scale_in,R.anim.slide_out_right);
    }

    @Override
    public void onResponse(List<String> result)
    {
        // One answer is the whole result set; no further pages are loaded.
        setReachedEnd();
        for (String id : result)
        {
            // Each returned id is resolved to the RealmPlace with that id in the local Realm,
            // keeping the server's order.
            this.restos.add(realm.where(RealmPlace.class).equalTo("id", id).findFirst());
        }
        endLoad();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Closes the Realm before the superclass tears down the activity.
        realm.close();
        super.onDestroy();
    }
}
