/*
 * Lists users matched from the device contacts inside FindFriendActivity. Each resume that is not
 * a return refetches. A logged-in user's name and email details from SocialUtils go to
 * DataService.fetchContactFriends, and a logged-out user is sent to LoginActivity instead.
 * onResponse fills the list from DataCache, and a Realm instance is kept from view setup until
 * onDestroyView.
 */
package com.telsanex.foodreporter.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telsanex.android.ui.fragment.LoadableFragment;
import com.telsanex.android.ui.view.parallax.AdvancedListView;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.ui.activity.FindFriendActivity;
import com.telsanex.foodreporter.ui.activity.LoginActivity;
import com.telsanex.foodreporter.ui.adapters.ListUserAdapter;
import com.telsanex.foodreporter.util.SocialUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class ContactFriendFragment extends LoadableFragment<List<String>> {

    private TextView emptyView;
    private ListUserAdapter adapter;
    private List<String> usersIds = new ArrayList<>();
    private AdvancedListView listView;
    private LinearLayout emptyContainer;
    private Realm realm;

    @Override
    protected void afterSetContentView() {
        super.afterSetContentView();

        listView = (AdvancedListView) findViewById(R.id.list_view);
        emptyContainer = (LinearLayout) findViewById(R.id.empty_container);
        // The shared list layout's add-friends button is hidden here, and its empty text is
        // replaced with a no-friends message.
        findViewById(R.id.add_friends_btn).setVisibility(View.GONE);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        emptyView.setText(getString(R.string.no_friends));

        // The adapter takes the host cast to FindFriendActivity, so this fragment must be attached
        // to one.
        adapter = new ListUserAdapter((FindFriendActivity) getActivity(), usersIds, false);
        listView.setAdapter(adapter);
        // Opened with the view and closed in onDestroyView, so the instance lives as long as the
        // fragment's view.
        realm = Realm.getInstance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the base flagged this resume as a return, no fetch is made; back is then cleared so
        // the next resume fetches again.
        if (!back) {
            cleanLoad = true;
            fetchDatas();
        }
        back = false;
    }

    @Override
    protected void fetchDatas() {
        if(DataService.get().isLogged()) {
            startLoad();
            String[] nameEmailDetails = SocialUtils.getNameEmailDetails(getActivity());
            DataService.get().fetchContactFriends(nameEmailDetails, this);
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    @Override
    public String getPageName() {
        return "Facebook Friends";
    }

    @Override
    public void onResponse(List<String> response) {
        // The response argument is unused; the cached contact friends replace the list wholesale,
        // and paging ends when the cache reports no more.
        CacheResult res = DataCache.getContactFriends();
        usersIds.clear();
        usersIds.addAll(res.items);
        adapter.notifyDataSetChanged();
        if (!res.hasMoreItems) {
            setReachedEnd();
        }
        emptyContainer.setVisibility(usersIds.isEmpty() ? View.VISIBLE : View.GONE);
        endLoad();
    }

    @Override
    public void onError(final List<String> response) {
        super.onError(response);
        // The base error handling runs first, then a short toast asks the user to check the
        // connection and retry.
        Toast.makeText(getActivity(), "Erreur, merci de vérifier votre connexion et réessayer", Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_fragment;
    }

    @Override
    public void onDestroyView() {
        // Realm is closed before super so it is released together with the view.
        realm.close();
        super.onDestroyView();
    }
}
