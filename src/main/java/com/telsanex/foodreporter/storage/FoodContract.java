/*
 * Declares the names that tie the app's content provider to its SQLite tables: the provider
 * authority, table and column names, and per-table content URIs and MIME types. Each table class
 * combines BaseColumns' _id with its own column interface. Its helpers append one path segment to
 * the table's content URI and read it back from segment 1. FoodDatabase builds its tables from the
 * same Tables and column constants, so renaming one here changes the schema as well.
 */
package com.telsanex.foodreporter.storage;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class FoodContract {

    /**
     * Reads CONTENT_AUTHORITY, which is declared further down. As a compile-time constant it is
     * inlined, so the order of declaration does not leave it null here.
     */
    protected static Uri BASE_CONTENT_URI = Uri.parse("content://" + FoodContract.CONTENT_AUTHORITY);
    /**
     * The leading slash separates the MIME type from its subtype and the trailing dot joins the
     * path, e.g. "vnd.android.cursor.dir/vnd.telsanex.foodreporter.store".
     */
    protected static String VENDOR_NAME = "/vnd.telsanex.foodreporter.";

    public static final String CONTENT_AUTHORITY = "com.telsanex.foodreporter.provider";

    /**
     * Path segments under the authority; each one also ends the MIME subtype of its table.
     */
    protected static final String PATH_STORE = "store";
    protected static final String PATH_SEARCH = "search";
    protected static final String PATH_USER = "user";

    /**
     * SQL table names that FoodDatabase reads when it creates tables.
     */
    public interface Tables {
        public static final String BASE_STORE = "store";
        public static final String POST       = "post";
        public static final String FEED       = "feed";
        public static final String DISH       = "dish";
        public static final String CHALLENGE  = "challenge";

        public static final String SEARCH     = "search";

        public static final String USER       = "user";
    }

    /**
     * Columns of the generic store table; FoodDatabase makes id INTEGER NOT NULL, type INTEGER,
     * json TEXT and timestamp TIMESTAMP NOT NULL.
     */
    public interface BaseStoreColumns {
        public static final String ID = "id";
        public static final String TYPE = "type";
        public static final String JSON = "json";
        public static final String TIMESTAMP = "timestamp";
    }

    /**
     * Cached searches; FoodDatabase stores list_ids as one TEXT value and fully_loaded as BOOLEAN.
     */
    public interface SearchColumns {
        public static final String KEY = "key";
        public static final String LIST_IDS = "list_ids";
        public static final String FULLY_LOADED = "fully_loaded";
        public static final String TIMESTAMP = "timestamp";
    }

    /**
     * id is separate from BaseColumns._ID: _ID is the table's own autoincrement key, while id is
     * an INTEGER NOT NULL column holding the user's id.
     */
    public interface UserColumns {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String AVATAR_URL = "avatar_url";
        public static final String COVER_URL = "cover_url";
        public static final String MAIN_USER = "main_user";
        public static final String TIMESTAMP = "timestamp";
    }

    public static class StorageTable implements BaseColumns, BaseStoreColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_STORE).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + VENDOR_NAME + PATH_STORE;

        /**
         * Resolves to "vnd.android.cursor.item/vnd.telsanex.foodreporter.store", which is the dir
         * type with "item" in place of "dir".
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + VENDOR_NAME + PATH_STORE;

        /**
         * Sorts by the store's id column, not by _id, in descending order and qualified with the
         * table name, as "store.id DESC".
         */
        public static final String DEFAULT_SORT = Tables.BASE_STORE + '.' + ID + " DESC";

        public static Uri buildUri() {
            return CONTENT_URI;
        }

        /**
         * buildUriWithId and buildUriWithType produce the same shape, store/<value>, so the URI
         * alone cannot tell an id from a type. String.valueOf turns a null argument into the text
         * "null".
         */
        public static Uri buildUriWithId(String id) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
        }

        public static Uri buildUriWithType(String type) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(type)).build();
        }

        /**
         * Segment 0 is the table path, so for a URI ending in store/42 this returns "42". A URI
         * with no second segment makes get(1) throw IndexOutOfBoundsException.
         */
        public static String getId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }

    public static class SearchTable implements BaseColumns, SearchColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SEARCH).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + VENDOR_NAME + PATH_SEARCH;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + VENDOR_NAME + PATH_SEARCH;

        /**
         * Newest searches first, as "search.timestamp DESC".
         */
        public static final String DEFAULT_SORT = Tables.SEARCH + '.' + TIMESTAMP + " DESC";

        public static Uri buildUri() {
            return CONTENT_URI;
        }

        /**
         * Keys and ids share the single segment after "search", and getId reads either one back.
         */
        public static Uri buildUriWithKey(String key) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(key)).build();
        }

        public static Uri buildUriWithId(String id) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
        }

        public static String getId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }
    public static class UserTable implements BaseColumns, UserColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + VENDOR_NAME + PATH_USER;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + VENDOR_NAME + PATH_USER;

        /**
         * Newest cached users first, as "user.timestamp DESC".
         */
        public static final String DEFAULT_SORT = Tables.USER + '.' + TIMESTAMP + " DESC";

        public static Uri buildUri() {
            return CONTENT_URI;
        }

        /**
         * Appends the user id as one segment, which getId returns.
         */
        public static Uri buildUriWithUserId(String userId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(userId)).build();
        }

        public static String getId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }
}
