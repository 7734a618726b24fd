package com.telsanex.foodreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.squareup.otto.Subscribe;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.datas.beans.RealmDish;
import com.telsanex.foodreporter.datas.beans.RealmUser;

import io.realm.Realm;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DataServiceTest extends AppTestCase {

    /**
     * done and value are set only by onResponse; onError sets failed and leaves value untouched,
     * so a failure test must poll failed.
     */
    private static class Result<T> extends DataService.SimpleCallback<T> {
        T value;
        boolean done;
        boolean failed;

        @Override
        public void onResponse(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onError(T error) {
            failed = true;
        }
    }

    /** Sends a form straight to the API with the current session, as other users of the app would. */
    static String send(String method, String path, String form) throws Exception {
        HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        request.setRequestMethod(method);
        request.setRequestProperty("X-Session-Token", DataService.get().getSessionToken());
        // With a null form no body is written and the request carries only the method and header.
        if (form != null) {
            request.setDoOutput(true);
            try (OutputStream out = request.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the calling test before the body is read. The body is
        // then read whole and decoded as UTF-8.
        assertEquals(200, request.getResponseCode());
        try (InputStream in = request.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Posts count dishes straight to the API. */
    static void postDishes(String name, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // In the form encoding + stands for a space, so the names are the given name, a space
            // and the index (0, 1, …), and each one matches a search for that name.
            send("POST", "/dishes/", "name=" + name + "+" + i + "&placeType=homemade&review=maison");
        }
    }

    @Test
    public void pagingGoesOnWhileAFullPageComesBackAndEndsAfter() throws Exception {
        login();
        postDishes("Pizza", 31);
        Result<List<String>> first = new Result<>();
        DataService.get().searchDishes("pizza", first, 0);
        waitFor(() -> first.done);
        // The first page brings 30 of the 31 posted dishes; a full page marks the cached search as
        // having more.
        assertEquals(30, first.value.size());
        assertTrue(DataCache.getApiV2DishSearch("pizza").hasMoreItems);

        Result<List<String>> second = new Result<>();
        DataService.get().searchDishes("pizza", second, 30);
        waitFor(() -> second.done);
        // The callback gets the whole cached list, not just the new page: 30 + 1 = 31. A page
        // shorter than 30 ends the paging.
        assertEquals(31, second.value.size());
        assertFalse(DataCache.getApiV2DishSearch("pizza").hasMoreItems);

        // once the end is reached the cached list is answered at once
        Result<List<String>> third = new Result<>();
        DataService.get().searchDishes("pizza", third, 31);
        // No waitFor here: once the cached list has no more items, the callback runs before
        // searchDishes returns.
        assertTrue(third.done);
        assertEquals(31, third.value.size());
    }

    @Test
    public void placeDishesAndNotificationsLoadPageAfterPageInTheirOrder() throws Exception {
        // Logs in as u2 with no callback, so the test polls the user id to know the login has
        // finished.
        DataService.get().makeConnectRequest("julien@example.fr", "secret2", null);
        waitFor(() -> "u2".equals(DataService.get().getUserId()));
        for (int i = 0; i < 31; i++) {
            send("POST", "/dishes/", "name=Burger+" + i + "&place_id=p2");
            send("POST", "/dishes/d3/comments", "comment=Miam+" + i);
        }
        Result<List<String>> first = new Result<>();
        DataService.get().fetchPlaceDishes("p2", first, true);
        waitFor(() -> first.done);
        Result<List<String>> second = new Result<>();
        DataService.get().fetchPlaceDishes("p2", second, false);
        waitFor(() -> second.done);
        // 31 dishes were posted at p2 and the two pages hold 32, so the cache also keeps the dish
        // p2 already had; the short second page ends the paging.
        assertEquals(32, DataCache.getPlaceDishes("p2").items.size());
        assertFalse(DataCache.getPlaceDishes("p2").hasMoreItems);

        // The comments u2 posted on d3 fill u1's feed, so the test switches to u1 before reading
        // it.
        DataService.get().logout(true);
        login();
        Result<List<String>> feed = new Result<>();
        DataService.get().fetchFeed(feed);
        waitFor(() -> feed.done);
        List<String> newest = new ArrayList<>(DataCache.getUserFeed().items);
        Result<List<String>> older = new Result<>();
        DataService.get().fetchFeed(older);
        waitFor(() -> older.done);
        List<String> all = new ArrayList<>(DataCache.getUserFeed().items);
        assertEquals(31, all.size());
        // The second fetchFeed is called with the same arguments and continues from the cache. The
        // 31st item is appended, and the 30 newest items keep their place at the head.
        assertEquals(newest, all.subList(0, 30));
    }

    @Test
    public void postAndFacebookSessionFailuresReachTheCaller() throws Exception {
        Result<JSONObject> connected = new Result<>();
        DataService.get().makeFBConnectRequest("fb-julien", connected);
        // The Facebook login must finish while the server still answers; stopping the server
        // afterwards makes both following requests fail.
        waitFor(() -> connected.done);
        stopServer();
        Result<RealmDish> post = new Result<>();
        DataService.get().makePostDishRequest(new JSONObject().put("name", "Tarte"), false, 0, post);
        Result<Object> refresh = new Result<>();
        DataService.get().refreshSession(refresh);
        // Passes only if both callbacks reach onError; otherwise waitFor times out after ten
        // seconds.
        waitFor(() -> post.failed && refresh.failed);
    }

    @Test
    public void followAndUnfollowUpdateBothUsersListsAndTheBus() {
        login();
        Result<RealmUser> me = new Result<>();
        // Both profiles are fetched first so that getUser can find u1 and u3 in the cache when the
        // counts are checked.
        DataService.get().fetchUserProfile("u1", me);
        Result<RealmUser> sophie = new Result<>();
        DataService.get().fetchUserProfile("u3", sophie);
        waitFor(() -> me.done && sophie.done);
        final List<String> posted = new ArrayList<>();
        Object subscriber = new Object() {
            @Subscribe
            public void onUserUpdate(String userId) {
                posted.add(userId);
            }
        };
        DataService.get().getBus().register(subscriber);

        Result<Boolean> follow = new Result<>();
        // Following u3 raises u1's following count from 1 to 2 and u3's followers from 1 to 2, and
        // marks u3 as a friend in the cache.
        DataService.get().makeFollowRequest("u3", true, 0, follow);
        waitFor(() -> follow.done);
        assertEquals(2, DataService.get().getUser("u1").getCountFollowing());
        assertEquals(2, DataService.get().getUser("u3").getCountFollowers());
        assertTrue(DataService.get().getUser("u3").isFriend());
        Result<List<String>> following = new Result<>();
        DataService.get().fetchFollow("u1", true, following);
        waitFor(() -> following.done);
        assertEquals(List.of("u2", "u3"), following.value);
        // The first id posted on the bus is u1's, the user whose following count changed.
        assertEquals("u1", posted.get(0));

        Result<Boolean> unfollow = new Result<>();
        DataService.get().makeFollowRequest("u3", false, 0, unfollow);
        waitFor(() -> unfollow.done);
        assertEquals(1, DataService.get().getUser("u1").getCountFollowing());
        assertEquals(1, DataService.get().getUser("u3").getCountFollowers());
        Result<List<String>> followers = new Result<>();
        DataService.get().fetchFollow("u3", false, followers);
        waitFor(() -> followers.done);
        assertEquals(List.of("u2"), followers.value);
        // By the end the two requests have posted two ids in all.
        assertEquals(2, posted.size());
        DataService.get().getBus().unregister(subscriber);
    }

    @Test
    public void aFavoritePlaceIsAddedToAndRemovedFromTheUser() {
        login();
        Result<Object> place = new Result<>();
        // The raw cast lets Result serve as the place-profile callback. Fetching the place first
        // puts p2 in the cache before it is made a favorite.
        DataService.get().fetchPlaceProfile("p2", (Result) place);
        waitFor(() -> place.done);
        Result<Boolean> add = new Result<>();
        // A false flag adds the favorite and true removes it, as the counts after each call show.
        DataService.get().makeFavoritePlaceRequest("p2", false, 0, add);
        waitFor(() -> add.done);
        RealmUser me = DataService.get().getUser("u1");
        assertEquals(1, me.getCountFavoritePlaces());
        assertEquals("p2", me.getFavouritePlaces().get(0).getId());

        Result<Boolean> remove = new Result<>();
        DataService.get().makeFavoritePlaceRequest("p2", true, 0, remove);
        waitFor(() -> remove.done);
        // me is the same object read before the removal and it still shows the change, so the
        // cached user is updated in place.
        assertEquals(0, me.getCountFavoritePlaces());
        assertTrue(me.getFavouritePlaces().isEmpty());
    }

    @Test
    public void aDeletedDishLeavesEveryListAndExpiredListsStartOver() throws Exception {
        login();
        Result<List<String>> top = new Result<>();
        // Both lists must be loaded before the deletion so there is something for it to remove d3
        // from.
        DataService.get().searchDishes(DataService.SEARCH_DISH_TOP_SHORTCUT, top, 0);
        Result<List<String>> mine = new Result<>();
        DataService.get().fetchUserDishes("u1", mine, 0);
        waitFor(() -> top.done && mine.done);
        assertTrue(DataCache.getUserDishes("u1").items.contains("d3"));

        Result<RealmDish> deleted = new Result<>();
        DataService.get().deleteDish("d3", 0, deleted);
        waitFor(() -> deleted.done);
        assertFalse(DataCache.getUserDishes("u1").items.contains("d3"));
        assertFalse(DataCache.getApiV2DishSearch(DataService.SEARCH_DISH_TOP_SHORTCUT).items.contains("d3"));

        CacheResult<String> cached = DataCache.getUserDishes("u1");
        Field created = CacheResult.class.getDeclaredField("creationDate");
        created.setAccessible(true);
        // Backdating the creation time by six minutes puts the list past the cache's lifetime, so
        // the next read builds a new empty list that can load from the start.
        created.setLong(cached, System.currentTimeMillis() - 6 * 60 * 1000);
        CacheResult<String> renewed = DataCache.getUserDishes("u1");
        assertFalse(cached == renewed);
        assertTrue(renewed.items.isEmpty());
        assertTrue(renewed.hasMoreItems);
    }

    @Test
    public void dishDatesUseTheUnitOfTheirRange() {
        // Waits for the first half of a wall-clock second so that now and every formatDishDate
        // call fall in the same second; otherwise a boundary case would shift by one unit.
        while (System.currentTimeMillis() % 1000 > 500) {
            Thread.yield(); // so that every call below falls in the same second as now
        }
        long now = System.currentTimeMillis() / 1000;
        DataService data = DataService.get();
        // Each boundary stays in the smaller unit and one second more moves up: 60 s, 3600 s,
        // 86400 s, 2592000 s (30 days, so a month) and 31104000 s (12 such months, so a year).
        // Counts round down, so 61 s gives 1 minute. true gives upper-case text.
        assertEquals("il y a 60 secondes", data.formatDishDate(now - 60, false));
        assertEquals("il y a 1 minute", data.formatDishDate(now - 61, false));
        assertEquals("il y a 60 minutes", data.formatDishDate(now - 3600, false));
        assertEquals("IL Y A 1 HEURE", data.formatDishDate(now - 3601, true));
        assertEquals("il y a 24 heures", data.formatDishDate(now - 86400, false));
        assertEquals("il y a 1 jour", data.formatDishDate(now - 86401, false));
        assertEquals("il y a 30 jours", data.formatDishDate(now - 2592000, false));
        assertEquals("il y a 1 mois", data.formatDishDate(now - 2592001, false));
        assertEquals("il y a 12 mois", data.formatDishDate(now - 31104000, false));
        assertEquals("il y a 1 an", data.formatDishDate(now - 31104001, false));
    }

    /**
     * Clearing the singleton field and calling init again is how the test simulates a new start of
     * the app.
     */
    private static void restartDataService() throws Exception {
        Field instance = DataService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DataService.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startsCountRunsAndRemoveObjectsOlderThanFiveDays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(DataService.get().showAds());
        // One run is already counted when the test starts, and the ads are off.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("nbRuns", 0));

        Realm realm = Realm.getInstance(app);
        realm.beginTransaction();
        // 86400000 ms is one day, so this dish was saved six days ago and the next one four days
        // ago.
        RealmDish old = realm.createOrUpdateObjectFromJson(RealmDish.class, new JSONObject().put("id", "old").put("lastSaveTime", System.currentTimeMillis() - 6L * 86400000));
        RealmDish recent = realm.createOrUpdateObjectFromJson(RealmDish.class, new JSONObject().put("id", "recent").put("lastSaveTime", System.currentTimeMillis() - 4L * 86400000));
        realm.commitTransaction();

        restartDataService();
        restartDataService();
        assertFalse(DataService.get().showAds());
        restartDataService();
        // Off after the third start, on after the fourth.
        assertTrue(DataService.get().showAds());
        // The removal of the six-day-old dish is not finished when init returns, so the test polls
        // for it. The four-day-old dish is kept and returned as an equal object.
        waitFor(() -> DataService.get().getDish("old") == null);
        assertEquals(recent, DataService.get().getDish("recent"));
        assertFalse(old == DataService.get().getDish("old"));
    }
}
