/*
 * Lists users suggested as friends for the logged-in user, with the add-friends button hidden and
 * a custom empty text. Each resume that is not flagged as a return sets a clean load and fetches
 * again; fetching needs a logged-in user and otherwise opens the login screen. Responses rebuild
 * the shared user id list from DataCache and toggle the empty container, while errors show a short
 * toast.
 */
package com.telsanex.foodreporter.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telsanex.android.ui.fragment.LoadableFragment;
import com.telsanex.android.ui.view.TypeFaceButton;
import com.telsanex.android.ui.view.parallax.AdvancedListView;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.ui.activity.FindFriendActivity;
import com.telsanex.foodreporter.ui.activity.LoginActivity;
import com.telsanex.foodreporter.ui.adapters.ListUserAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List of suggested friends
 */
public class SuggestFriendFragment extends LoadableFragment<List<String>> {

    /**
     * User ids shared with ListUserAdapter; refilled in place so the adapter sees changes.
     */
    private List<String> usersIds = new ArrayList<String>();

    private ListUserAdapter adapter;

    private AdvancedListView listView;

    private LinearLayout emptyContainer;

    private TextView emptyView;

    @Override
    protected void afterSetContentView() {
        super.afterSetContentView();

        listView = (AdvancedListView) findViewById(R.id.list_view);
        // The whole empty container, not only the text, is toggled in onResponse.
        emptyContainer = (LinearLayout) findViewById(R.id.empty_container);

        TypeFaceButton addFriendsBtn = (TypeFaceButton) findViewById(R.id.add_friends_btn);
        addFriendsBtn.setVisibility(View.GONE);

        emptyView = (TextView) findViewById(R.id.tv_empty);
        emptyView.setText(getString(R.string.no_suggestion));

        // The cast requires the host activity to be a FindFriendActivity.
        adapter = new ListUserAdapter((FindFriendActivity) getActivity(), usersIds, false);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The inherited back flag skips the reload once and is then reset, so the next resume
        // reloads again.
        if (!back) {
            // Retrieve suggested friends ids
            cleanLoad = true;
            fetchDatas();
        }
        back = false;
    }

    @Override
    protected void fetchDatas() {
        // When not logged in, no load is started and the user is sent to LoginActivity instead.
        if (DataService.get().isLogged()) {
            startLoad();
            // No start index is passed, so every fetch asks for the full suggestion list.
            DataService.get().fetchSuggestFriends(this);
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    @Override
    public String getPageName() {
        return "Suggested Users";
    }

    @Override
    public void onResponse(List<String> response) {
        // The list is rebuilt from the cached suggestions, not from the response argument.
        CacheResult cacheResult = DataCache.getSuggestedFriends();
        usersIds.clear();
        usersIds.addAll(cacheResult.items);
        adapter.notifyDataSetChanged();
        if(!cacheResult.hasMoreItems){
            setReachedEnd();
        }

        emptyContainer.setVisibility(usersIds.isEmpty() ? View.VISIBLE : View.GONE);
        endLoad();

    }

    @Override
    public void onError(List<String> response) {
        super.onError(response);
        // Logs the ids currently shown, which may be the previous result or empty.
        logDebug("Error while retrieving suggested friendsId : " + usersIds);
        // Tells the user to check the connection and try again.
        Toast.makeText(getActivity(), "Erreur, merci de vérifier votre connexion et réessayer",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_fragment;
    }
}
