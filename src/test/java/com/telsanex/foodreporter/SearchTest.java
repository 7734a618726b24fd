/*
 * Exercises the search screens under Robolectric: dish search by text or link, restaurant search
 * by location or keyword, recipe search, the search field on the main screen, and user search.
 * Each test builds the screen from an intent or from the intent that another screen started. It
 * waits for the adapter count to reach the expected number of results, then checks the action-bar
 * title and the row contents.
 */
package com.telsanex.foodreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.ui.activity.MainActivity;
import com.telsanex.foodreporter.ui.activity.ProfileActivity;
import com.telsanex.foodreporter.ui.activity.RestaurantActivity;
import com.telsanex.foodreporter.ui.activity.SearchRecipesActivity;
import com.telsanex.foodreporter.ui.activity.SearchRestaurantsActivity;
import com.telsanex.foodreporter.ui.activity.SearchTabsActivity;
import com.telsanex.foodreporter.ui.activity.SearchUserActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchTest extends AppTestCase {

    /**
     * Casts the view with the given id to a ListView, for both grid_view and list_view.
     */
    private static ListView list(android.app.Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    @Test
    public void dishSearchByTextHasOneTabPerTypeAndSwitchesToList() {
        ActivityController<SearchTabsActivity> controller = Robolectric.buildActivity(SearchTabsActivity.class,
                new Intent().putExtra("query", "lyon")).setup().visible();
        SearchTabsActivity search = controller.get();
        ListView grid = list(search, R.id.grid_view);
        // The query "lyon" gives one dish in the grid and the title "Plats lyon".
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("Plats lyon", search.getActionBar().getTitle().toString());

        // The grid/list menu item switches to list_view, which must be visible. It then reports
        // two adapter entries.
        shadowOf(search).clickMenuItem(R.id.action_gridlist);
        waitFor(() -> true);
        ListView listView = list(search, R.id.list_view);
        assertEquals(View.VISIBLE, listView.getVisibility());
        assertEquals(2, listView.getAdapter().getCount());
    }

    @Test
    public void aHashtagLinkOpensTheSearchForItsTag() {
        // In a URI "#" starts the fragment, so "burger" arrives as the fragment and not in the
        // path. The title must still read "Plats #burger", while the plain-word link below yields
        // "Plats burger" with no hash.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("foodreporter://search/#burger"));
        SearchTabsActivity search = Robolectric.buildActivity(SearchTabsActivity.class, link).setup().visible().get();
        ListView grid = list(search, R.id.grid_view);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("Plats #burger", search.getActionBar().getTitle().toString());
        assertEquals("d2", grid.getAdapter().getItem(0));

        Intent word = new Intent(Intent.ACTION_VIEW, Uri.parse("foodreporter://search/burger"));
        SearchTabsActivity byWord = Robolectric.buildActivity(SearchTabsActivity.class, word).setup().get();
        assertEquals("Plats burger", byWord.getActionBar().getTitle().toString());
    }

    @Test
    public void restaurantsNearTheLocationAndByKeyword() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(45.7679);
        here.setLongitude(4.8251);
        DataService.curLocation = here;
        // The location is passed both in DataService and as latitude and longitude extras.
        Intent near = new Intent().putExtra("latitude", here.getLatitude()).putExtra("longitude", here.getLongitude());
        SearchRestaurantsActivity nearby = Robolectric.buildActivity(SearchRestaurantsActivity.class, near).setup().visible().get();
        ListView rows = list(nearby, R.id.list_view);
        // Four adapter entries for three places. Position 0 is not a place, so the first place,
        // "Sushi Zen", is at position 1.
        waitFor(() -> rows.getAdapter().getCount() == 1 + 3);
        assertEquals("Restaurants à proximité", nearby.getActionBar().getTitle().toString());
        View first = rows.getAdapter().getView(1, null, rows);
        assertEquals("Sushi Zen", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        // Tapping the row container opens RestaurantActivity with the place id "p3" in the "resto"
        // extra.
        first.findViewById(R.id.lay_container).performClick();
        Intent opened = shadowOf(nearby).getNextStartedActivity();
        assertEquals(RestaurantActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("p3", opened.getStringExtra("resto"));

        SearchRestaurantsActivity byName = Robolectric.buildActivity(SearchRestaurantsActivity.class,
                new Intent().putExtra("keyword", "marcel ")).setup().visible().get();
        ListView found = list(byName, R.id.list_view);
        waitFor(() -> found.getAdapter().getCount() == 1 + 1);
        // The keyword "marcel " has a trailing space, yet the title reads "Restaurants marcel".
        assertEquals("Restaurants marcel", byName.getActionBar().getTitle().toString());

        // a place with no dishes nor rating is found too, and a recycled row drops the rating it showed
        login();
        // Creates a dish at a new place "Chez Paul" and deletes it again. That leaves a place with
        // no dishes and no rating, which the "chez" search must still find.
        JSONObject dish = new JSONObject(DataServiceTest.send("POST", "/dishes/", "name=Tajine&place_source=new&place_title=Chez+Paul"));
        DataServiceTest.send("DELETE", "/dishes/" + dish.getString("id"), null);
        SearchRestaurantsActivity chez = Robolectric.buildActivity(SearchRestaurantsActivity.class,
                new Intent().putExtra("keyword", "chez")).setup().visible().get();
        ListView both = list(chez, R.id.list_view);
        waitFor(() -> both.getAdapter().getCount() == 1 + 2);
        View row = both.getAdapter().getView(1, null, both);
        assertNotNull(((ImageView) row.findViewById(R.id.iv_rating)).getDrawable());
        // Passing the previous row as the convert view makes the adapter reuse it. The rating
        // image set for the first place must be cleared for "Chez Paul".
        row = both.getAdapter().getView(2, row, both);
        assertEquals("Chez Paul", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertNull(((ImageView) row.findViewById(R.id.iv_rating)).getDrawable());
    }

    @Test
    public void theMainSearchFindsRestaurantsOrRecipesByTheTypedText() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
        // Submitting the query opens a choice dialog. Item 1 leads to restaurant search and item 2
        // to recipe search, each built from the main screen's next started intent.
        search.setQuery("bistrot", true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        SearchRestaurantsActivity places = Robolectric.buildActivity(SearchRestaurantsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
        ListView rows = list(places, R.id.list_view);
        waitFor(() -> rows.getAdapter().getCount() == 1 + 1);
        assertEquals("Le Petit Bistrot", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.tv_name)).getText().toString());

        search.setQuery("soupe", true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        SearchRecipesActivity recipes = Robolectric.buildActivity(SearchRecipesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
        ListView grid = list(recipes, R.id.grid_view);
        // One recipe gives two adapter entries. Recipe "d3" is at position 1, and the title reads
        // "Recettes : soupe".
        waitFor(() -> grid.getAdapter().getCount() == 1 + 1);
        assertEquals("Recettes : soupe", recipes.getActionBar().getTitle().toString());
        assertEquals("d3", grid.getAdapter().getItem(1));
    }

    @Test
    public void recipeSearchShowsRecipesOrTheEmptyText() {
        SearchRecipesActivity all = Robolectric.buildActivity(SearchRecipesActivity.class).setup().visible().get();
        ListView grid = list(all, R.id.grid_view);
        waitFor(() -> grid.getAdapter().getCount() == 1 + 1);
        assertEquals(View.GONE, all.findViewById(R.id.tv_empty).getVisibility());

        SearchRecipesActivity none = Robolectric.buildActivity(SearchRecipesActivity.class,
                new Intent().putExtra("keyword", "caviar")).setup().visible().get();
        // With no match the empty text shows, and the adapter keeps only its one non-recipe entry.
        waitFor(() -> none.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals(1, list(none, R.id.grid_view).getAdapter().getCount());
    }

    @Test
    public void userSearchListsUsersWhoCanBeFollowedAndOpened() {
        login();
        SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class).setup().visible().get();
        // The search action puts a custom view in the action bar. Its field is filled and
        // submitted with the IME search action.
        shadowOf(search).clickMenuItem(R.id.action_search);
        waitFor(() -> true);
        EditText field = (EditText) search.getActionBar().getCustomView().findViewById(R.id.et_search);
        field.setText("sophie");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView users = list(search, R.id.list_view);
        waitFor(() -> users.getAdapter().getCount() == 1);
        View row = users.getAdapter().getView(0, null, users);
        assertEquals("Sophie Petit", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

        // The follow button marks "u3" as a friend and raises its follower count to 2. The row
        // container then opens that user's profile.
        row.findViewById(R.id.btn_follow).performClick();
        waitFor(() -> DataService.get().getUser("u3").isFriend());
        assertEquals(2, DataService.get().getUser("u3").getCountFollowers());

        row.findViewById(R.id.lay_container).performClick();
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u3", profile.getStringExtra("userId"));
    }
}
