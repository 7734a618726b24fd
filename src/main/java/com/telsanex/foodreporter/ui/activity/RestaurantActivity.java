/*
 * Shows one restaurant, with a parallax header filled from its profile and a grid or list of its
 * dishes. onCreate reads the place id and asks DataService for the place profile; the reply fills
 * both headers and the favorite menu item. fetchDatas loads the place's dishes, and onResponse
 * reloads them from DataCache into the shared dishes list. The header background is taken from the
 * place's best dish, which may only be known once dishes arrive, so both replies try to set it.
 * The action bar toggles between grid and list, and adds or removes the place as a favorite.
 */
package com.telsanex.foodreporter.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.telsanex.android.ui.TypefaceSpan;
import com.telsanex.android.utils.StringUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.datas.beans.RealmDish;
import com.telsanex.foodreporter.datas.beans.RealmPlace;
import com.telsanex.foodreporter.ui.views.HeaderView;

import java.util.List;

public class RestaurantActivity extends SearchableActivity<List<String>> {

    /**
     * Set from the "resto" extra and used as the key for every profile, dish and favorite request.
     */
    private String placeId;

    private MenuItem gridListItem;
    private MenuItem favoriteItem;
    /**
     * Becomes true once a best dish with an image URL was found, so later calls to setupBackground
     * do nothing.
     */
    private boolean hasSetupBackground = false;
    private View.OnClickListener listen;
    private View.OnClickListener listenFave;
    /**
     * Server-confirmed favorite state: set from the profile, then flipped only when a favorite
     * request succeeds.
     */
    private boolean favorite;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Read before super.onCreate so placeId is already set if code run during the base setup
        // calls fetchDatas or another override.
        placeId = getIntent().getStringExtra("resto");
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_scale_out);
        getActionBar().setTitle("Restaurants");

        DataService.get().fetchPlaceProfile(placeId, listenerProfile);
    }


    @Override
    protected void initParallaxHeaders() {
        gridHeaderView = (HeaderView) getLayoutInflater().inflate(R.layout.header_restaurant, null);
        listHeaderView = (HeaderView) getLayoutInflater().inflate(R.layout.header_restaurant, null);

    }

    private DataService.Callback<RealmPlace> listenerProfile = new DataService.Callback<RealmPlace>() {

        @Override
        public synchronized void onResponse(RealmPlace result) {
            setupPlace(result);
        }

        @Override
        public void onError(RealmPlace error) {
            showCommonError();
        }
    };

    /**
     * Fills the title, address and phone of both headers from the place and then tries to set the
     * background.
     */
    private void setupPlace(final RealmPlace place) {

        final String fullName = place.getName();

        favorite = place.isFavorite();

        // Updates the favorite icon 50 ms later, after the options menu may have been created. If
        // favoriteItem is still null the update is skipped, and onCreateOptionsMenu later installs
        // the "add" icon by default.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (favoriteItem != null){
                    favoriteItem.setActionView(favorite ? R.layout.menu_del_fave_actionview : R.layout.menu_add_fave_actionview);
                    favoriteItem.getActionView().setOnClickListener(listenFave);
                    favoriteItem.setVisible(true);
                }
            }
        }, 50);

        gridView.getHelper().setActionBarTitle(fullName);
        listView.getHelper().setActionBarTitle(fullName);

        String address = place.getAddress();
        String city = place.getCity();

        // Joins address and city into one location line. For example, address "12 Main St" and
        // city "Lyon" give "12 Main St, Lyon". An empty address leaves the city alone, and an
        // empty city leaves the address alone.
        if (!StringUtils.isEmpty(address)) {

            if (!StringUtils.isEmpty(city)) {
                address += ", " + city;
            }
            city = address;
        }

        String phoneNumber = place.getPhone();

        for (HeaderView header : new HeaderView[] {gridHeaderView, listHeaderView }) {
            header.setTitle(fullName.toUpperCase());

            if (!TextUtils.isEmpty(city)) {
                // -1f means no size span: setTypeFace adds a RelativeSizeSpan only when
                // relativeSize is greater than -1.
                header.setBtnLocation(setTypeFace(city, "Raleway-Light.ttf", -1f));
            }

             if (!TextUtils.isEmpty(phoneNumber)) {
                header.setBtnPhone(setTypeFace(phoneNumber, "Raleway-Light.ttf", -1f));
            }
        }

        setupBackground();

    }

    /**
     * Asks DataService for the place's best dish for each header and uses its HD image as the
     * background. If no dish is known yet, the flag stays false so onResponse can retry once
     * dishes are loaded.
     */
    private void setupBackground() {

        if (!hasSetupBackground) {
            for (HeaderView header : new HeaderView[] {gridHeaderView, listHeaderView }) {
                RealmDish dish = DataService.get().getPlaceBestDish(placeId);
                if (dish != null) {
                    header.setBackGroundUrl(dish.getImageHD());
                    hasSetupBackground = true;
                }
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_profile;
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Both action items get custom action views, whose click listeners route back into
        // onOptionsItemSelected so they behave like normal menu clicks. The listeners are kept in
        // fields because each icon swap inflates a new view that must be given the same listener
        // again.
        getMenuInflater().inflate(R.menu.menu_resto, menu);

        gridListItem = menu.findItem(R.id.action_gridlist);
        gridListItem.setActionView(R.layout.menu_list_actionview);
        listen = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onOptionsItemSelected(gridListItem);
            }
        };
        gridListItem.getActionView().setOnClickListener(listen);


        favoriteItem = menu.findItem(R.id.action_favorite);
        favoriteItem.setActionView(R.layout.menu_add_fave_actionview);
        listenFave = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onOptionsItemSelected(favoriteItem);
            }
        };
        favoriteItem.getActionView().setOnClickListener(listenFave);
        favoriteItem.setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_gridlist:

                // Fades the current icon out; the replacement is chosen only when the fade ends.
                final ValueAnimator hideAnimator = ObjectAnimator.ofFloat(gridListItem.getActionView(), "alpha", 1, 0.25f, 0);

                hideAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // By the time the fade ends, the visibility swap below has already run, so
                        // a visible list means the grid icon is shown as the next choice.
                        gridListItem.setActionView(findViewById(R.id.list_view).getVisibility() == View.VISIBLE ? R.layout.menu_grid_actionview : R.layout.menu_list_actionview);
                        gridListItem.getActionView().setAlpha(0f);
                        gridListItem.getActionView().setOnClickListener(listen);
                        final ValueAnimator showAnimator = ObjectAnimator.ofFloat(gridListItem.getActionView(), "alpha", 0f, 0.25f, 1f);

                        showAnimator.start();
                    }
                });

                hideAnimator.start();

                // Maps the scroll position between views on the basis of three grid items per row.
                // For example, list position 9 becomes grid selection 3, and grid position 3
                // becomes list selection 9. INVISIBLE rather than GONE keeps the hidden view laid
                // out.
                if (findViewById(R.id.list_view).getVisibility() == View.VISIBLE) {
                    gridView.setSelection(listView.getFirstVisiblePosition() / 3);
                    findViewById(R.id.grid_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.list_view).setVisibility(View.INVISIBLE);
                } else {
                    listView.setSelection(gridView.getFirstVisiblePosition() * 3);
                    findViewById(R.id.list_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.grid_view).setVisibility(View.INVISIBLE);
                }
                break;

            case R.id.action_favorite:

                // Captured before the request so both the icon swap and the success handler use
                // the state at the time of the click, even if favorite changes meanwhile.
                final boolean wasFavorite = favorite;
                final ValueAnimator hideAnimatorFave = ObjectAnimator.ofFloat(favoriteItem.getActionView(), "alpha", 1, 0.25f, 0);

                hideAnimatorFave.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // The icon is swapped as soon as the fade ends, without waiting for the
                        // request; on error only the common error is shown.
                        favoriteItem.setActionView(wasFavorite ? R.layout.menu_add_fave_actionview : R.layout.menu_del_fave_actionview);
                        favoriteItem.getActionView().setAlpha(0f);
                        favoriteItem.getActionView().setOnClickListener(listenFave);
                        final ValueAnimator showAnimator = ObjectAnimator.ofFloat(favoriteItem.getActionView(), "alpha", 0f, 0.25f, 1f);

                        showAnimator.start();
                    }
                });

                hideAnimatorFave.start();

                DataService.get().makeFavoritePlaceRequest(placeId, wasFavorite, 0, new DataService.Callback<Boolean>() {
                    @Override
                    public void onResponse(Boolean result) {
                        favorite = !wasFavorite;
                    }

                    @Override
                    public void onError(Boolean error) {
                        showCommonError();

                    }
                });

                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }



    /**
     * Pairs with the transition set in onCreate, so leaving the screen reverses the slide-in.
     */
    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.fade_scale_in, R.anim.slide_out_right);
    }

    @Override
    protected void fetchDatas() {
        startLoad();
        // Passes "0" when no place id was given. cleanLoad is cleared after the first request, so
        // only that first request is marked as a fresh load.
        DataService.get().fetchPlaceDishes(placeId != null ? placeId : "0", this, cleanLoad);
        cleanLoad = false;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.tag_page_place);
    }

    private SpannableString getButtonTypeface(final int stringId, final int count) {

        final String string = getString(stringId, count).toUpperCase();
        final SpannableString ss = new SpannableString(string);

        final int pos = string.indexOf("\n");
        ss.setSpan(new TypefaceSpan(this, "Raleway-Bold.ttf"), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(1.2f), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new TypefaceSpan(this, "Raleway-ExtraLight.ttf"), pos, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.8f), pos, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;

    }

    /**
     * Applies the named font to the whole text and, if relativeSize is greater than -1, scales it
     * too.
     */
    private SpannableString setTypeFace(final String stringText, final String typeface, final float relativeSize) {

        final SpannableString ss = new SpannableString(stringText);

        ss.setSpan(new TypefaceSpan(this, typeface), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (relativeSize > -1f) {
            ss.setSpan(new RelativeSizeSpan(relativeSize), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ss;

    }

    /**
     * The recipes argument is not read; the full dish list for this place is rebuilt from
     * DataCache, replacing the previous contents.
     */
    @Override
    public void onResponse(List<String> recipes) {

        CacheResult recipeResult = DataCache.getPlaceDishes(placeId);

        dishes.clear();
        dishes.addAll(recipeResult.items);

        // The adapters are checked for null because a reply may arrive before they are created.
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }

        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

        // The empty placeholder is only ever hidden here, never shown again on a later empty
        // reply.
        if (dishes.size() != 0) {
            findViewById(R.id.empty_container).setVisibility(View.GONE);
        }

        // When the cache reports no more items, further paging stops.
        if (!recipeResult.hasMoreItems) {
            setReachedEnd();
        }

        endLoad();

        if (!hasSetupBackground) {
            setupBackground();
        }
    }

    @Override
    public void onError(List<String> recipes) {
        endLoad();

        if (dishes.size() == 0) {
        }
    }
}
