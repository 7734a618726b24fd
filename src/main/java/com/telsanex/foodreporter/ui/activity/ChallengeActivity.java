/*
 * Shows a paged grid of dishes for one challenge, named by the "challengeId" intent extra, under a
 * header built from the matching challenge stored in Realm. fetchDatas asks DataService for a page
 * starting at an offset and passes this activity as the listener; onResponse then rebuilds the
 * list from DataCache and refreshes the header. Filter menu items clear the list and reload from
 * offset zero, and which menu items show depends on the stored challenge. An empty state offers a
 * button that leads to photo choice, or to login when no user is logged in.
 */
package com.telsanex.foodreporter.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.telsanex.android.ui.view.floating.FloatingActionButton;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.datas.beans.RealmChallenge;
import com.telsanex.foodreporter.ui.activity.photo.PhotoChoiceActivity;
import com.telsanex.foodreporter.ui.views.HeaderView;

import io.realm.Realm;

import java.util.List;

public class ChallengeActivity extends SearchableActivity<List<String>> {


    private String challengeId;
    private boolean showWinners = false;

    private MenuItem lastDishesItem;
    private MenuItem popularDishesItem;
    private MenuItem lastWinnersDishesItem;
    private MenuItem popularWinnersDishesItem;
    private MenuItem moreItem;
    /**
     * Null when Realm holds no challenge with this id; handleMenuVisibility and setupHeader both
     * check for that.
     */
    private RealmChallenge realmChallenge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both fields are set before super.onCreate, so anything the superclass setup calls back
        // into already sees them.
        challengeId = getIntent().getStringExtra("challengeId");
        realmChallenge = Realm.getInstance(this).where(RealmChallenge.class).equalTo("id", challengeId).findFirst();
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_scale_out);
        FloatingActionButton emptyButton = (FloatingActionButton) findViewById(R.id.btn_empty);
        emptyButton.setDrawable(getResources().getDrawable(R.drawable.shots));
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out user is sent to login rather than to the photo flow.
                if (!DataService.get().isLogged()) {
                    startActivity(new Intent(ChallengeActivity.this, LoginActivity.class));
                } else {
                    startActivity(new Intent(ChallengeActivity.this, PhotoChoiceActivity.class));
                }
            }
        });
        View emptyView = findViewById(R.id.empty_container);
        // Top padding equal to the header height keeps the empty message from sitting under the
        // challenge header.
        emptyView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.profile_header_height), 0, 0);
        fetchDatas();
    }

    @Override
    protected void initParallaxHeaders() {
        gridHeaderView = (HeaderView) getLayoutInflater().inflate(R.layout.header_challenge, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are kept in fields so handleMenuVisibility can toggle them; findItem returns
        // null for an id absent from the menu, which is why each use is null-checked.
        getMenuInflater().inflate(getMenuId(), menu);
        lastDishesItem = menu.findItem(R.id.action_filter_last);
        popularDishesItem = menu.findItem(R.id.action_filter_popular);
        lastWinnersDishesItem = menu.findItem(R.id.action_filter_winners_last);
        popularWinnersDishesItem = menu.findItem(R.id.action_filter_winners_popular);
        moreItem = menu.findItem(R.id.action_more);
        handleMenuVisibility();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Each filter clears the current dishes and sets cleanLoad so fetchDatas requests from
            // offset 0 instead of appending.
            case R.id.action_filter_winners_popular:
                resetDatas();
                showWinners = true;
                cleanLoad = true;
                fetchDatas();
                break;
            case R.id.action_filter_winners_last:
                resetDatas();
                showWinners = true;
                cleanLoad = true;
                fetchDatas();
                break;
            case R.id.action_filter_popular:
                resetDatas();
                showWinners = false;
                cleanLoad = true;
                fetchDatas();
                break;
            case R.id.action_filter_last:
                resetDatas();
                showWinners = false;
                cleanLoad = true;
                fetchDatas();
                break;
            case R.id.action_more:
                // Only reachable when the item is visible, which handleMenuVisibility allows only
                // for a stored challenge with an http link, so realmChallenge is non-null here.
                Intent intent = new Intent(this, WebviewInfoActivity.class);
                intent.putExtra("url", realmChallenge.getLink());
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_challenge;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_challenge;
    }

    @Override
    protected void fetchDatas() {
        startLoad();
        // A clean load starts at 0; otherwise the offset is the count already shown, e.g. 20
        // dishes loaded requests from 20. cleanLoad is then cleared so later loads append.
        int offset = cleanLoad ? 0 : dishes.size();
        DataService.get().fetchChallengeDishes(challengeId, this, offset);
        cleanLoad = false;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.tag_page_challenge_detail, "");
    }

    private void handleMenuVisibility() {
        if (moreItem != null) {
            // The link must be non-empty and start with "http", which also accepts "https" links.
            // Filter items need a stored challenge, and the winner filters also need isWinners.
            moreItem.setVisible(realmChallenge != null && !TextUtils.isEmpty(realmChallenge.getLink()) && realmChallenge.getLink().startsWith("http"));
        }
        if (popularDishesItem != null) {
            popularDishesItem.setVisible(realmChallenge != null);
        }
        if (lastDishesItem != null) {
            lastDishesItem.setVisible(realmChallenge != null);
        }
        if (popularWinnersDishesItem != null) {
            popularWinnersDishesItem.setVisible(realmChallenge != null && realmChallenge.isWinners());
        }
        if (lastWinnersDishesItem != null) {
            lastWinnersDishesItem.setVisible(realmChallenge != null && realmChallenge.isWinners());
        }
    }

    private void setupHeader() {
        // Runs after each response. Without a stored challenge the header fields are skipped.
        if (realmChallenge != null) {
            gridView.getHelper().setActionBarTitle(realmChallenge.getTitle());
            gridHeaderView.setChallengeTitle("#" + realmChallenge.getTag());
            gridHeaderView.setBackGroundUrl(DataService.resizeChallengesImages(realmChallenge.getImage()));
        }
        endLoad();
    }

    @Override
    public void onResponse(List<String> ids) {
        // The whole cached list for the challenge replaces dishes, so the grid shows every page
        // the cache has gathered so far.
        CacheResult cacheResult = DataCache.getChallengeDishes(challengeId);
        dishes.clear();
        dishes.addAll(cacheResult.items);
        gridAdapter.notifyDataSetChanged();
        // hasMoreItems false marks the end so no further page is requested.
        if (!cacheResult.hasMoreItems) setReachedEnd();
        setupHeader();
        findViewById(R.id.tv_empty).setVisibility(dishes.size() == 0 ? View.VISIBLE : View.GONE);
        endLoad();
    }
}
