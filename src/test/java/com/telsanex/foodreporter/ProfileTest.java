/*
 * Checks the profile, follow-list, favourites, profile-edition and restaurant screens against the
 * app's data service under Robolectric. Tests open a screen from an intent with "userId" or
 * "resto" and wait for its header to fill. They act through clicks and menu items, then compare
 * the header text with the user and place data that DataService returns afterwards. Follow and
 * favourite actions finish asynchronously, so each check waits on a changed count before
 * asserting.
 */
package com.telsanex.foodreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.ui.activity.FavesTabsActivity;
import com.telsanex.foodreporter.ui.activity.FollowActivity;
import com.telsanex.foodreporter.ui.activity.ProfileActivity;
import com.telsanex.foodreporter.ui.activity.ProfileEditionActivity;
import com.telsanex.foodreporter.ui.activity.RestaurantActivity;
import com.telsanex.foodreporter.ui.activity.photo.PhotoChoiceActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ProfileTest extends AppTestCase {

    /**
     * A null user id leaves the extra out, which opens the profile of the logged-in user.
     */
    private static ProfileActivity open(String userId) {
        Intent intent = new Intent();
        if (userId != null) {
            intent.putExtra("userId", userId);
        }
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().visible().get();
        ListView grid = (ListView) profile.findViewById(R.id.grid_view);
        // The header lives inside the grid view, so its title is looked up there. The screen
        // counts as loaded once that title has text.
        waitFor(() -> ((TextView) grid.findViewById(R.id.tv_title)).getText().length() > 0);
        return profile;
    }

    /**
     * Reads a TextView's text by id inside the given view, which here is the header-bearing grid.
     */
    private static String text(View header, int id) {
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    /** Creates the account of a new user, who is then logged in. */
    private static void createAccount() {
        // The callback ignores its response. Success is detected by polling isLogged, so the new
        // account is logged in when this returns.
        DataService.get().makeCreateAccountRequest("Léa", "Roux", "lea@example.fr", "secret9", "Nantes", new DataService.SimpleCallback<String>() {
            @Override
            public void onResponse(String response) {
            }
        });
        waitFor(() -> DataService.get().isLogged());
    }

    @Test
    public void showsTheUserWithCountsBioAndDishes() {
        ProfileActivity profile = open("u2");
        View header = profile.findViewById(R.id.grid_view);
        // The header shows the name in capitals, while the action bar shows "julien" in lower
        // case.
        assertEquals("JULIEN", text(header, R.id.tv_title));
        assertEquals("Amateur de burgers", text(header, R.id.tv_bio));
        // Counts and labels share one button text, separated by a line break.
        assertEquals("1\nABONNÉS", text(header, R.id.btn_followers));
        assertEquals("2\nABONNEMENTS", text(header, R.id.btn_following));
        ListView grid = (ListView) profile.findViewById(R.id.grid_view);
        // Two adapter entries for one dish. With dishes present the empty container stays hidden.
        waitFor(() -> grid.getAdapter().getCount() == 1 + 1);
        assertEquals(View.GONE, profile.findViewById(R.id.empty_container).getVisibility());
        assertEquals("julien", profile.getActionBar().getTitle().toString());

        // a closed profile leaves the event bus: it can be registered anew
        ActivityController<ProfileActivity> closed = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("userId", "u2")).setup();
        // Destroying the screen must unregister it from the bus. The later register and unregister
        // then act on an object the bus no longer holds.
        closed.destroy();
        DataService.get().getBus().register(closed.get());
        DataService.get().getBus().unregister(closed.get());
    }

    @Test
    public void followAndUnfollowUpdateTheCounts() {
        login();
        ProfileActivity profile = open("u3");
        View header = profile.findViewById(R.id.grid_view);
        // The bottom button is shown while the user is not followed and hides once following takes
        // effect.
        assertEquals(View.VISIBLE, header.findViewById(R.id.btn_bottom).getVisibility());
        shadowOf(profile).clickMenuItem(R.id.action_follow);
        // Following raises the follower count of "u3" from 1 to 2. Unfollowing brings it back to 1
        // and clears the friend flag.
        waitFor(() -> text(header, R.id.btn_followers).startsWith("2"));
        assertEquals(View.GONE, header.findViewById(R.id.btn_bottom).getVisibility());

        shadowOf(profile).clickMenuItem(R.id.action_unfollow);
        waitFor(() -> text(header, R.id.btn_followers).startsWith("1"));
        assertFalse(DataService.get().getUser("u3").isFriend());
    }

    @Test
    public void followersFollowingAndFavoritesOpenTheirLists() {
        ProfileActivity profile = open("u2");
        View header = profile.findViewById(R.id.grid_view);
        // Following opens FollowActivity with the "following" flag set. The list built from that
        // intent must load the two users that "u2" follows.
        header.findViewById(R.id.btn_following).performClick();
        Intent following = shadowOf(profile).getNextStartedActivity();
        assertTrue(following.getBooleanExtra("following", false));
        FollowActivity list = Robolectric.buildActivity(FollowActivity.class, following).setup().visible().get();
        ListView users = (ListView) list.findViewById(R.id.list_view);
        waitFor(() -> users.getAdapter().getCount() == 2);
        assertEquals("Abonnements", list.getActionBar().getTitle().toString());

        // Favourites open FavesTabsActivity for the same user id the profile was opened with.
        header.findViewById(R.id.btn_favorites).performClick();
        Intent faves = shadowOf(profile).getNextStartedActivity();
        assertEquals(FavesTabsActivity.class.getName(), faves.getComponent().getClassName());
        assertEquals("u2", faves.getStringExtra("userId"));
    }

    @Test
    public void favoritesShowDishesAndPlacesTabs() {
        login();
        // Marks dish "d4" and place "p2" as favourites for the logged-in user. The place request
        // has no callback, and the wait is on the place count reaching 1.
        DataService.get().makeFavoriteDishRequest("d4", false, 0, new DataService.SimpleCallback<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
            }
        });
        DataService.get().makeFavoritePlaceRequest("p2", false, 0, null);
        waitFor(() -> DataService.get().getUser("u1").getCountFavoritePlaces() == 1);

        FavesTabsActivity faves = Robolectric.buildActivity(FavesTabsActivity.class, new Intent().putExtra("userId", "u1")).setup().visible().get();
        ListView dishes = (ListView) faves.findViewById(R.id.list_view);
        waitFor(() -> dishes.getAdapter().getCount() == 1);
        // The dishes tab lists exactly the one favourite dish.
        assertEquals("d4", dishes.getAdapter().getItem(0));
    }

    @Test
    public void ownProfileOffersEditionLogoutAndAnEmptyState() {
        // Clears the server before creating the account. The profile of the new user must then
        // show the empty state.
        server.reset();
        createAccount();
        ProfileActivity profile = open(null);
        waitFor(() -> profile.findViewById(R.id.empty_container).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tv_empty).getVisibility());
        // The empty-state button leads to PhotoChoiceActivity.
        profile.findViewById(R.id.btn_empty).performClick();
        assertEquals(PhotoChoiceActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        shadowOf(profile).clickMenuItem(R.id.action_modify);
        assertEquals(ProfileEditionActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // Logging out clears the login, finishes the profile and sets result code 104.
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        assertFalse(DataService.get().isLogged());
        assertTrue(profile.isFinishing());
        assertEquals(104, shadowOf(profile).getResultCode());
    }

    @Test
    public void profileEditionSavesTheFieldsAndTheNotificationChoice() {
        login();
        ProfileEditionActivity edition = Robolectric.buildActivity(ProfileEditionActivity.class).setup().visible().get();
        assertEquals("claire", ((EditText) edition.findViewById(R.id.text_pseudo)).getText().toString());
        // The edition form is prefilled from the logged-in user, with pseudo "claire" and gender
        // spinner position 1.
        assertEquals(1, ((Spinner) edition.findViewById(R.id.gender_spinner)).getSelectedItemPosition());
        ((EditText) edition.findViewById(R.id.text_prez)).setText("Nouvelle bio");
        ((EditText) edition.findViewById(R.id.text_phone)).setText("");
        ((CheckBox) edition.findViewById(R.id.notification_check)).setChecked(false);
        ((Button) edition.findViewById(R.id.btn_save_modification)).performClick();
        waitFor(edition::isFinishing);
        assertEquals("Nouvelle bio", DataService.get().getUser("u1").getBio());
        // An emptied phone field is stored as an empty string.
        assertEquals("", DataService.get().getUser("u1").getPhone());
        // The default is true, so this assertion passes only if the unchecked box was written as
        // false in the preferences named after the app.
        assertFalse(edition.getSharedPreferences(edition.getString(R.string.app_name), 0).getBoolean("notification", true));
    }

    @Test
    public void restaurantShowsItsHeaderDishesAndAFavoriteToggleThatAlternates() {
        login();
        // Opens place "p1" by its "resto" extra and waits for the header title before reading it.
        RestaurantActivity resto = Robolectric.buildActivity(RestaurantActivity.class, new Intent().putExtra("resto", "p1")).setup().visible().get();
        View header = resto.findViewById(R.id.grid_view);
        waitFor(() -> ((TextView) header.findViewById(R.id.tv_title)).getText().length() > 0);
        assertEquals("LE PETIT BISTROT", text(header, R.id.tv_title));
        // The location button shows the address that the map intent below also queries.
        assertEquals("12 rue Mercière, Lyon", text(header, R.id.btn_location));
        ListView grid = (ListView) resto.findViewById(R.id.grid_view);
        // Two adapter entries for the place's single dish.
        waitFor(() -> grid.getAdapter().getCount() == 1 + 1);

        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:04 78 00 00 01"));
        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=12 rue Mercière, Lyon"));
        // Registers a handler in another package for both the dial and the map intent, so the
        // package manager resolves them when the buttons are clicked.
        for (Intent handled : new Intent[]{dial, map}) {
            ResolveInfo app = new ResolveInfo();
            app.activityInfo = new ActivityInfo();
            app.activityInfo.packageName = "com.example.other";
            app.activityInfo.name = "Handler";
            shadowOf(resto.getPackageManager()).addResolveInfoForIntent(handled, app);
        }
        header.findViewById(R.id.btn_phone).performClick();
        // Only the data URI is compared, and it must match the registered intent exactly, spaces
        // included.
        assertEquals(dial.getData(), shadowOf(resto).getNextStartedActivity().getData());
        header.findViewById(R.id.btn_location).performClick();
        assertEquals(map.getData(), shadowOf(resto).getNextStartedActivity().getData());

        // taps alternate add and remove, and the icon follows
        ArrayList<View> icon = new ArrayList<>();
        // The first tap adds the favourite (count 1) and the second removes it (count 0). The
        // lambdas can read expected because each loop variable is effectively final.
        for (int expected : new int[]{1, 0}) {
            shadowOf(resto).clickMenuItem(R.id.action_favorite);
            waitFor(() -> DataService.get().getUser("u1").getCountFavoritePlaces() == expected);
            // Polls until exactly one view carries the text "Favori" and its alpha is fully 1.
            waitFor(() -> {
                icon.clear();
                resto.getWindow().getDecorView().findViewsWithText(icon, "Favori", View.FIND_VIEWS_WITH_TEXT);
                return icon.size() == 1 && icon.get(0).getAlpha() == 1f;
            });
            // While the place is a favourite the icon offers removal ("− Favori"); otherwise it
            // offers adding ("+ Favori").
            assertEquals(expected == 1 ? "− Favori" : "+ Favori", ((TextView) icon.get(0)).getText().toString());
            assertEquals(expected, DataService.get().getUser("u1").getFavouritePlaces().size());
        }
    }

    @Test
    public void followersListAfterAFollowShowsEveryFollower() {
        // A new account follows "u3", whose followers go from 1 to 2.
        createAccount();
        ProfileActivity profile = open("u3");
        shadowOf(profile).clickMenuItem(R.id.action_follow);
        waitFor(() -> text(profile.findViewById(R.id.grid_view), R.id.btn_followers).startsWith("2"));
        FollowActivity list = Robolectric.buildActivity(FollowActivity.class, new Intent().putExtra("userId", "u3")).setup().visible().get();
        ListView users = (ListView) list.findViewById(R.id.list_view);
        waitFor(() -> users.getAdapter().getCount() > 0);
        // The list is first awaited as non-empty and then must hold both followers, with "u2"
        // first.
        assertEquals(2, users.getAdapter().getCount());
        assertEquals("u2", users.getAdapter().getItem(0));
    }
}
