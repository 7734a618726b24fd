/*
 * Drives the friend-finding screen and the notifications feed end to end under Robolectric,
 * against the server that the shared base class controls. A fake contacts provider is registered
 * before the find-friends screen is built, so the contacts tab reads two fixed addresses instead
 * of real device contacts. Tabs are switched through page(), which clicks a tab in the sliding
 * strip and waits for the pager to settle before returning the shown fragment's view. The
 * notification test first acts as user u2 through DataService, logs out, then calls login() again
 * so the feed is read by the owner of dish d3.
 */
package com.telsanex.foodreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.RealmDish;
import com.telsanex.foodreporter.ui.activity.FindFriendActivity;
import com.telsanex.foodreporter.ui.activity.MainActivity;
import com.telsanex.foodreporter.ui.activity.SearchUserActivity;
import com.telsanex.foodreporter.ui.adapters.ListUserAdapter;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

public class FriendsTest extends AppTestCase {

    /**
     * Clicks the tab at position in the strip, which is the first child of the sliding_tabs view,
     * then waits until the pager reports that same item. Only then is getCurrentFragment() read,
     * so the returned view belongs to the requested page rather than the one shown before.
     */
    private static View page(FindFriendActivity screen, int position) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.sliding_tabs)).getChildAt(0);
        strip.getChildAt(position).performClick();
        waitFor(() -> ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem() == position);
        return screen.getCurrentFragment().getView();
    }

    /** The device's contacts, as the contacts provider answers for their e-mail addresses. */
    private static class Contacts extends BaseCursor {
        /**
         * Two addresses, but the contacts tab is expected to list a single user (u3), so only one
         * of them has to match a known account.
         */
        private final String[] emails = {"sophie@example.fr", "nobody@example.fr"};
        /**
         * Starts before the first row, as a cursor does, so the first moveToNext() lands on row 0.
         */
        private int position = -1;

        @Override
        public boolean moveToNext() {
            // Pre-increments, so it answers true for rows 0 and 1 and false from the third call
            // on; the row count follows the array length.
            return ++position < emails.length;
        }

        @Override
        public String getString(int column) {
            // Ignores the column index: every column of the current row reads as that row's
            // address.
            return emails[position];
        }

        /**
         * There is nothing to release on close, and each query builds a fresh instance anyway.
         */
        @Override
        public void close() {
        }
    }

    /**
     * Places a provider under the contacts authority, so any query to it, whatever its URI,
     * projection or selection, gets a new Contacts cursor. Inserts, deletes and updates change
     * nothing and return null or 0. Both tests call this before building the activity.
     */
    private static void registerContacts() {
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new android.content.ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) { return new Contacts(); }
            @Override public String getType(android.net.Uri uri) { return null; }
            @Override public android.net.Uri insert(android.net.Uri uri, ContentValues values) { return null; }
            @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
            @Override public int update(android.net.Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    @Test
    public void findFriendsTabsListFacebookContactsAndSuggestions() {
        login();
        registerContacts();
        FindFriendActivity screen = Robolectric.buildActivity(FindFriendActivity.class).setup().visible().get();

        // no Facebook token: the connect panel shows; with one, the friends already here are listed
        View facebook = page(screen, 0);
        // The connect panel must be seen visible before any token exists; otherwise the later GONE
        // check would prove nothing.
        waitFor(() -> facebook.findViewById(R.id.fb_container).getVisibility() == View.VISIBLE);
        // Setting the token before the click lets the connect button go straight to listing
        // friends: one friend is expected and the panel goes GONE.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-claire"));
        facebook.findViewById(R.id.btn_fb_connect).performClick();
        ListView fbFriends = (ListView) facebook.findViewById(R.id.list_view);
        waitFor(() -> fbFriends.getAdapter().getCount() == 1);
        assertEquals(View.GONE, facebook.findViewById(R.id.fb_container).getVisibility());

        ListView contacts = (ListView) page(screen, 1).findViewById(R.id.list_view);
        waitFor(() -> contacts.getAdapter().getCount() == 1);
        // The adapter items are user ids; of the two cursor addresses, only u3 appears.
        assertEquals("u3", contacts.getAdapter().getItem(0));

        View suggest = page(screen, 2);
        ListView suggestions = (ListView) suggest.findViewById(R.id.list_view);
        waitFor(() -> suggestions.getAdapter().getCount() == 1);
        assertEquals("u3", suggestions.getAdapter().getItem(0));
        // The empty-text view already holds the no-suggestion message even though one suggestion
        // is listed, so the check reads its text, not its visibility.
        assertEquals(screen.getString(R.string.no_suggestion), ((TextView) suggest.findViewById(R.id.tv_empty)).getText().toString());

        ListView twitter = (ListView) page(screen, 3).findViewById(R.id.list_view);
        // The fourth page never gets an adapter in this flow.
        assertEquals(null, twitter.getAdapter());

        // an adapter built to hide the follow buttons hides them for users not followed too
        View row = new ListUserAdapter(screen, java.util.List.of("u3"), true).getView(0, null, contacts);
        assertEquals(View.GONE, row.findViewById(R.id.btn_follow).getVisibility());

        // The search menu item starts SearchUserActivity; getNextStartedActivity() reads that
        // intent from the shadow without launching the screen.
        shadowOf(screen).clickMenuItem(R.id.action_search);
        assertEquals(SearchUserActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedLoadOfContactsOrSuggestionsStopsTheSpinner() {
        login();
        registerContacts();
        // Called after login and provider setup, so every load that the screen triggers from here
        // on fails.
        stopServer();
        FindFriendActivity screen = Robolectric.buildActivity(FindFriendActivity.class).setup().visible().get();
        View contacts = page(screen, 1);
        View suggest = page(screen, 2);
        // Two toasts are expected, one for each failed load after the contacts and suggestions
        // pages are opened.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        // Advances the main looper clock by 600 ms, so work posted with a delay inside that span
        // runs before the spinners are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, contacts.findViewById(R.id.progress_reload).getVisibility());
        assertEquals(View.GONE, suggest.findViewById(R.id.progress_reload).getVisibility());
    }

    @Test
    public void notificationsFeedShowsNewestFirstAndMarksTheTab() {
        // Julien yums then comments Claire's dish d3, then Claire looks at her notifications
        final Object[] done = new Object[2];
        DataService.get().makeConnectRequest("julien@example.fr", "secret2", null);
        waitFor(() -> "u2".equals(DataService.get().getUserId()));
        // The callback is empty; completion is detected by polling getDish("d3") instead, which
        // answers once the fetched dish is stored.
        DataService.get().fetchDish("d3", new DataService.SimpleCallback<RealmDish>() {
            @Override
            public void onResponse(RealmDish response) {
            }
        });
        waitFor(() -> DataService.get().getDish("d3") != null);
        DataService.get().makeYumRequest("d3", true, 0, new DataService.SimpleCallback<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                done[0] = response;
            }
        });
        waitFor(() -> done[0] != null);
        DataService.get().makeCommentRequest("d3", "Miam", 0, new DataService.SimpleCallback<String>() {
            @Override
            public void onResponse(String response) {
                done[1] = response;
            }
        });
        waitFor(() -> done[1] != null);
        // Ends this user's session so that login() can open another one, whose feed then holds
        // both events.
        DataService.get().logout(true);
        login();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // Tab 3 of the main pager is the notifications page.
        strip.getChildAt(3).performClick();
        ListView feed = (ListView) main.getCurrentFragment().getView().findViewById(R.id.list_view);
        // Two entries are expected: one for the yum and one for the comment.
        waitFor(() -> feed.getAdapter().getCount() == 2);
        // Row 0 is the comment, the later of the two events, which shows the feed is ordered
        // newest first.
        TextView newest = (TextView) feed.getAdapter().getView(0, null, feed).findViewById(R.id.tv_msg);
        assertEquals("Julien a commenté votre plat « Soupe de potiron »", newest.getText().toString());
        assertTrue(DataService.get().hasUnreadFeed());
        TextView tab = (TextView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(3);
        // The unread state appears as a bullet appended to the tab's title.
        assertEquals("Notifications •", tab.getText().toString());
    }
}
