package com.telsanex.foodreporter.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.telsanex.android.ui.activity.LoadableActivity;
import com.telsanex.android.ui.view.parallax.AdvancedListView;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.ui.adapters.ListUserAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The followers of the "userId" user, or the users he follows with the "following" extra.
 */
public class FollowActivity extends LoadableActivity<List<String>> {

    private final List<String> users = new ArrayList<String>();
    private ListUserAdapter adapter;
    private String userId;
    private boolean following;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        userId = getIntent().getStringExtra("userId");
        following = getIntent().getBooleanExtra("following", false);
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(getTitleString());
        adapter = new ListUserAdapter(this, users);
        ((AdvancedListView) findViewById(R.id.list_view)).setAdapter(adapter);
        shouldLoadDatas();
    }

    @Override
    protected String getTitleString() {
        return getString(following ? R.string.following_title : R.string.followers_title);
    }

    @Override
    protected void fetchDatas() {
        startLoad();
        DataService.get().fetchFollow(userId, following, this);
    }

    @Override
    public void onResponse(List<String> response) {
        users.clear();
        users.addAll(response);
        adapter.notifyDataSetChanged();
        setReachedEnd();
        findViewById(R.id.tv_empty).setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
        endLoad();
    }

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.follow_activity;
    }
}
