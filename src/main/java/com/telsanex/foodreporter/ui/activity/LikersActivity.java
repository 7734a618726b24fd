package com.telsanex.foodreporter.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telsanex.android.ui.activity.LoadableActivity;
import com.telsanex.android.ui.view.parallax.AdvancedListView;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.requests.CustomJsonArrayRequest;
import com.telsanex.foodreporter.ui.adapters.ListLikerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The users who liked the "dishId" dish.
 */
public class LikersActivity extends LoadableActivity<List<String>> {

    private final List<String> likers = new ArrayList<String>();
    private ListLikerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(getString(R.string.likers_title));
        adapter = new ListLikerAdapter(this, likers);
        ((AdvancedListView) findViewById(R.id.list_view)).setAdapter(adapter);
        shouldLoadDatas();
    }

    @Override
    protected void fetchDatas() {
        startLoad();
        addRequest(new CustomJsonArrayRequest(getString(R.string.apiv2_url) + "/dishes/" + getIntent().getStringExtra("dishId") + "/likers",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<String> users = new ArrayList<String>();
                        for (int i = 0; i < response.length(); i++) {
                            users.add(response.optJSONObject(i).toString());
                        }
                        LikersActivity.this.onResponse(users);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(null);
                    }
                }));
    }

    @Override
    public void onResponse(List<String> response) {
        likers.clear();
        likers.addAll(response);
        adapter.notifyDataSetChanged();
        setReachedEnd();
        findViewById(R.id.tv_empty).setVisibility(likers.isEmpty() ? View.VISIBLE : View.GONE);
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
