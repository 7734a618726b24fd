/*
 * Walks the main screen's tabs, cards, menu and floating add button, checking which activities
 * each control starts and what the lists show. start() builds a visible main activity and waits
 * for the discover grid to fill; selectTab() and shownList() then move the pager and fetch the
 * list on the page being shown. Started activities are read from the activity's shadow rather than
 * launched, except where an intent is built into a real screen to check its contents. Tests that
 * need a session call login() first, and some check the logged-out path before doing so.
 */
package com.telsanex.foodreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.ui.activity.AboutActivity;
import com.telsanex.foodreporter.ui.activity.ChallengeActivity;
import com.telsanex.foodreporter.ui.activity.FindFriendActivity;
import com.telsanex.foodreporter.ui.activity.LoginActivity;
import com.telsanex.foodreporter.ui.activity.MainActivity;
import com.telsanex.foodreporter.ui.activity.ProfileActivity;
import com.telsanex.foodreporter.ui.activity.SearchRecipesActivity;
import com.telsanex.foodreporter.ui.activity.SearchRestaurantsActivity;
import com.telsanex.foodreporter.ui.activity.SearchTabsActivity;
import com.telsanex.foodreporter.ui.activity.photo.PhotoChoiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends AppTestCase {

    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView grid = (ListView) main.findViewById(R.id.grid_view);
        // Waits until the grid holds more than one item, so every test starts with loaded content.
        waitFor(() -> grid.getAdapter().getCount() > 1);
        return main;
    }

    private static void selectTab(MainActivity main, int position) {
        // The tab views sit in the first child of sliding_tabs.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        strip.getChildAt(position).performClick();
        // The condition is true at once, so any settling comes from waitFor itself; the assertion
        // then requires the click to have moved the pager already.
        waitFor(() -> true);
        assertEquals(position, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    /** The list on the page of the pager that is shown. */
    private static ListView shownList(MainActivity main) {
        return (ListView) main.getCurrentFragment().getView().findViewById(R.id.list_view);
    }

    @Test
    public void discoverShowsTheTopDishesAndItsTwoCards() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.76);
        here.setLongitude(4.83);
        // A fixed last-known GPS fix with a non-zero time; the restaurant card later passes its
        // latitude on.
        here.setTime(1);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        MainActivity main = start();
        ListView grid = (ListView) main.findViewById(R.id.grid_view);
        // Three items in all, with the dish d4 at index 1.
        assertEquals(1 + 2, grid.getAdapter().getCount());
        assertEquals("d4", grid.getAdapter().getItem(1));

        // The restaurant card's bottom button opens restaurant search carrying the latitude of the
        // fix, compared within 0.0001.
        main.findViewById(R.id.hv_resto).findViewById(R.id.btn_bottom).performClick();
        Intent restaurants = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchRestaurantsActivity.class.getName(), restaurants.getComponent().getClassName());
        assertEquals(45.76, restaurants.getDoubleExtra("latitude", 0), 0.0001);
        // On the recipe card it is the background image, not a button, that opens recipe search.
        main.findViewById(R.id.hv_recipe).findViewById(R.id.iv_bg_profile).performClick();
        assertEquals(SearchRecipesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAddButtonHidesWhileScrollingDownAndComesBack() {
        MainActivity main = start();
        View add = main.findViewById(R.id.btn_add_dish);
        // While logged out, the add button opens login; after login() the same button opens photo
        // choice.
        add.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        login();
        add.performClick();
        assertEquals(PhotoChoiceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        selectTab(main, 2);
        ((com.telsanex.foodreporter.ui.fragment.ActivityDishFragment) main.getCurrentFragment()).resetDatas();
        ListView activity = shownList(main);
        waitFor(() -> activity.getAdapter().getCount() == 2);
        // Scrolls 100 px on each poll until the first visible row is 1 and the add button is
        // INVISIBLE; scrolling back by −100 must then restore row 0 and VISIBLE.
        waitFor(() -> {
            activity.scrollListBy(100);
            return activity.getFirstVisiblePosition() == 1 && add.getVisibility() == View.INVISIBLE;
        });
        waitFor(() -> {
            activity.scrollListBy(-100);
            return activity.getFirstVisiblePosition() == 0 && add.getVisibility() == View.VISIBLE;
        });
    }

    @Test
    public void challengesTabShowsRunningAndEndedChallenges() {
        MainActivity main = start();
        selectTab(main, 1);
        ListView challenges = shownList(main);
        waitFor(() -> challenges.getAdapter().getCount() == 2);
        // The running challenge in row 0 has view type 1, and the ended one in row 1 has type 0.
        assertEquals(1, challenges.getAdapter().getItemViewType(0));
        assertEquals(0, challenges.getAdapter().getItemViewType(1));
        View ended = challenges.getAdapter().getView(1, null, challenges);
        assertEquals("#soupe", ((TextView) ended.findViewById(R.id.tv_tag)).getText().toString());
        // An ended challenge shows its tag and the see-winners label.
        assertEquals(main.getString(R.string.see_winners), ((TextView) ended.findViewById(R.id.tv_type)).getText().toString());

        View running = challenges.getAdapter().getView(0, null, challenges);
        // While logged out, playing a running challenge leads to login, and its detail button
        // opens the challenge screen with id c1.
        running.findViewById(R.id.btn_play).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        running.findViewById(R.id.btn_detail).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ChallengeActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("c1", detail.getStringExtra("challengeId"));

        ended.performClick();
        // Clicking the ended row starts the challenge screen, which is built from that intent so
        // its content can be checked.
        ChallengeActivity soups = Robolectric.buildActivity(ChallengeActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
        ListView dishes = (ListView) soups.findViewById(R.id.grid_view);
        // The grid holds two items, and the tv_title found inside it shows the tag.
        waitFor(() -> dishes.getAdapter().getCount() == 1 + 1);
        assertEquals("#soupe", ((TextView) dishes.findViewById(R.id.tv_title)).getText().toString());
        shadowOf(soups).clickMenuItem(R.id.action_more);
        // The more action starts a screen whose url extra is the challenge's web page.
        assertEquals("https://example.com/defis/soupe", shadowOf(soups).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void activityAndNotificationTabsFollowTheLoggedUser() {
        login();
        MainActivity main = start();
        selectTab(main, 2);
        ListView activity = shownList(main);
        waitFor(() -> activity.getAdapter().getCount() == 2);
        // The activity page's add-friends button opens FindFriendActivity.
        main.getCurrentFragment().getView().findViewById(R.id.add_friends_btn).performClick();
        assertEquals(FindFriendActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void actionBarLeadsToLoginProfileAboutAndDishSearch() {
        MainActivity main = start();
        ShadowActivity shadow = shadowOf(main);
        shadow.clickMenuItem(R.id.action_profile);
        // While logged out, the profile action starts login for a result with request code 101;
        // once logged in, it starts the profile with 103.
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(101, login.requestCode);

        login();
        shadow.clickMenuItem(R.id.action_profile);
        ShadowActivity.IntentForResult profile = shadow.getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
        assertEquals(103, profile.requestCode);

        shadow.clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // find() locates the SearchView from the window's decor view.
        SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
        // Submitting "burger " with a trailing space opens a choice dialog; picking item 0 starts
        // tabbed search with the query trimmed to "burger".
        search.setQuery("burger ", true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent results = shadow.getNextStartedActivity();
        assertEquals(SearchTabsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("burger", results.getStringExtra("query"));
    }
}
