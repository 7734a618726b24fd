/*
 * Lists the user's Facebook friends inside FindFriendActivity, with a Facebook login button for
 * accounts that lack an access token. onCreateView sets up the LoginButton and its callback on the
 * activity's callbackManager, and afterSetContentView prepares the list and the connect panel.
 * fetchDatas picks one of three paths from the app login and the Facebook token: load friends,
 * show the connect panel, or open LoginActivity. fbConnect sends a Facebook id to DataService and
 * refetches on success, and onResponse rebuilds the list from DataCache.
 */
package com.telsanex.foodreporter.ui.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.telsanex.android.ui.fragment.LoadableFragment;
import com.telsanex.android.ui.view.TypeFaceButton;
import com.telsanex.android.ui.view.parallax.AdvancedListView;
import com.telsanex.android.utils.StatUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.ui.activity.FindFriendActivity;
import com.telsanex.foodreporter.ui.activity.LoginActivity;
import com.telsanex.foodreporter.ui.adapters.ListUserAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookFriendFragment extends LoadableFragment<List<String>> {

    private TextView emptyView;
    private ListUserAdapter adapter;
    private List<String> usersIds = new ArrayList<>();
    private AdvancedListView listView;
    private LinearLayout emptyContainer;
    private LoginButton btn;
    private TypeFaceButton addFriendBtn;
    private LinearLayout fbContainer;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The LoginButton is looked up only after super.onCreateView has produced the view.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        btn = (LoginButton) findViewById(R.id.btn_fb_connect);
        Typeface tf = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), String.format("fonts/%s", "Raleway-Light.ttf"));
        btn.setTypeface(tf);

        // Requests email, public profile and friend-list access at login.
        btn.setReadPermissions(Arrays.asList("email", "public_profile", "user_friends"));
        // Login results arrive through the host's callbackManager, so the host must be a
        // FindFriendActivity.
        btn.registerCallback(((FindFriendActivity) getActivity()).callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                // Setting back keeps the onResume that follows the login screen from fetching a
                // second time, since this handler already fetches, restores the button and hides
                // the connect panel.
                back = true;
                fetchDatas();
                findViewById(R.id.progress_fb_connect).setVisibility(View.INVISIBLE);
                findViewById(R.id.btn_fb_connect).setVisibility(View.VISIBLE);
                fbContainer.setVisibility(View.GONE);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
            }
        });
        return v;
    }

    @Override
    protected void afterSetContentView() {
        super.afterSetContentView();

        listView = (AdvancedListView) findViewById(R.id.list_view);
        emptyContainer = (LinearLayout) findViewById(R.id.empty_container);

        addFriendBtn = (TypeFaceButton) findViewById(R.id.add_friends_btn);
        // The shared layout's add-friends button is hidden here, and its empty text is replaced
        // with a no-Facebook-friends message.
        addFriendBtn.setVisibility(View.GONE);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        emptyView.setText(getString(R.string.no_fb_friends));

        adapter = new ListUserAdapter((FindFriendActivity) getActivity(), usersIds, false);
        listView.setAdapter(adapter);

        // The connect panel is used later by the login callback and by fetchDatas.
        fbContainer = (LinearLayout) findViewById(R.id.fb_container);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!back) {
            // Skipped when back is set, either by the base or by a successful login; back is
            // cleared afterwards.
            cleanLoad = true;
            fetchDatas();
        }
        back = false;
    }

    @Override
    protected void fetchDatas() {
        if (DataService.get().isLogged() && AccessToken.getCurrentAccessToken() != null) {
            startLoad();
            DataService.get().fetchFacebookFriends(this);
        } else if (DataService.get().isLogged() && AccessToken.getCurrentAccessToken() == null) {
            fbContainer.setVisibility(View.VISIBLE);
            endLoad();
        } else {
            // Without an app login the user is sent to LoginActivity.
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    /**
     * Swaps the connect button for a progress view, records a statistics event and links the given
     * Facebook id through DataService.
     */
    public void fbConnect(final String id) {
        findViewById(R.id.btn_fb_connect).setVisibility(View.INVISIBLE);
        findViewById(R.id.progress_fb_connect).setVisibility(View.VISIBLE);
        StatUtils.tagEvent(R.string.category_user, R.string.action_fbconnect, "");
        DataService.get().makeFBConnectRequest(id, new DataService.Callback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // On success the host activity's result is set to 102 before friends are fetched
                // again.
                getActivity().setResult(102);
                fetchDatas();
            }

            @Override
            public void onError(final JSONObject response) {
            }
        });
    }

    @Override
    public String getPageName() {
        return "Facebook Friends";
    }

    @Override
    public void onResponse(List<String> response) {
        // The response argument is unused; the cached Facebook friends replace the list, and
        // paging ends when the cache reports no more.
        CacheResult res = DataCache.getFacebookFriends();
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
}
