/*
 * Unit-tests helpers that sit beneath the screens: a PUT request sent to an in-process HTTP
 * server, the SQLite schema and its upgrade, content URI building, cache-entry expiry, list
 * merging, text spans and links, and stat tracking. Each test builds its own inputs and reads
 * results directly from the helper or from the Robolectric shadows. The tests share no state
 * beyond the application context and the static fields they reset themselves. The tables() lister
 * is the only private helper and serves the database test.
 */
package com.telsanex.foodreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.sun.net.httpserver.HttpServer;
import com.telsanex.android.datas.volley.CustomHttpHeaderParser;
import com.telsanex.android.utils.StatUtils;
import com.telsanex.android.utils.StringUtils;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.storage.FoodContract;
import com.telsanex.foodreporter.storage.FoodDatabase;

import io.a.a.a.a.request.PutRequest;
import io.app.sdk.core.Kit;
import io.app.sdk.core.services.network.HttpRequestFactory;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class LibraryTest extends AppTestCase {

    @Test
    public void putRequestReachesTheServerAsPutWithItsHeader() throws Exception {
        // Filled by the server thread with one line per request: method, URI and the value of the
        // API-key header.
        final List<String> seen = new ArrayList<>();
        // Binds to loopback on port 0, so the system picks a free port, which is read back below
        // to build the URL; a backlog of 0 takes the system default.
        HttpServer local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        local.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Api-Key"));
            // A status of 204 with length -1 sends headers only, with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        local.start();
        try {
            String url = "http://127.0.0.1:" + local.getAddress().getPort() + "/apps/42";
            // The header is given in "Name: value" form, and the server sees only the value under
            // that name.
            PutRequest request = new PutRequest(new Kit(), "X-Api-Key: secret", url, new HttpRequestFactory());
            // Reading code() sends the request and returns the status. The recorded line then
            // shows the method was PUT, the path was kept and the header was sent.
            assertEquals(204, request.getHttpRequest().code());
            assertEquals(Arrays.asList("PUT /apps/42 secret"), seen);
        } finally {
            // Stops the server even when an assertion fails, without waiting for open exchanges,
            // so the port is freed.
            local.stop(0);
        }
    }

    private static List<String> tables(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        // Restricts the listing to the three app tables and orders it by name, so results compare
        // as alphabetical lists whatever the creation order; try-with-resources closes the cursor.
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('store', 'search', 'user') ORDER BY name", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    @Test
    public void databaseIsCreatedAndUpgradedFromVersionOne() {
        FoodDatabase created = new FoodDatabase(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("search", "store", "user"), tables(created.getWritableDatabase()));
        created.close();
        // Deleting the file makes the next helper create the database from scratch instead of
        // finding the full schema.
        RuntimeEnvironment.getApplication().deleteDatabase(FoodDatabase.DATABASE_NAME);

        // A version-1 helper whose onCreate makes only the user table.
        FoodDatabase first = new FoodDatabase(RuntimeEnvironment.getApplication(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createUser(db);
            }
        };
        assertEquals(Arrays.asList("user"), tables(first.getWritableDatabase()));
        first.close();
        // Reopening with the default constructor finds a file at version 1, so the upgrade path
        // must add the search and store tables.
        FoodDatabase upgraded = new FoodDatabase(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("search", "store", "user"), tables(upgraded.getWritableDatabase()));
        upgraded.close();
    }

    @Test
    public void contractUrisGiveBackTheirIds() {
        // buildUriWithId appends the id as the last path segment under the store path, and getId
        // reads it back; the search and user tables round-trip the same way.
        Uri dish = FoodContract.StorageTable.buildUriWithId("42");
        assertEquals("content://com.telsanex.foodreporter.provider/store/42", dish.toString());
        assertEquals("42", FoodContract.StorageTable.getId(dish));
        assertEquals("top-dishes", FoodContract.SearchTable.getId(FoodContract.SearchTable.buildUriWithKey("top-dishes")));
        assertEquals("u1", FoodContract.UserTable.getId(FoodContract.UserTable.buildUriWithUserId("u1")));
        assertEquals("vnd.android.cursor.dir/vnd.telsanex.foodreporter.store", FoodContract.StorageTable.CONTENT_TYPE);
    }

    @Test
    public void cacheHeadersAreReplacedBySoftAndHardExpiry() {
        Map<String, String> headers = new HashMap<>();
        headers.put("ETag", "v1");
        headers.put("Date", "Thu, 17 Dec 2026 10:00:00 GMT");
        headers.put("Cache-Control", "no-cache");
        long before = System.currentTimeMillis();
        // The response says no-cache, yet this parser ignores cache headers and sets its own
        // expiry.
        Cache.Entry entry = CustomHttpHeaderParser.parseIgnoringCacheHeaders(new NetworkResponse(200, new byte[]{1}, headers, false));
        // softTtl must be 5 min (300,000 ms) after parse time. Bracketing it between timestamps
        // taken before and after the call avoids clock races.
        assertTrue(entry.softTtl >= before + 5 * 60 * 1000 && entry.softTtl <= System.currentTimeMillis() + 5 * 60 * 1000);
        // Hard expiry is 6 h after parse time, which puts it 21,600,000 − 300,000 = 21,300,000 ms
        // past the soft expiry.
        assertEquals(6 * 60 * 60 * 1000 - 5 * 60 * 1000, entry.ttl - entry.softTtl);
        assertEquals("v1", entry.etag);
        // serverDate is the Date header converted to epoch milliseconds, and it is kept even
        // though the caching headers are ignored.
        assertEquals(1797501600000L, entry.serverDate);
        assertFalse(entry.isExpired());
        assertFalse(entry.refreshNeeded());
    }

    @Test
    public void cachedListsPrependNewItemsAheadOfTheKnownOnes() {
        CacheResult<String> result = new CacheResult<>();
        result.append(Arrays.asList("a", "b"));
        // Prepending [c, a] to [a, b] adds only c in front; the a already held is not repeated,
        // which gives [c, a, b].
        result.prepend(Arrays.asList("c", "a"));
        assertEquals(Arrays.asList("c", "a", "b"), new ArrayList<>(result.items));
        result.hasMoreItems = false;
        // clear() empties the items and sets hasMoreItems back to true, so a reset list pages
        // again.
        result.clear();
        assertTrue(result.items.isEmpty());
        assertTrue(result.hasMoreItems);
    }

    @Test
    public void textHelpersHighlightAndLinkMentionsTagsAndUrls() {
        // Mentions, hashtags (including one with a hyphen) and www addresses each get a colour
        // span; plain words get none.
        Spanned text = (Spanned) StringUtils.highlightText("Miam @julien #pasta-bake sur www.example.com");
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        List<String> highlighted = new ArrayList<>();
        for (ForegroundColorSpan span : spans) {
            highlighted.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        // Spans are collected in getSpans order, which must match their order in the text.
        assertEquals(Arrays.asList("@julien", "#pasta-bake", "www.example.com"), highlighted);

        TextView review = new TextView(RuntimeEnvironment.getApplication());
        StringUtils.linkify(review, "Top #burger, voir www.example.com");
        URLSpan[] links = ((Spanned) review.getText()).getSpans(0, review.getText().length(), URLSpan.class);
        assertEquals("foodreporter://search/#burger", links[0].getURL());
        assertEquals("http://www.example.com", links[1].getURL());
        // A null text clears the view rather than failing.
        StringUtils.linkify(review, null);
        assertEquals("", review.getText().toString());
        // Only null and the empty string count as empty; a single space does not.
        assertTrue(StringUtils.isEmpty(null) && StringUtils.isEmpty("") && !StringUtils.isEmpty(" "));
    }

    @Test
    public void statsTagPagesAndEventsAndAllowOneAdAMinute() throws Exception {
        // Clears earlier log lines, so entries 0 and 1 are this test's page and event.
        ShadowLog.clear();
        StatUtils.tagPage("Recipe list", this);
        StatUtils.tagEvent(R.string.category_dish, R.string.action_yum, "d1");
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Tracker");
        // Spaces in the page name become underscores in the cd parameter.
        assertTrue(hits.get(0).msg.contains("&cd=Recipe_list"));
        // Resource ids are turned into their strings: the category reads Dish and the action reads
        // yum, while the label is passed through as given.
        assertTrue(hits.get(1).msg.contains("&ea=yum") && hits.get(1).msg.contains("&el=d1") && hits.get(1).msg.contains("&ec=Dish"));

        // The last-ad time is a private static field, so it is reset by reflection; setLong with a
        // null target writes the static field.
        Field last = StatUtils.class.getDeclaredField("lastLaunchAd");
        last.setAccessible(true);
        last.setLong(null, 0);
        // With a zero timestamp the first call answers true and records the current time, so an
        // immediate second call answers false; a timestamp 61 s old answers true again.
        assertTrue(StatUtils.needsDisplayAdd());
        assertFalse(StatUtils.needsDisplayAdd());
        last.setLong(null, System.currentTimeMillis() - 61000);
        assertTrue(StatUtils.needsDisplayAdd());
    }
}
