/*
 * Profile screen for one user, showing that user's dishes in a grid and a list under two header
 * views with counts, bio, avatar and a background picture. The user comes from the userId extra
 * or, without it, is the logged-in user; cached dishes are shown first, then fetchDatas asks
 * DataService for more, and onResponse re-reads the cache rather than using the delivered value.
 * Profile data arrives through listenerProfile and through bus events in onUserUpdate, and both
 * end in setupUser. The menu offers logout and edit on one's own profile, or follow and unfollow
 * on someone else's.
 */
package com.telsanex.foodreporter.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telsanex.android.ui.TypefaceSpan;
import com.telsanex.android.ui.view.floating.FloatingActionButton;
import com.telsanex.android.utils.StringUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.UserUtils;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.datas.beans.RealmDish;
import com.telsanex.foodreporter.datas.beans.RealmUser;
import com.telsanex.foodreporter.ui.activity.photo.PhotoChoiceActivity;
import com.telsanex.foodreporter.ui.views.HeaderView;
import com.squareup.otto.Subscribe;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends SearchableActivity<List<String>> {

    /**
     * Set once in onCreate and compared with the logged-in id throughout to choose own-profile or
     * other-profile behaviour.
     */
    private String userId;

    /**
     * Kept from onCreateOptionsMenu so setupUser can switch them later; null until the menu has
     * been built.
     */
    private MenuItem followItem;
    private MenuItem unfollowItem;

    /**
     * Becomes true once a best dish has supplied the header background, so the background is set
     * at most once.
     */
    private boolean hasSetupBackground;
    /**
     * Both come from the launch extras and choose the entry animation in onCreate and the exit
     * animation in finish.
     */
    private boolean fromBottom;
    private boolean withFade;

    /**
     * Ignores the delivered object and re-reads the stored user by userId, so it can be called
     * with null, as the follow callback does.
     */
    private DataService.Callback<RealmUser> listenerProfile = new DataService.Callback<RealmUser>() {
        @Override
        public synchronized void onResponse(RealmUser response) {
            RealmUser realUser = DataService.get().getUser(userId);
            setupUser(realUser);
        }

        @Override
        public void onError(RealmUser error) {
            showCommonError();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fromBottom = getIntent().getBooleanExtra("launchFromBottom", false);
        withFade = getIntent().getBooleanExtra("launchWithFade", false);
        if (getIntent().hasExtra("userId")) {
            userId = getIntent().getStringExtra("userId").trim();
        }
        else {
            // Without the extra the profile shown is the logged-in user's own.
            userId = DataService.get().getUserId();
        }
        // Filled from the cache before super.onCreate runs, so the lists start with the dishes
        // already stored for this user.
        dishes = new ArrayList<>(DataCache.getUserDishes(userId).items);

        super.onCreate(savedInstanceState);

        // fromBottom takes precedence over withFade; with neither set the screen slides in from
        // the right.
        if (fromBottom) {
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_scale_out);
        }
        else if (withFade) {
            overridePendingTransition(R.anim.fade_scale_in, R.anim.fade_scale_out);
        }
        else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.fade_scale_out);
        }


        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.btn_empty);
        fab.setDrawable(getResources().getDrawable(R.drawable.shots));
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leads to photo choice only for a logged-in user; otherwise login opens instead.
                if (!DataService.get().isLogged()) {
                    startActivity(new Intent(ProfileActivity.this, LoginActivity.class));
                }
                else {
                    startActivity(new Intent(ProfileActivity.this, PhotoChoiceActivity.class));
                }
            }
        });
        // Pushes the empty-state content down by the profile header height so the header does not
        // cover it.
        findViewById(R.id.empty_container).setPadding(0, getResources().getDimensionPixelSize(R.dimen.profile_header_height), 0, 0);
        // Paired with unregister in onDestroy; while registered, onUserUpdate receives posted user
        // ids.
        DataService.get().getBus().register(this);
        DataService.get().fetchUserProfile(userId, listenerProfile);
    }

    @Override
    protected String getPageName() {
        return getString(R.string.tag_page_profile);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_profile;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        MenuItem logoutItem = menu.findItem(R.id.action_logout);
        MenuItem modifyItem = menu.findItem(R.id.action_modify);
        followItem = menu.findItem(R.id.action_follow);
        unfollowItem = menu.findItem(R.id.action_unfollow);
        // Own profile shows logout and edit only. For another user the friend flag is read from
        // the local Realm copy; if none is stored both follow and unfollow show until setupUser
        // narrows them.
        if (userId.equals(DataService.get().getUserId())) {
            logoutItem.setVisible(true);
            modifyItem.setVisible(true);
            followItem.setVisible(false);
            unfollowItem.setVisible(false);
        }
        else {
            modifyItem.setVisible(false);
            logoutItem.setVisible(false);
            Realm realm = Realm.getInstance(this);
            RealmUser realUser = realm.where(RealmUser.class).equalTo("id", userId).findFirst();
            followItem.setVisible(realUser == null ? true : !realUser.isFriend());
            unfollowItem.setVisible(realUser == null ? true : realUser.isFriend());
            // The Realm instance is closed once the friend flag has been read.
            realm.close();
        }

        return true;
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_profile;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {

            case R.id.action_follow:
            case R.id.action_unfollow:
                // One branch serves both items: true for follow, false for unfollow.
                boolean isAddFollow = item.getItemId() == R.id.action_follow;
                DataService.get().makeFollowRequest(userId, isAddFollow, 0, new DataService.Callback<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        // Rebuilds header and menu from the stored user after the change.
                        listenerProfile.onResponse(null);
                    }

                    @Override
                    public void onError(Boolean error) {
                        showCommonError();
                    }
                });
                break;
            case R.id.action_modify:
                Intent intent = new Intent(this, ProfileEditionActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
                break;
            case R.id.action_logout:
                // Logs out, then finishes with result code 104 for the caller.
                DataService.get().logout(true);
                setResult(104);
                finish();
                break;
            case R.id.action_about:
                goAbout(null);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void finish() {
        super.finish();
        // The exit mirrors the entry choice: bottom and fade launches both leave toward the
        // bottom, the rest to the right.
        if (fromBottom || withFade) {
            overridePendingTransition(R.anim.fade_scale_in, R.anim.slide_out_bottom);
        }
        else {
            overridePendingTransition(R.anim.fade_scale_in, R.anim.slide_out_right);
        }
    }

    private void setupUser(RealmUser user) {
        gridView.getHelper().setActionBarTitle(UserUtils.getDisplayName(user));
        listView.getHelper().setActionBarTitle(UserUtils.getDisplayName(user));
        // The null checks cover a profile arriving before the menu exists; onCreateOptionsMenu
        // then sets visibility itself.
        if (!userId.equals(DataService.get().getUserId()) && followItem != null && unfollowItem != null) {
            followItem.setVisible(!user.isFriend());
            unfollowItem.setVisible(user.isFriend());
        }
        HeaderView[] headers = new HeaderView[]{gridHeaderView, listHeaderView};
        for (HeaderView header : headers) {
            // Favorites count adds dishes and places, e.g. 3 favorite dishes and 2 favorite places
            // give 5.
            header.setBtnFavorites(getButtonTypeface(R.string.btn_favorites, user.getCountFavoriteDishes() + user.getCountFavoritePlaces()));
            header.setBtnFollowers(getButtonTypeface(R.string.btn_followers, user.getCountFollowers()));
            header.setBtnFollowing(getButtonTypeface(R.string.btn_following, user.getCountFollowing()));
            // The bottom button shows only for a logged-in viewer on another user's profile who is
            // not yet a friend.
            header.findViewById(R.id.btn_bottom).setVisibility(!DataService.get().isLogged() || user.isFriend() || userId.equals(DataService.get().getUserId()) ? View.GONE : View.VISIBLE);
            header.setTitle(UserUtils.getDisplayName(user).toUpperCase());
            StringUtils.linkify((TextView)header.findViewById(R.id.tv_bio), user.getBio());
            header.setAvatarUrl(DataService.resizeProfileImages(user.getImage()));
        }
        // Also tried after each dish load in onResponse, whichever finds a best dish first.
        setupBackground();
    }

    private void setupBackground() {
        if (!hasSetupBackground) {
            HeaderView[] headers = new HeaderView[]{gridHeaderView, listHeaderView};
            for (HeaderView header : headers) {
                // Looked up once per header; while no best dish exists the flag stays false and a
                // later call tries again.
                RealmDish bestDish = DataService.get().getUserBestDish(userId);
                if (bestDish != null) {
                    header.setBackGroundUrl(bestDish.getImageHD());
                    hasSetupBackground = true;
                }
            }
        }
    }

    @Override
    public synchronized void onResponse(List<String> response) {
        // The argument is ignored: dishes are always rebuilt from the cache, which lets
        // onUserUpdate call this with null.
        CacheResult result = DataCache.getUserDishes(userId);
        dishes.clear();
        dishes.addAll(result.items);
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        // An empty list shows the empty state; any dish hides it.
        if (dishes.size() == 0) {
            handleViewsVisibility();
        }
        else {
            findViewById(R.id.empty_container).setVisibility(View.GONE);
        }
        // Stops further loading once the cache reports no more items.
        if (!result.hasMoreItems) {
            setReachedEnd();
        }
        endLoad();
        if (!hasSetupBackground) {
            setupBackground();
        }
    }

    @Override
    public void onError(List<String> error) {
        endLoad();
        // A failed load shows the empty state only when nothing is displayed yet.
        if (dishes.size() == 0) {
            handleViewsVisibility();
        }
    }

    private void handleViewsVisibility() {
        // Own profile gets the add-photo button and its text; another user's profile gets a
        // different empty text.
        if (userId.equals(DataService.get().getUserId())) {
            findViewById(R.id.btn_empty).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_other_empty).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.btn_empty).setVisibility(View.GONE);
            findViewById(R.id.tv_empty).setVisibility(View.GONE);
            findViewById(R.id.tv_other_empty).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.empty_container).setVisibility(View.VISIBLE);
    }

    @Override
    protected synchronized void fetchDatas() {
        startLoad();
        // Passes the number of dishes already held, so a further call does not start again from an
        // empty list.
        DataService.get().fetchUserDishes(userId, this, dishes.size());
    }

    /**
     * The formatted text must contain a newline: the part before it is bold and larger, the part
     * after it extra-light and smaller. Example: a 12-character text with the newline at index 2
     * gets bold and the first size over 0–2 and the light style and second size over 2–12.
     */
    private SpannableString getButtonTypeface(int resId, int nb) {
        String baseString = getString(resId, nb).toUpperCase();
        SpannableString finalString = new SpannableString(baseString);
        int endNumber = baseString.indexOf("\n");
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screens at or below high density (240 dpi) use sizes 1.0 and 0.6; denser screens use 1.2
        // and 0.8.
        boolean shouldZoom = metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH;
        finalString.setSpan(new TypefaceSpan(this, "Raleway-Bold.ttf"),
                0,
                endNumber,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        finalString.setSpan(new RelativeSizeSpan(shouldZoom ? 1.0f : 1.2f),
                0,
                endNumber,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        finalString.setSpan(new TypefaceSpan(this, "Raleway-ExtraLight.ttf"),
                endNumber,
                finalString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        finalString.setSpan(new RelativeSizeSpan(shouldZoom ? 0.6f : 0.8f),
                endNumber,
                finalString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return finalString;
    }

    public void goFollowers(View v) {
        Intent intent = new Intent(this, FollowActivity.class);
        intent.putExtra("userId", userId);
        // The followers, following and favorites screens all start with request code 0.
        startActivityForResult(intent, 0);
    }

    public void goFollowing(View v) {
        Intent intent = new Intent(this, FollowActivity.class);
        // Same as goFollowers, with the following flag set to true.
        intent.putExtra("following", true);
        intent.putExtra("userId", userId);
        startActivityForResult(intent, 0);
    }

    public void goFaves(View v) {
        Intent intent = new Intent(this, FavesTabsActivity.class);
        intent.putExtra("userId", userId);
        startActivityForResult(intent, 0);
    }

    public void bottomAction(View v) {
        // With a null callback nothing here reacts to the outcome; onUserUpdate refreshes the
        // screen if an update for this user is posted.
        DataService.get().makeFollowRequest(userId, true, 0, null);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no bus event reaches this screen once destroyed.
        DataService.get().getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onUserUpdate(String userId) {
        // Events for other users are ignored; for this one the dishes are reloaded from the cache
        // and the header is rebuilt from the stored user.
        if (this.userId.equals(userId)) {
            onResponse(null);
            RealmUser user = DataService.get().getUser(userId);
            setupUser(user);
        }
    }
}
