package com.telsanex.foodreporter.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.telsanex.android.ui.activity.BaseActivity;
import com.telsanex.android.utils.ScreenUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.beans.RealmDish;
import com.telsanex.foodreporter.ui.adapters.DraftAdapter;

import io.realm.Realm;

import java.util.ArrayList;

/**
 * The saved drafts, three per row: a tap reopens one, a long press deletes it.
 */
public class DraftActivity extends BaseActivity {

    private DraftAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(getString(R.string.drafts_title));
        int cellSize = ScreenUtils.getScreenWidth(this) / getResources().getInteger(R.integer.grid_columns);
        adapter = new DraftAdapter(this, new ArrayList<RealmDish>(), cellSize);
        ((ListView) findViewById(R.id.list_view)).setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.updateDish(Realm.getInstance(this).where(RealmDish.class).equalTo("draft", true).findAll());
        adapter.notifyDataSetChanged();
        findViewById(R.id.tv_empty).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_draft;
    }
}
