/*
 * Acts as the app's one gateway to the REST API and to local storage. init() builds the singleton
 * together with a Volley request queue, an image loader backed by a bitmap LRU cache, and a Realm
 * instance, while session data lives in the default shared preferences. Most fetch methods ask the
 * host from R.string.apiv2_url for LIMIT_RESULTS + 1 items, upsert each parsed object into Realm
 * inside a transaction and record its id in a DataCache list whose hasMoreItems flag decides
 * whether the next call goes to the network. Callers get ids through Callback and read the objects
 * back with getDish, getUser or getNotification. Write requests adjust Realm counters and flags on
 * success and several post the current user id on the Otto bus.
 */
package com.telsanex.foodreporter.datas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.telsanex.android.datas.BitmapLruCache;
import com.telsanex.android.datas.volley.CustomImageLoader;
import com.telsanex.android.utils.StatUtils;
import com.telsanex.android.utils.StringUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.datas.beans.RealmChallenge;
import com.telsanex.foodreporter.datas.beans.RealmComment;
import com.telsanex.foodreporter.datas.beans.RealmDish;
import com.telsanex.foodreporter.datas.beans.RealmNotification;
import com.telsanex.foodreporter.datas.beans.RealmPlace;
import com.telsanex.foodreporter.datas.beans.RealmUser;
import com.telsanex.foodreporter.datas.requests.CustomJsonArrayRequest;
import com.telsanex.foodreporter.datas.requests.CustomJsonObjectRequest;
import com.telsanex.foodreporter.datas.requests.CustomJsonPostRequest;
import com.telsanex.foodreporter.datas.requests.ErrorRetryListener;
import com.telsanex.foodreporter.ui.activity.LoginActivity;
import com.squareup.otto.Bus;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Class which handles the connection to the WEB API and caches the datas.
 */
public class DataService {

	/**
	 * Log tag used by every log call in this class, including the default error logging in
	 * SimpleCallback.
	 */
	public static final String TAG = DataService.class.getSimpleName();

	public static final String HEADER_TOKEN = "X-Session-Token";
	/**
	 * Keys into the default shared preferences. The string values are written through
	 * saveInSharedPreferences, so setting one to null deletes the key instead of storing a value.
	 */
	private static final String KEY_USER_ID = "userId";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String FACEBOOK_TOKEN = "facebookToken";
	private static final String KEY_SESSION_TOKEN = "sessionToken";
	/**
	 * A search query equal to this value makes searchDishes call the /dishes/top endpoint instead
	 * of /dishes/search; the value is still sent as the query parameter.
	 */
	public static final String SEARCH_DISH_TOP_SHORTCUT = "top-dishes";
	private static final String KEY_UNREAD_FEED = "hasUnreadFeed";


	/** Event bus used to notify data changes */
	private static Bus bus = new Bus();

	/**
	 * Page size for every list endpoint. Requests ask for one item more than this, and receiving
	 * that extra item is the only signal that another page exists; it is never stored. Example:
	 * limit=31 with 31 returned keeps 30 and sets hasMoreItems true, while 12 returned keeps 12
	 * and sets it false.
	 */
	private static final int LIMIT_RESULTS = 30;

	/** Singleton instance */
	private static DataService instance;

	/** Volley requests queue stuff. */
	private static RequestQueue volleyRequestQueue;
	/**
	 * Shares volleyRequestQueue with the API calls, so image downloads and JSON requests go
	 * through the same queue.
	 */
	private static ImageLoader volleyImageLoader;


	/**
	 * Context passed to init(); it serves preferences, resources, strings, toasts and the
	 * LoginActivity launch, and is held for as long as the singleton lives.
	 */
	private Context ctx;

	public static Location curLocation;

	/**
	 * Decided once in the constructor from the launch counter and not changed afterwards in this
	 * class.
	 */
	private boolean showAds;

	/**
	 * Typed as the ImageCache interface but cast back to LruCache in onLowMemory, so whatever is
	 * assigned here must also be an LruCache.
	 */
	private static ImageLoader.ImageCache imageCache;

	/**
	 * Realm opened in init() and used by every query and response listener in this class. The
	 * background tasks open their own instances instead, because a Realm instance may only be used
	 * on the thread that opened it.
	 */
	private static Realm realm;

	private DataService(Context context) {

		this.ctx = context;

		// Each start of the app increments the stored number of runs.
		// Ads are shown once this number reaches R.integer.min_launch_before_ads.
		try {
			// A missing key reads as 0, so the first launch sees 0 and stores 1. Example: if
			// min_launch_before_ads were 3, launches one to three see 0, 1 and 2 and show no ads,
			// and the fourth launch sees 3 and shows them.
			final int NB_RUNS = retrieveIntFromSharedPreferences("nbRuns");
			if (NB_RUNS >= ctx.getResources().getInteger(R.integer.min_launch_before_ads)) {
				showAds = true;
			}
			// The counter is compared before it is incremented, so the current launch is not
			// counted in its own check. Any exception, such as a missing resource, skips both the
			// check and the increment.
			saveIntInSharedPreferences("nbRuns", NB_RUNS + 1);
		} catch (Exception e) {}

	}

	/** Initialize the instance */
	public static void init(final Context context) {
		// Only the first call sets anything up; later calls are ignored whatever context they
		// pass.
		if (instance == null) {
			// The singleton keeps this context, so passing the application context avoids holding
			// an activity.
			instance = new DataService(context);


			// cache and network
			volleyRequestQueue = Volley.newRequestQueue(context);

			// image caching stuff
			imageCache = new BitmapLruCache();
			// The loader is given the same queue and the cache built on the line above, so
			// onLowMemory's eviction reaches the bitmaps it stores.
			volleyImageLoader = new CustomImageLoader(volleyRequestQueue, imageCache);

			// Start the request queue.
			volleyRequestQueue.start();

			// Set as the default so that Realm.getDefaultInstance here and elsewhere opens the
			// same database file.
			final RealmConfiguration config = new RealmConfiguration.Builder(context).build();
			Realm.setDefaultConfiguration(config);
			// Opening the default Realm can throw, for example when the stored schema no longer
			// matches the model classes.
			try {
				realm = Realm.getDefaultInstance();
			} catch (RuntimeException re) {
				// Recovery deletes the whole database file and reopens it empty; every cached
				// object is lost, but the DataCache id lists are not reset here.
				Realm.deleteRealm(config);
				realm = Realm.getDefaultInstance();
			}

			// Remove the objects saved more than five days ago.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Cutoff in milliseconds, which matches the System.currentTimeMillis values
					// the fetch methods store in lastSaveTime. Five days is 432,000,000 ms, so
					// anything saved before now minus that amount is deleted.
					long fiveDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(5);
					// A separate instance is needed because doInBackground runs off the thread
					// that opened the shared realm field; it is closed at the end of the task.
					Realm realm = Realm.getInstance(context);
					// One transaction covers all five purges, so they are committed together.
					realm.beginTransaction();
					RealmResults<RealmChallenge> tooOldChallenges = realm.where(RealmChallenge.class)
							.lessThan("lastSaveTime", fiveDaysAgo).findAll();
					Log.v(TAG, "tooOldChallenges cleared number : " + tooOldChallenges.size());
					// On RealmResults, clear() deletes the matched objects from the database, not
					// just from the result list.
					tooOldChallenges.clear();

					RealmResults<RealmComment> tooOldComments = realm.where(RealmComment.class)
							.lessThan("lastSaveTime", fiveDaysAgo).findAll();
					Log.v(TAG, "tooOldComments cleared number : " + tooOldComments.size());
					tooOldComments.clear();

					RealmResults<RealmUser> tooOldUsers = realm.where(RealmUser.class)
							.lessThan("lastSaveTime", fiveDaysAgo).findAll();
					Log.v(TAG, "tooOldUsers cleared number : " + tooOldUsers.size());
					tooOldUsers.clear();

					RealmResults<RealmDish> tooOldDishes = realm.where(RealmDish.class)
							.lessThan("lastSaveTime", fiveDaysAgo).findAll();
					Log.v(TAG, "tooOldDishes cleared number : " + tooOldDishes.size());
					tooOldDishes.clear();

					RealmResults<RealmPlace> tooOldPlaces = realm.where(RealmPlace.class)
							.lessThan("lastSaveTime", fiveDaysAgo).findAll();
					Log.v(TAG, "tooOldPlaces cleared number : " + tooOldPlaces.size());
					tooOldPlaces.clear();
					// RealmNotification objects are not included in this purge, so notifications
					// stay stored whatever their lastSaveTime.
					realm.commitTransaction();
					realm.close();
					return null;
				}
			}.execute();
		}
	}

	/** Return the singleton instance. */
	public static DataService get() {
		// Returns null until init() has run.
		return instance;
	}

	public boolean showAds() {
		return showAds;
	}

	// Connection stuff

	/** A new random id is generated on each call. */
	public String getDeviceId() {
		// Because the value changes on every call, sendRegisterId sends a different deviceId each
		// time it runs.
		return UUID.randomUUID().toString();
	}

	/** Clear the session and the stored credentials. The username is removed too when invalidate is true. */
	public void logout(boolean invalidate) {
		// Removing both the user id and the session token makes isLogged() false right away.
		setUserId(null);
		setSessionToken(null);

		// The Facebook branch is taken when either a stored token or a live SDK token exists; in
		// that branch the stored username and password are left untouched.
		if (isUserFBConnected() || AccessToken.getCurrentAccessToken() != null) {
			LoginManager.getInstance().logOut();
			setFBAccessToken(null);
		} else {
			// Passing null removes the key rather than storing an empty value.
			saveInSharedPreferences(PASSWORD, null);
			if (invalidate) {
				saveInSharedPreferences(USERNAME, null);
			}
		}
	}

	public boolean isLogged() {
		// Both values are needed; missing keys read back as empty, so a fresh install is never
		// reported as logged in.
		return !StringUtils.isEmpty(getSessionToken()) && !StringUtils.isEmpty(getUserId());
	}

	// Event bus
	/** Return the event bus used to notify data changes. */
	public Bus getBus() {
		// The same static bus is returned to every caller; the methods in this class post the
		// current user id on it after data changes.
		return bus;
	}

	public SharedPreferences getDefaultSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public void setHasUnreadFeed(boolean newState) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
		editor.putBoolean(KEY_UNREAD_FEED, newState);
		// apply() writes to disk asynchronously, but the new value is visible to hasUnreadFeed
		// immediately through the in-memory preferences.
		editor.apply();
	}

	public boolean hasUnreadFeed() {
		// Returns false until fetchFeed has stored a value.
		return getDefaultSharedPreferences().getBoolean(KEY_UNREAD_FEED, false);
	}

	private void saveInSharedPreferences(String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		// A null value removes the key, which is how logout and the token setters clear
		// credentials.
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.apply();
	}

	private String retrieveFromSharedPreferences(String key) {
		// A missing key reads back as an empty string, never null.
		return getDefaultSharedPreferences().getString(key, "");
	}

	private void saveIntInSharedPreferences(String key, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	private int retrieveIntFromSharedPreferences(String key) {
		// A missing key reads as 0, which the launch counter relies on for the first start.
		return getDefaultSharedPreferences().getInt(key, 0);
	}

	public Resources getResources() {
		return ctx.getResources();
	}

	/** Return the userId of the currently logged member. */
	public String getUserId() {
		// Read from preferences on each call; handleLoginUser writes it and logout removes it.
		return retrieveFromSharedPreferences(KEY_USER_ID);
	}

	public void setUserId(String id) {
		saveInSharedPreferences(KEY_USER_ID, id);
	}

	/** Save the session token of the currently logged member. */
	public void setSessionToken(String sessionToken) {
		saveInSharedPreferences(KEY_SESSION_TOKEN, sessionToken);
	}

	public String getSessionToken() {
		return retrieveFromSharedPreferences(KEY_SESSION_TOKEN);
	}

	// Facebook SDK stuff

	/** Set the facebook access token of the currently logged member. A null value removes it. */
	public void setFBAccessToken(String token) {
		saveInSharedPreferences(FACEBOOK_TOKEN, token);
	}

	public String getFBAccessToken() {
		return retrieveFromSharedPreferences(FACEBOOK_TOKEN);
	}

	public boolean isUserFBConnected() {
		// Only the stored token counts here; the live SDK token is checked separately in logout.
		return !StringUtils.isEmpty(getFBAccessToken());
	}
	
	// Others stuff

	public String getUsername() {
		return retrieveFromSharedPreferences(USERNAME);
	}

	/**
	 * Turns a post time in seconds since the epoch into an elapsed-time phrase, picking the
	 * largest unit whose threshold the age exceeds. Months count as 30 days (2,592,000 s) and
	 * years as 360 days (31,104,000 s).
	 */
	public String formatDishDate(long timeDatePost, boolean upperCase) {
		GregorianCalendar calDatePost = new GregorianCalendar();

		calDatePost.setTime(new Date(timeDatePost * 1000));

		GregorianCalendar calToday = new GregorianCalendar();
		calToday.setTime(new Date());

		// Converted to seconds so it can be subtracted from timeDatePost directly.
		final long now = new Date().getTime() / 1000;

		final int qtyTime;
		final int qtyPlural;
		// A post time in the future gives a negative diff, which lands in the seconds branch.
		final long diff = now - timeDatePost;

		// Each bound is inclusive: a diff of 60 s gives "60 seconds" and 61 s gives 1 minute.
		// Example: 7,500 s is above 3,600 but not above 86,400, so the hours branch computes 7,500
		// / 3,600 = 2.
		if (diff <= 60) { // sec
			qtyTime = (int) diff;
			qtyPlural = R.plurals.seconds;
		} else if (diff <= 3600) { // min
			// The cast applies to diff before the division; within these bounds the value fits in
			// an int.
			qtyTime = (int) diff / 60;
			qtyPlural = R.plurals.minutes;
		} else if (diff <= 86400) { // hours
			qtyTime = (int) diff / 3600;
			qtyPlural = R.plurals.hours;
		} else if (diff <= 2592000) { // days
			qtyTime = (int) diff / 86400;
			qtyPlural = R.plurals.days;
		} else if (diff <= 31104000) { // months
			// Example: 40 days is 3,456,000 s, above 2,592,000, so the result is 3,456,000 /
			// 2,592,000 = 1 month.
			qtyTime = (int) diff / 2592000;
			qtyPlural = R.plurals.month;
		} else { // years
			// In the years branch the division is done on the long before casting, since diff here
			// can be arbitrarily large.
			qtyTime = (int) (diff / 31104000);
			qtyPlural = R.plurals.years;
		}

		// The count is used twice: as the number in R.string.date_dish and to choose the singular
		// or plural form of the unit.
		String formatedCal = ctx.getString(R.string.date_dish, qtyTime, ctx.getResources().getQuantityString(qtyPlural, qtyTime));

		if (upperCase) {
			formatedCal = formatedCal.toUpperCase();
		}

		return formatedCal;
	}

	// Others utils

	/** Cancel all the request in the queue depending the tag you give */
	public void cancelAll(Object tag) {
		// Every method in this class tags its request with the callback it was given, so passing
		// that callback here drops every pending request started for it.
		volleyRequestQueue.cancelAll(tag);
	}

	/** 
	 * <p>
	 * Add the request to the queue, tagged with the given tag if it is not null.
	 * */
	public void addRequest(final Request request, final Object tag) {
		// A null request is ignored silently, and a null tag leaves the request untagged.
		if (request != null) {
			if (tag != null) {
				request.setTag(tag);
			}
			volleyRequestQueue.add(request);
		}
	}

	/** This methods calls the {@link LruCache#evictAll()} method on the image cache and clears the data cache.
	 * <b>Must be called when the 'onLowMemory()' method is called
	 */
	public void onLowMemory() {
		((LruCache<?, ?>) imageCache).evictAll();
		// The image cache is cleared through the LruCache cast, then the id lists in DataCache are
		// trimmed by their own handler.
		DataCache.onLowMemory();
	}

	// ------------- //
	// Request utils //
	// ------------- //

	/** Callback for all the http request */
	public interface Callback<T> {
		/** Method called when the request has finished; must update the views.
		 * @param response
		 * */
		public void onResponse(T response);

		/** Method called on error. Must display a error message for the user.
		 * @param error
		 * */
		public void onError(T error);
	}

	/** Simple callback for the requests. */
	public static abstract class SimpleCallback<T> implements Callback<T> {
		/**
		 * The typed onError is a no-op by default. The anonymous retry callbacks in this class
		 * override the VolleyError overload instead to report final failure, and they treat the
		 * Integer passed to onResponse as the next retry count.
		 */
		@Override
		public void onError(T error) {}

		/**
		 * Default handling for the VolleyError overload only logs the error.
		 */
		public void onError(VolleyError error) {
			Log.e(TAG, "Volley error : " + error);
		}
	}

	/**
	 * Returns null before init() has run.
	 */
	public static ImageLoader getVolleyImageLoader() {
		return volleyImageLoader;
	}

	public static RequestQueue getVolleyRequestQueue() {
		return volleyRequestQueue;
	}

	private String getHost() {
		// Every API URL in this class starts with this string resource.
		return ctx.getString(R.string.apiv2_url);
	}

	// ---- //
	// Dish //
	// ---- //

	public RealmDish getUserBestDish(String userId) {
		// Uses Realm's link query syntax to match on the related user's id; only dishes already
		// stored locally are considered.
		List<RealmDish> dishes = realm.where(RealmDish.class).equalTo("user.id", userId).findAll();
		return getBestDish(dishes);
	}

	public RealmDish getPlaceBestDish(String placeId) {
		List<RealmDish> dishes = realm.where(RealmDish.class).equalTo("place.id", placeId).findAll();
		return getBestDish(dishes);
	}

	/**
	 * Starting at −1 lets a dish with zero likes still be chosen. Ties keep the first dish in list
	 * order, and an empty list returns null. Example: likes of 3, 5 and 5 pick the second dish.
	 */
	private RealmDish getBestDish(List<RealmDish> dishes) {
		int maxLikes = -1;
		RealmDish topDish = null;

		for (final RealmDish dish : dishes) {
			if (dish.getNbLikes() > maxLikes) {
				maxLikes = dish.getNbLikes();
				topDish = dish;
			}
		}
		return topDish;
	}

	public RealmDish getDish(String dishId) {
		// findFirst returns null when no stored dish has this id; callers such as makeYumRequest
		// check for that.
		return realm.where(RealmDish.class).equalTo("id", dishId).findFirst();
	}

	public RealmUser getUser(String userId) {
		return realm.where(RealmUser.class).equalTo("id", userId).findFirst();
	}

	/**
	 * Loads one user and upserts it into Realm; lastSaveTime is not set here, and any network
	 * error reaches the callback as onError(null).
	 */
	public void fetchUserProfile(final String userId, final Callback<RealmUser> callback) {
		addRequest(new CustomJsonObjectRequest(getHost() + "/users/" + userId, new CustomJsonObjectRequest.SimpleCustomListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				realm.beginTransaction();
				Log.v(TAG, "user before parsing : " + response);
				// createOrUpdateObjectFromJson merges into an existing object with the same
				// primary key, so fields absent from the JSON keep their stored values.
				RealmUser realmUser = realm.createOrUpdateObjectFromJson(RealmUser.class, response);
				Log.v(TAG, "user from response (fetchUserProfile) : " + realmUser);
				realm.commitTransaction();
				if (callback != null) {
					callback.onResponse(realmUser);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "Error while retrieving the datas (user profile) : " + error.getMessage());
				if (callback != null) {
					callback.onError(null);
				}
			}
		}).setShouldCache(false), callback);
	}

	// User activity

	public void fetchActivity(final Callback<List<String>> callback, int loadedItems) {
		// Public entry point; the retry count starts at 0.
		fetchActivity(callback, 0, loadedItems);
	}

	/**
	 * Unlike the other list fetches, each page is prepended to the activity list rather than
	 * appended, and the offset comes from the caller's loadedItems instead of the cache size.
	 */
	private void fetchActivity(final Callback<List<String>> callback, int retryCount, final int loadedItems) {
		final CacheResult mcr = DataCache.getUserActivity();

		// Once a short page has been seen, later calls answer straight from the cache without
		// touching the network.
		if (!mcr.hasMoreItems) {
			Log.v(TAG, "reached end for user activity -> " + mcr.items.size() + " dishes");
			if (callback != null) {
				callback.onResponse(new ArrayList<String>(mcr.items));
			}
		} else {
			// Example: loadedItems = 30 produces a URL ending in offset=30&limit=31.
			addRequest(new CustomJsonArrayRequest(getHost() + "/users/me/activity?offset=" + loadedItems + "&limit=" + (LIMIT_RESULTS + 1), new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {
					try {
						realm.beginTransaction();

						List<String> newDishList = new ArrayList<>();
						// The i < LIMIT_RESULTS bound drops the extra item that only signals
						// another page.
						for (int i = 0; i < response.length() && i < LIMIT_RESULTS; i++) {
							JSONObject json = response.getJSONObject(i);
							Log.v(TAG, "dish from json : " + json);

							RealmDish realmPhoto = realm.createOrUpdateObjectFromJson(RealmDish.class, json);
							// Stamped so that the five-day purge in init() can find stale dishes.
							realmPhoto.setLastSaveTime(System.currentTimeMillis());

							Log.v(TAG, "dish after parsing : " + realmPhoto);
							newDishList.add(realmPhoto.getId());
						}
						// The whole batch is placed in front of the existing ids in one call,
						// keeping the server's order within the batch.
						DataCache.getUserActivity().prepend(newDishList);
					} catch (JSONException e) {
						Log.e(TAG, "Failed parsing dish : " + e.getMessage());
					} finally {
						// The commit runs in finally, so dishes parsed before a JSON error are
						// kept.
						realm.commitTransaction();
					}
					// The page flag is computed from the raw response length, independent of how
					// many items were parsed.
					DataCache.getUserActivity().hasMoreItems = response.length() == LIMIT_RESULTS + 1;
					// A copy is returned, so changes made by the caller do not reach the cache
					// list.
					callback.onResponse(new ArrayList<String>(DataCache.getUserActivity().items));
				}
			}, new ErrorRetryListener("fetchActivity", retryCount, new SimpleCallback<Integer>() {
				@Override
				public void onResponse(Integer iResponse) {
					// ErrorRetryListener supplies the next retry count, and the same page is
					// requested again with it.
					fetchActivity(callback, iResponse, loadedItems);
				}

				@Override
				public void onError(VolleyError error) {
					callback.onError(null);
				}
			})).setShouldCache(false), callback);
		}
	}

	// User dishes

	public void fetchUserDishes(final String userId, final Callback<List<String>> callback, int loadedItems) {
		// A loadedItems of 0 marks a new fetch, which forces offset 0 in the private overload.
		fetchUserDishes(userId, 0, callback, loadedItems == 0);
	}

	private void fetchUserDishes(final String userId, final int retryCount, final Callback<List<String>> callback, final boolean newFetch) {
		final CacheResult mcr = DataCache.getUserDishes(userId);

		if (!mcr.hasMoreItems) {
			Log.v(TAG, "reached end for user dishes : " + userId + " -> " + mcr.items.size() + " dishes");
			if (callback != null) {
				callback.onResponse(new ArrayList<String>(mcr.items));
			}
		} else {
			// A new fetch asks from offset 0 even when ids are already cached; otherwise it
			// continues after them. Example: 30 cached ids and newFetch false give offset=30.
			final int offset = newFetch ? 0 : mcr.items.size();

			addRequest(new CustomJsonArrayRequest(getHost() + "/users/" + userId + "/dishes?offset=" + offset + "&limit=" + (LIMIT_RESULTS + 1), new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {
					try {
						realm.beginTransaction();
						for (int i = 0; i < response.length() && i < LIMIT_RESULTS; i++) {
							JSONObject json = response.getJSONObject(i);
							RealmDish realmPhoto = realm.createOrUpdateObjectFromJson(RealmDish.class, json);
							realmPhoto.setLastSaveTime(System.currentTimeMillis());
							// The id is taken from the JSON, not from the Realm object.
							DataCache.getUserDishes(userId).append(json.getString("id"));
						}
						DataCache.getUserDishes(userId).hasMoreItems = response.length() == LIMIT_RESULTS + 1;
						// On success the callback receives null rather than the id list; the ids
						// stay in DataCache.getUserDishes(userId).
						callback.onResponse(null);
					} catch (JSONException e) {
						Log.e(TAG, "Failed parsing user's dish : " + e.getMessage());
						// The error callback runs first and the commit in finally still follows,
						// keeping any dishes parsed before the error.
						callback.onError(null);
					} finally {
						realm.commitTransaction();
					}
				}
			}, new ErrorRetryListener("fetchUserDishes", retryCount, new SimpleCallback<Integer>() {
				@Override
				public void onResponse(Integer iResponse) {
					fetchUserDishes(userId, iResponse, callback, newFetch);
				}

				@Override
				public void onError(VolleyError error) {
					callback.onError(null);
				}
			})).setShouldCache(false), callback);
		}
	}

	/**
	 * Same flow as fetchUserProfile but for a place: upsert from the response, then hand the
	 * managed object to the callback.
	 */
	public void fetchPlaceProfile(final String placeId, final Callback<RealmPlace> callback) {
		addRequest(new CustomJsonObjectRequest(getHost() + "/places/" + placeId, new CustomJsonObjectRequest.SimpleCustomListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				realm.beginTransaction();
				Log.v(TAG, "place before parsing : " + response);
				RealmPlace realmPlace = realm.createOrUpdateObjectFromJson(RealmPlace.class, response);
				Log.v(TAG, "place from response (fetchPlaceProfile) : " + realmPlace);
				realm.commitTransaction();
				if (callback != null) {
					callback.onResponse(realmPlace);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "Error while retrieving the datas (place) : " + error.getMessage());
				if (callback != null) {
					callback.onError(null);
				}
			}
		}).setShouldCache(false), callback);
	}

	/**
	 * The caller decides through newRequest whether to restart at offset 0; errors are reported
	 * once, with no retry.
	 */
	public void fetchPlaceDishes(final String placeId, final Callback<List<String>> callback, boolean newRequest) {

		final CacheResult mcr = DataCache.getPlaceDishes(placeId);

		if (!mcr.hasMoreItems) {
			Log.v(TAG, "reached end for place dishes : " + placeId + " -> " + mcr.items.size() + " dishes");
			if (callback != null) {
				callback.onResponse(new ArrayList<String>(mcr.items));
			}
		} else {

			// Example: newRequest false with 60 cached ids gives offset=60; newRequest true gives
			// 0.
			int offset = newRequest ? 0 : mcr.items.size();

			addRequest(new CustomJsonArrayRequest(getHost() + "/places/" + placeId + "/dishes?offset=" + offset + "&limit=" + (LIMIT_RESULTS + 1), new CustomJsonObjectRequest.SimpleCustomListener<JSONArray>() {

				@Override
				public void onResponse(JSONArray response) {
					try {
						realm.beginTransaction();
						for (int i = 0; i < response.length() && i < LIMIT_RESULTS; i++) {
							JSONObject json = response.getJSONObject(i);
							RealmDish realmPhoto = realm.createOrUpdateObjectFromJson(RealmDish.class, json);
							realmPhoto.setLastSaveTime(System.currentTimeMillis());
							DataCache.getPlaceDishes(placeId).append(json.getString("id"));
						}
						// Set inside the try, so a JSON error leaves the previous flag in place.
						DataCache.getPlaceDishes(placeId).hasMoreItems = response.length() == LIMIT_RESULTS + 1;
						callback.onResponse(null);
					} catch (JSONException e) {
						Log.e(TAG, "Failed parsing dishes");
						callback.onError(null);
					} finally {
						realm.commitTransaction();
					}
				}

			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e(TAG, "Error while retrieving the datas (fetchPlaceDishes) : " + error.getMessage());
					callback.onError(null);
				}
			}).setShouldCache(false), callback);
		}
	}

	/**
	 * The search event is logged only for the first page of a non-empty query.
	 */
	public void searchRecipes(final String query, final Callback<List<String>> callback, final int loadedItems) {
		if (loadedItems == 0 && !StringUtils.isEmpty(query)) {
			StatUtils.tagEvent(R.string.category_search, R.string.action_dish, query);
		}

		// Results are cached per query string, so each distinct query keeps its own id list and
		// end flag.
		final CacheResult mcr = DataCache.getApiV2DishSearchRecipe(query);
		if (!mcr.hasMoreItems) {
			Log.v(TAG, "reached end for search dishes : " + query + " -> " + mcr.items.size() + " dishes");
			if (callback != null) {
				callback.onResponse(new ArrayList<String>(mcr.items));
			}
		} else {
			// The offset comes from the caller's loadedItems, not from the cached list size.
			addRequest(new CustomJsonArrayRequest(getHost() + "/recipes/search?query=" + URLEncoder.encode(query) + "&offset=" + loadedItems + "&limit=" + (LIMIT_RESULTS + 1),
					new Response.Listener<JSONArray>() {

						@Override
						public void onResponse(JSONArray response) {
							try {
								realm.beginTransaction();
								for (int i = 0; i < response.length() && i < LIMIT_RESULTS; i++) {
									JSONObject json = response.getJSONObject(i);

									Log.v(TAG, "dish from json : " + json);

									RealmDish realmPhoto = realm.createOrUpdateObjectFromJson(RealmDish.class, json);
									realmPhoto.setLastSaveTime(System.currentTimeMillis());

									Log.v(TAG, "dish after parsing : " + realmPhoto);
									// Ids are appended in response order, after any ids from
									// earlier pages of the same query.
									DataCache.getApiV2DishSearchRecipe(query).append(realmPhoto.getId());
								}
							} catch (JSONException e) {
								Log.e(TAG, "Failed parsing dish : " + e.getMessage());
							} finally {
								realm.commitTransaction();
							}

							DataCache.getApiV2DishSearchRecipe(query).hasMoreItems = response.length() == LIMIT_RESULTS + 1;
							// Returns all ids cached so far for this query, not only the new page.
							callback.onResponse(new ArrayList<String>(DataCache.getApiV2DishSearchRecipe(query).items));
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG, "Volley error while retrieving the datas (searchRecipes) : " + error.getMessage());
							callback.onError(null);
						}
					}).setShouldCache(false),
					callback);
		}
	}

	public void searchDishes(final String query, final Callback<List<String>> callback, final int loadedItems) {
		// An empty filter leaves out the placeTypes parameter.
		searchDishes(query, "", callback, loadedItems);
	}

	public void searchDishes(final String query, final String filter, final Callback<List<String>> callback, final int loadedItems) {
		if (loadedItems == 0 && !StringUtils.isEmpty(query)) {
			StatUtils.tagEvent(R.string.category_search, R.string.action_dish, query);
		}

		// The cache is keyed by the query and filter together, so the same query with another
		// filter is a separate list.
		final CacheResult mcr = DataCache.getApiV2DishSearch(query, filter);
		if (!mcr.hasMoreItems) {
			Log.v(TAG, "reached end for search dishes : " + query + " -> " + mcr.items.size() + " dishes");
			if (callback != null) {
				callback.onResponse(new ArrayList<String>(mcr.items));
			}
		} else {
			String apiUrl = TextUtils.equals(SEARCH_DISH_TOP_SHORTCUT, query) ? "/dishes/top" : "/dishes/search";
			// Example: query "#pizza" with filter "bar" and loadedItems 0 produces
			// ?query=pizza&offset=0&limit=31&placeTypes[]=bar.
			addRequest(new CustomJsonArrayRequest(
							getHost()
									+ apiUrl
									+ "?query="
									+ URLEncoder.encode(query.replace("#", "")) // '#' characters are removed from the query
									+ "&offset="
									+ loadedItems
									+ "&limit=" + (LIMIT_RESULTS + 1)
									+ (!TextUtils.isEmpty(filter) ? ("&placeTypes[]=" + filter) : ""),
							new Response.Listener<JSONArray>() {

								@Override
								public void onResponse(JSONArray response) {
									try {
										realm.beginTransaction();
										for (int i = 0; i < response.length() && i < LIMIT_RESULTS; i++) {
											JSONObject json = response.getJSONObject(i);

											Log.v(TAG, "dish from json : " + json);

											RealmDish realmPhoto = realm.createOrUpdateObjectFromJson(RealmDish.class, json);
											realmPhoto.setLastSaveTime(System.currentTimeMillis());

											Log.v(TAG, "dish after parsing : " + realmPhoto);
											DataCache.getApiV2DishSearch(query, filter).append(realmPhoto.getId());
										}
									} catch (JSONException e) {
										Log.e(TAG, "Failed parsing dish : " + e.getMessage());
									} finally {
										realm.commitTransaction();
									}

									DataCache.getApiV2DishSearch(query, filter).hasMoreItems = response.length() == LIMIT_RESULTS + 1;
									// Returns every id cached for this query and filter pair, in
									// page order.
									callback.onResponse(new ArrayList<String>(DataCache.getApiV2DishSearch(query, filter).items));
								}

							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									Log.e(TAG, "Error while retrieving the datas (search dishes) : " + error);
									callback.onError(null);
								}
							}).setShouldCache(false),
							callback);
		}
	}

	/**
	 * The callback receives only this page's ids, not the whole cached list.
	 */
	public void fetchChallengeDishes(final String challengeId, final Callback<List<String>> callback, final int loadedItems) {
		if (loadedItems == 0 && !StringUtils.isEmpty(challengeId)) {
			// The stat event is logged for the first page of a non-empty challenge id.
			StatUtils.tagEvent(R.string.category_search, R.string.action_challenge_winner, challengeId);
		}

		final CacheResult mcr = DataCache.getChallengeDishes(challengeId);
		if (!mcr.hasMoreItems) {
			Log.v(TAG, "reached end for challenge dishes : " + challengeId + " -> " + mcr.items.size() + " dishes");
			if (callback != null) {
				callback.onResponse(new ArrayList<String>(mcr.items));
			}
		} else {
			addRequest(new CustomJsonArrayRequest(getHost() + "/challenges/" + challengeId + "/dishes?limit=" + (LIMIT_RESULTS + 1) + "&offset=" + loadedItems,
					new Response.Listener<JSONArray>() {

						@Override
						public void onResponse(JSONArray response) {

							try {
								List<String> newDishList = new ArrayList<>();
								realm.beginTransaction();
								for (int i = 0; i < response.length() && i < LIMIT_RESULTS; i++) {
									JSONObject json = (JSONObject) response.get(i);

									RealmDish dish = realm.createOrUpdateObjectFromJson(RealmDish.class, json);

									Log.v(TAG, "challenge jsonDish detail before parsing : " + json);
									Log.v(TAG, "realmDish from challenge : " + dish);

									dish.setLastSaveTime(System.currentTimeMillis());

									newDishList.add(dish.getId());
									// Each id goes both into the page list handed to the callback
									// and into the challenge's cached list.
									DataCache.getChallengeDishes(challengeId).append(dish.getId());
								}
								// Example: 31 items returned keeps 30 and leaves hasMoreItems true
								// for the next page.
								DataCache.getChallengeDishes(challengeId).hasMoreItems = response.length() == (LIMIT_RESULTS + 1);
								callback.onResponse(newDishList);
							} catch (JSONException e) {
								Log.e(TAG, "Error while parsing challenge fields from json : " + e.getMessage());
								callback.onError(null);
							} finally {
								realm.commitTransaction();
							}
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG, "mission error : " + error);
							callback.onError(null);
						}
					}).setShouldCache(false),
					callback);
		}
	}


	// Favorite
	public void fetchFavoriteDishes(final String userId, final Callback<List<String>> callback, final int loadedItems) {
		// No cache end check is made first: every call goes to the network with the caller's
		// offset.
		addRequest(new CustomJsonArrayRequest(getHost() + "/users/" + userId + "/favorites/dishes?limit=" + (LIMIT_RESULTS + 1) + "&offset=" + loadedItems,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {

						try {
							realm.beginTransaction();

							for (int i = 0; i < response.length() && i < LIMIT_RESULTS; i++) {
								JSONObject json = response.getJSONObject(i);
								Log.v(TAG, "realmDish before parsing : " + json);

								RealmDish dish = realm.createOrUpdateObjectFromJson(RealmDish.class, json);

								// Ids are appended to the user's favorite dish list, which
								// makeFavoriteDishRequest also edits when a favorite is added or
								// removed.
								DataCache.getUserFavoriteDishes(userId).append(dish.getId());
							}
						} catch (JSONException e) {
							Log.e(TAG, "Failed parsing user's favorite dish : " + e.getMessage());
						} finally {
							realm.commitTransaction();
						}

						// Set outside the try, so it follows the raw response length even when
						// parsing stopped early.
						DataCache.getUserFavoriteDishes(userId).hasMoreItems = response.length() == LIMIT_RESULTS + 1;
						callback.onResponse(new ArrayList<>(DataCache.getUserFavoriteDishes(userId).items));
					}
				}, new ErrorRetryListener("SearchFavoriteDish", 0, new SimpleCallback<Integer>() {
			@Override
			public void onResponse(Integer iResponse) {
				// A retry re-issues the same page with the same arguments.
				fetchFavoriteDishes(userId,callback, loadedItems);
			}

			@Override
			public void onError(VolleyError error) {
				Log.e(TAG, "Error while retrieving the datas (search favorite dishes) : " + error);
				callback.onError(null);
			}
		})).setShouldCache(false), callback);

	}

	public void fetchFavoritePlaces(final String userId, final Callback<List<String>> callback, final int loadedItems){
		// Mirrors fetchFavoriteDishes for places: every call hits the network, and the callback
		// gets all cached favorite place ids.
		addRequest(new CustomJsonArrayRequest(getHost() + "/users/" + userId + "/favorites/places?limit=" + (LIMIT_RESULTS + 1) + "&offset=" + loadedItems,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {

						try {
							realm.beginTransaction();
							for (int i = 0; i < response.length() && i < LIMIT_RESULTS; i++) {
								JSONObject json = response.getJSONObject(i);
								Log.v(TAG, "realmPlace : " + json);

								RealmPlace place = realm.createOrUpdateObjectFromJson(RealmPlace.class, json);
								// The id comes from the stored place after the upsert.
								DataCache.getUserFavoritePlaces(userId).append(place.getId());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							realm.commitTransaction();
						}

						DataCache.getUserFavoritePlaces(userId).hasMoreItems = response.length() == LIMIT_RESULTS + 1;
						callback.onResponse(new ArrayList<>(DataCache.getUserFavoritePlaces(userId).items));
					}

				}, new ErrorRetryListener("SearchFavoritePlace", 0, new SimpleCallback<Integer>() {
			@Override
			public void onResponse(Integer iResponse) {
				fetchFavoritePlaces(userId,callback, loadedItems);
			}

			@Override
			public void onError(VolleyError error) {
				Log.e(TAG, "Error while retrieving the datas (search dishes) : " + error);
				callback.onError(null);
			}
		})).setShouldCache(false), callback);
	}

	// User

	public void searchUsers(final String query, final Callback<List<String>> callback) {
		// Unlike the dish searches, the event is logged on every call, including later pages.
		StatUtils.tagEvent(R.string.category_search, R.string.action_user, query);
		final CacheResult mcr = DataCache.getApiV2SearchUser(query);
		if (!mcr.hasMoreItems) {
			Log.v(TAG, "reached end for user search : " + query + " -> " + mcr.items.size() + " users");
			if (callback != null) {
				callback.onResponse(new ArrayList<String>(mcr.items));
			}
		} else {

			// The next page starts after the ids already cached for this query.
			int offset = mcr.items.size();
			addRequest(new CustomJsonArrayRequest(getHost() + "/users/search?query=" + URLEncoder.encode(query) + "&offset=" + offset + "&limit=" + (LIMIT_RESULTS + 1),
					new Response.Listener<JSONArray>() {
						@Override
						public void onResponse(JSONArray response) {
							List<String> newFriendIdList = new ArrayList<>();
							try {
								realm.beginTransaction();
								for (int i = 0; i < response.length() && i < LIMIT_RESULTS; i++) {
									JSONObject json = response.getJSONObject(i);
									// The JSON is passed as a string; the stored user is the same
									// as for the object overload.
									RealmUser user = realm.createOrUpdateObjectFromJson(RealmUser.class, json.toString());
									user.setLastSaveTime(System.currentTimeMillis());
									newFriendIdList.add(user.getId());
									DataCache.getApiV2SearchUser(query).append(user.getId());
								}
								DataCache.getApiV2SearchUser(query).hasMoreItems = response.length() == LIMIT_RESULTS + 1;
								// Only the new page's ids are handed back, while the cache keeps
								// them all.
								callback.onResponse(newFriendIdList);
							} catch (JSONException e) {
								e.printStackTrace();
								callback.onError(null);
							} finally {
								realm.commitTransaction();
							}
						}
					}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e(TAG, "Error while retrieving the datas (search users) : " + error.getMessage());
					callback.onError(null);
				}
			}).setShouldCache(false),
					callback);
		}
	}


	/*
	Notification
	 */
	public RealmNotification getNotification(String notificationId) {
		return realm.where(RealmNotification.class).equalTo("id", notificationId).findFirst();
	}

	/**
	 * Loads the next page of notifications and refreshes the unread flag. The callback receives
	 * null; the ids live in DataCache.getUserFeed().
	 */
	public void fetchFeed(final Callback<List<String>> callback) {
		final CacheResult mcr = DataCache.getUserFeed();
		if (!mcr.hasMoreItems) {
			Log.v(TAG, "reached end for user activity : -> " + mcr.items.size() + " users");
			if (callback != null) {
				callback.onResponse(new ArrayList<String>(mcr.items));
			}
		} else {
			// Continues after the notifications already cached.
			int offset = mcr.items.size();

			addRequest(new CustomJsonArrayRequest(getHost() + "/users/me/notifications?offset=" + offset + "&limit=" + (LIMIT_RESULTS + 1), new CustomJsonObjectRequest.SimpleCustomListener<JSONArray>() {
						@Override
						public void onResponse(JSONArray response) {
							Log.v(TAG, "Response to treat : " + response);

							// The transaction is opened before the try, and the commit after the
							// catch runs whether or not parsing failed.
							realm.beginTransaction();

							try {
								List<String> notificationList = new ArrayList<>();
								for (int i = 0; i < response.length() && i < LIMIT_RESULTS; i++) {
									JSONObject notifJson = response.getJSONObject(i);

									RealmNotification realmNotification = realm.createOrUpdateObjectFromJson(RealmNotification.class, notifJson);

									realmNotification.setLastSaveTime(System.currentTimeMillis());

									notificationList.add(realmNotification.getId());
								}
								// The page is appended as a whole after parsing, so a JSON error
								// leaves the cached feed unchanged.
								DataCache.getUserFeed().append(notificationList);
								DataCache.getUserFeed().hasMoreItems = response.length() == LIMIT_RESULTS + 1;
							} catch (JSONException e) {
								Log.e(TAG, "failed parsing json notifications");
							}

							realm.commitTransaction();

							// Update the unread feed flag
							long unreadNotifications = realm.where(RealmNotification.class).equalTo("read", false).count();
							setHasUnreadFeed(unreadNotifications > 0);


							if (callback != null) {
								callback.onResponse(null);
							}
						}
					}, new ErrorRetryListener("FeedRequest", 0, new SimpleCallback<Integer>() {
				@Override
				public void onResponse(Integer iResponse) {
					// A retry calls fetchFeed again, which recomputes the offset from the cache.
					fetchFeed(callback);
				}

				@Override
				public void onError(VolleyError error) {
					if (callback != null) {
						callback.onError(null);
					}
				}
			})).setShouldCache(false), callback);
		}
	}

	// ---------------- //
	// Challenges stuff //
	// ---------------- //
	public void fetchChallenges(final Callback<List<String>> callback, int offset, final Context context) {
		// The response is parsed on a background thread with its own Realm, and the callback then
		// receives every cached challenge id on the main thread through onPostExecute.
		addRequest(new CustomJsonArrayRequest(getHost() + "/challenges/?offset=" + offset + "&limit=" + (LIMIT_RESULTS + 1), new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {

				final JSONArray jsonArrayResponse = response;
				final List<String> newChallengeList = new ArrayList<>();

				new AsyncTask<Void, Void, List<String>>() {
					@Override
					protected List<String> doInBackground(Void... params) {
						// A separate instance is required because this runs off the thread that
						// opened the shared realm field; it is closed in finally.
						Realm realm = Realm.getInstance(context);
						Log.v(TAG, "response (fetchChallenges) : " + jsonArrayResponse);
						try {
							realm.beginTransaction();
							for (int i = 0; i < jsonArrayResponse.length() && i < LIMIT_RESULTS; i++) {
								JSONObject jsonChallenge = (JSONObject) jsonArrayResponse.get(i);

								RealmChallenge challenge = realm.createOrUpdateObjectFromJson(RealmChallenge.class, jsonChallenge);

								// Days from the end date to now, rounded down: negative while the challenge runs.
								int diffDateEnd = (int) Math.floorDiv(System.currentTimeMillis() / 1000 - Long.parseLong(jsonChallenge.getString("dateEnd")), 86400);
								// The day count is stored as text.
								challenge.setDaysLeft(Integer.toString(diffDateEnd));

								challenge.setLastSaveTime(System.currentTimeMillis());
								DataCache.getChallenges().append(challenge.getId());
							}
							// Example: 31 items returned keeps 30 and leaves the challenge list
							// open for the next page.
							DataCache.getChallenges().hasMoreItems = jsonArrayResponse.length() == (LIMIT_RESULTS + 1);
						} catch (JSONException e) {
							e.printStackTrace();
							// This error callback runs on the background thread. The task still
							// returns the cached list afterwards, so onResponse also runs.
							callback.onError(newChallengeList);
						} finally {
							realm.commitTransaction();
							realm.close();
						}
						return new ArrayList<>(DataCache.getChallenges().items);
					}

					@Override
					protected void onPostExecute(List<String> strings) {
						// Runs on the main thread with all challenge ids cached so far.
						callback.onResponse(strings);
					}
				}.execute();

			}
		}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "mission error : " + error);
						callback.onError(null);
					}
				}
		).setShouldCache(false), callback);
	}

	// ------------- //
	// Dish stuff | //
	// ------------- //

	public void fetchDish(final String dishId, final Callback<RealmDish> callback) {
		// This request enables Volley's response cache. The callback receives the managed dish
		// before the transaction is committed.
		addRequest(new CustomJsonObjectRequest(getHost() + "/dishes/" + dishId, new CustomJsonObjectRequest.SimpleCustomListener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						realm.beginTransaction();
						Log.v(TAG, "jsonDish detail before parsing : " + response);
						RealmDish dish = realm.createOrUpdateObjectFromJson(RealmDish.class, response);
						dish.setLastSaveTime(System.currentTimeMillis());
						Log.v(TAG, "jsonDish detail : " + dish);
						callback.onResponse(dish);
						realm.commitTransaction();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onError(null);
					}
				}) {
					@Override
					public String getCacheKey() {
						return super.getPostCacheKey();
					}
				}.setShouldCache(true),
				callback);
	}

	// ----------------- //
	// Comments stuff | //
	// ----------------- //
	/** Load the next comments of a dish, starting after the cached ones */
	public void fetchDishComments(final String dishId, final Callback<List<String>> callback) {

		// Continues the dish's comment list from its cached size. The request enables Volley
		// caching, and the callback receives every cached comment id.
		final CacheResult mcr = DataCache.getDishComments(dishId);

		if (!mcr.hasMoreItems) {
			Log.v(TAG, "reached end for dish comments : " + dishId + " -> " + mcr.items.size() + " comments");
			if (callback != null) {
				callback.onResponse(new ArrayList<String>(mcr.items));
			}
		} else {
			// A comment posted through makeCommentRequest has already been appended, so it shifts
			// this offset by one.
			int offset = mcr.items.size();

			addRequest(new CustomJsonArrayRequest(getHost() + "/dishes/" + dishId + "/comments?offset=" + offset + "&limit=" + (LIMIT_RESULTS + 1),
					new Response.Listener<JSONArray>() { // Success

						@Override
						public void onResponse(JSONArray response) {
							try {
								realm.beginTransaction();
								for (int i = 0; i < response.length() && i < LIMIT_RESULTS; i++) {
									JSONObject json = response.getJSONObject(i);
									RealmComment comment = realm.createOrUpdateObjectFromJson(RealmComment.class, json);
									comment.setLastSaveTime(System.currentTimeMillis());
									DataCache.getDishComments(dishId).append(comment.getId());
								}
								DataCache.getDishComments(dishId).hasMoreItems = response.length() == LIMIT_RESULTS + 1;
								// The callback receives all comment ids cached for the dish, in
								// order.
								callback.onResponse(new ArrayList<>(DataCache.getDishComments(dishId).items));
							} catch (JSONException e) {
								callback.onError(null);
								e.printStackTrace();
							} finally {
								realm.commitTransaction();
							}
						}

					}, new Response.ErrorListener() { // Failure

						@Override
						public void onErrorResponse(VolleyError error) {
							callback.onError(null);
						}
					}).setShouldCache(true),
					callback);
		}
	}

	// ------- //
	// Places stuff //
	// ------- //

	/** Search the places matching the query around the given coordinates, and store their dishes too. */
	public void advancedPlaceSearch(final String query, final String lat, final String lon, final Callback<List<String>> callback, final int loadedItems) {
		// The search is cached per query and coordinates together, so moving to another position
		// starts a separate list.
		if (loadedItems == 0 && !StringUtils.isEmpty(query)) {
			StatUtils.tagEvent(R.string.category_search, R.string.action_place, query);
		}

		final CacheResult mcr = DataCache.getApiV2SearchPlace(query, lat, lon);

		if (!mcr.hasMoreItems) {
			Log.v(TAG, "reached end for search place : " + query + "(" + lat + ", " + lon + ") -> " + mcr.items.size() + " users");
			if (callback != null) {
				callback.onResponse(new ArrayList<String>(mcr.items));
			}
		} else {
			int offset = mcr.items.size();
			// The latitude and longitude are inserted as given; only the query is URL-encoded.
			addRequest(new CustomJsonArrayRequest(getHost() + "/places/search?query=" + URLEncoder.encode(query) + "&lat=" + lat + "&lon=" + lon + "&offset=" + offset + "&limit=" + (LIMIT_RESULTS + 1),
					new Response.Listener<JSONArray>() { // Success

						@Override
						public void onResponse(JSONArray response) {

							Log.v(TAG, "response search place : " + response);

							List<String> suggestedPlaceList = new ArrayList<>();

							try {
								realm.beginTransaction();
								for (int i = 0; i < response.length() && i < LIMIT_RESULTS; i++) {
									JSONObject json = response.getJSONObject(i);

									RealmPlace place = realm.createOrUpdateObjectFromJson(RealmPlace.class, json);

									// On stocke aussi les plats
									JSONArray jsonDishes = json.optJSONArray("dishes");
									// The null check allows places that carry no dishes array.
									for (int j = 0; jsonDishes != null && j < jsonDishes.length(); j++) {
										JSONObject jsonDish = jsonDishes.optJSONObject(j);
										// Embedded dishes are stored and stamped for the purge,
										// but their ids are not added to any cached list.
										RealmDish dish = realm.createOrUpdateObjectFromJson(RealmDish.class, jsonDish.toString());
										dish.setLastSaveTime(System.currentTimeMillis());
									}

									suggestedPlaceList.add(place.getId());

									DataCache.getApiV2SearchPlace(query, lat, lon).append(place.getId());
								}
								DataCache.getApiV2SearchPlace(query, lat, lon).hasMoreItems = response.length() == LIMIT_RESULTS + 1;
								// Only this page's place ids are handed back; on a JSON error the
								// callback receives the ids parsed so far.
								callback.onResponse(suggestedPlaceList);
							} catch (JSONException e) {
								callback.onError(suggestedPlaceList);
								e.printStackTrace();
							} finally {
								realm.commitTransaction();
							}
						}

					}, new Response.ErrorListener() { // Failure

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG, "Error while retrieving the datas (search dishes) : " + error.getMessage());
							callback.onError(null);
						}
					}).setShouldCache(false),
					callback);
		}
	}


	// -------------- //
	// Posting stuff  //
	// -------------- //

	/** Delete the dish on the server, then from the local caches. */
	public void deleteDish(final String dishId, int retryCount, final Callback<RealmDish> callback) {
		// On success the dish is removed from the cached id lists, then from Realm, and the
		// current user id is posted on the bus.
		addRequest(new CustomJsonObjectRequest(Request.Method.DELETE, getHost() + "/dishes/" + dishId, null, new CustomJsonObjectRequest.SimpleCustomListener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.v(TAG, "Delete dish result : " + response);
						// The cached id lists are cleaned before the stored object is deleted.
						DataCache.cleanDish(dishId);

						// Remove the dish from all the concerned caches.
						realm.beginTransaction();
						RealmDish realmPhoto = realm.where(RealmDish.class).equalTo("id", dishId).findFirst();
						realmPhoto.removeFromRealm();
						realm.commitTransaction();

						callback.onResponse(null);
						// Listeners receive the current user's id as the change notification.
						getBus().post(getUserId()); // Notify all the about the data changes
					}
				}, new ErrorRetryListener("deleteDish", retryCount, new SimpleCallback<Integer>() {
					@Override
					public void onResponse(Integer iResponse) {
						deleteDish(dishId, iResponse, callback);
					}

					@Override
					public void onError(VolleyError error) {
						callback.onError(null);
					}
				})).setShouldCache(false),
				callback);
	}

	// --------------------------- //
	// Users you follow stuff //
	// --------------------------- //

	private List<String> getFollow(String userId, boolean isFollowing) {
		// Returns a copy of whichever list was requested.
		return new ArrayList<String>(isFollowing ? DataCache.getUserFollowing(userId).items : DataCache.getUserFollowers(userId).items);
	}

	public void fetchFollow(String userId, boolean isFollowing, Callback<List<String>> callback) {
		// Public entry point; the retry count starts at 0.
		fetchFollow(userId, isFollowing, 0, callback);
	}

	/** Get the users followed by a user, or the users following him. */
	private void fetchFollow(final String userId, final boolean isFollowing, final int retryCount, final Callback<List<String>> callback) {

		// The flag picks one of two cached lists per user: the users they follow or the users
		// following them.
		final CacheResult mcr = isFollowing ? DataCache.getUserFollowing(userId) : DataCache.getUserFollowers(userId);

		if (!mcr.hasMoreItems) {
			Log.v(TAG, "reached end for " + (isFollowing ? "following" : "followers") + " : " + userId + " -> " + mcr.items.size() + " users");
			if (callback != null) {
				callback.onResponse(new ArrayList<String>(mcr.items));
			}
		} else {
			int offset = mcr.items.size();
			Log.v(TAG, "call fetch user " + (isFollowing ? "following" : "followers"));
			addRequest(new CustomJsonArrayRequest(
							getHost() + "/users/" + userId + (isFollowing ? "/following" : "/followers") + "?offset=" + offset + "&limit=" + (LIMIT_RESULTS + 1),
							new Response.Listener<JSONArray>() { // Success

								@Override
								public void onResponse(JSONArray response) {
									realm.beginTransaction();
									for (int i = 0; i < response.length() && i < LIMIT_RESULTS; i++) {
										// optJSONObject returns null for non-object entries, which
										// are skipped without throwing.
										JSONObject json = response.optJSONObject(i);

										if (json != null) {
											RealmUser realmUser = realm.createOrUpdateObjectFromJson(RealmUser.class, json);
											realmUser.setLastSaveTime(System.currentTimeMillis());

											if (isFollowing) {
												DataCache.getUserFollowing(userId).append(realmUser.getId());
											} else {
												DataCache.getUserFollowers(userId).append(realmUser.getId());
											}
										}
									}
									// The end flag is stored on the same list the ids were
									// appended to.
									if (isFollowing) {
										DataCache.getUserFollowing(userId).hasMoreItems = response.length() == LIMIT_RESULTS + 1;
									} else {
										DataCache.getUserFollowers(userId).hasMoreItems = response.length() == LIMIT_RESULTS + 1;
									}
									realm.commitTransaction();

									// The callback receives all ids cached so far for the chosen
									// list.
									callback.onResponse(getFollow(userId, isFollowing));
								}

							}, new ErrorRetryListener("fetchFollow", retryCount, new SimpleCallback<Integer>() { // Failure
						@Override
						public void onResponse(Integer iResponse) {
							fetchFollow(userId, isFollowing, iResponse, callback);
						}

						@Override
						public void onError(VolleyError error) {
							Log.e(TAG, "Error while retrieving the datas  (follow) : " + error);
							callback.onError(null);
						}
					})), callback);
		}
	}

	/** followerId now follows 'userId': the user's followers and followerId's following load again from the start */
	private void appendFollowToUser(String followerId, String userId) {
		DataCache.getUserFollowers(userId).clear();
		DataCache.getUserFollowing(followerId).clear();
	}

	/** followerId no longer follows 'userId': both lists load again from the start */
	private void removeFollowerOfUser(String followerId, String userId) {
		DataCache.getUserFollowers(userId).clear();
		DataCache.getUserFollowing(followerId).clear();
	}

	// social

	/** Follow or unfollow a user on the server. */
	public void makeFollowRequest(final String userId, final boolean isFollow, final int retryCount, final Callback<Boolean> callback) {

		// The same stat category is used for both directions; only the action changes.
		StatUtils.tagEvent(R.string.category_user, isFollow ? R.string.action_follow : R.string.action_unfollow, userId);

		try {
			CustomJsonObjectRequest request;
			CustomJsonObjectRequest.SimpleCustomListener<JSONObject> onRequestSuccess = new CustomJsonObjectRequest.SimpleCustomListener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// The server has confirmed the change, so the local counts are adjusted by
					// one. Users not stored locally are skipped.
					realm.beginTransaction();
					// Update friend field
					RealmUser userToFollow = getUser(userId);
					RealmUser me = getUser(getUserId());
					if (isFollow) {
						if (userToFollow != null) {
							userToFollow.setIsFriend(true);
							int followerCount = userToFollow.getCountFollowers();
							// Example: a user with 12 followers shows 13 after a follow;
							// unfollowing returns it to 12.
							userToFollow.setCountFollowers(followerCount + 1);
						}
						if (me != null) {
							int followingCount = me.getCountFollowing();
							me.setCountFollowing(followingCount + 1);
						}

						// Clearing both cached lists makes the next fetchFollow reload them from
						// the server.
						appendFollowToUser(getUserId(), userId);
					} else {
						if (userToFollow != null) {
							userToFollow.setIsFriend(false);
							int followerCount = userToFollow.getCountFollowers();
							userToFollow.setCountFollowers(followerCount - 1);
						}
						if (me != null) {
							int followingCount = me.getCountFollowing();
							me.setCountFollowing(followingCount - 1);
						}

						removeFollowerOfUser(getUserId(), userId);
					}
					realm.commitTransaction();

					// The bus post comes after the commit, so listeners reading Realm see the new
					// counts.
					getBus().post(getUserId()); // Notify all the about the data changes
					if (callback != null) {
						callback.onResponse(true);
					}
				}
			};

			ErrorRetryListener onRequestFail = new ErrorRetryListener("makeFollowRequest", retryCount, new SimpleCallback<Integer>() {
				@Override
				public void onResponse(Integer iResponse) {
					makeFollowRequest(userId, isFollow, iResponse, callback);
				}

				@Override
				public void onError(VolleyError error) {
					Log.e(TAG, "Error while retrieving the datas : " + error);
					if (callback != null) {
						callback.onError(false);
					}
				}
			});

			// Only the PUT carries the id in a body; the DELETE identifies the user through the
			// URL.
			JSONObject reqParams = new JSONObject();
			reqParams.put("id", userId);
			if (isFollow) {
				request = new CustomJsonObjectRequest(Request.Method.PUT, getHost() + "/users/me/friends/" + userId, reqParams, onRequestSuccess, onRequestFail);
			} else {
				request = new CustomJsonObjectRequest(Request.Method.DELETE, getHost() + "/users/me/friends/" + userId, null, onRequestSuccess, onRequestFail);
			}

			addRequest(request.setShouldCache(false), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Do an action with the server to like or unlike a dish. */
	public void makeYumRequest(final String dishId, final boolean yum, final int retryCount, final Callback<Boolean> callback) {

		// The stat action follows the yum flag: true logs a like and false an unlike.
		StatUtils.tagEvent(R.string.category_dish, yum ? R.string.action_yum : R.string.action_unyum, dishId);

		Request request;
		try {
			// Create the request
			CustomJsonObjectRequest.SimpleCustomListener<JSONObject> onChangeYum = new CustomJsonObjectRequest.SimpleCustomListener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					Log.v(TAG, (yum ? "" : "un") + "yum dish : " + response);
					// The dish must already be in Realm; otherwise the callback gets
					// onError(false) even though the server accepted the change.
					RealmDish dish = getDish(dishId);
					if (dish == null) {
						callback.onError(false);
					} else {
						realm.beginTransaction();
						if (yum) {
							// Update like number
							dish.setIsLike(true);
							// Example: a dish with 4 likes shows 5 after a like; an unlike brings
							// it back to 4.
							dish.setNbLikes(dish.getNbLikes() + 1);
						} else {
							// Update like number
							dish.setIsLike(false);
							dish.setNbLikes(dish.getNbLikes() - 1);
						}
						realm.commitTransaction();
						if (callback != null) {
							callback.onResponse(true);
						}
					}
				}
			};
			ErrorRetryListener onError = new ErrorRetryListener("makeYumRequest", retryCount, new SimpleCallback<Integer>() {
				@Override
				public void onResponse(Integer iResponse) {
					makeYumRequest(dishId, yum, iResponse, callback);
				}

				@Override
				public void onError(VolleyError error) {
					Log.e(TAG, "onError (makeYumRequest) : " + error);
					callback.onError(null);
				}
			});

			// POST : add like on a dish, DELETE : remove it
			JSONObject jsonId = new JSONObject();
			jsonId.put("id", dishId);
			// A like is a POST to the collection with the id in the body, while an unlike is a
			// DELETE on the dish's own URL.
			request = yum ? new CustomJsonPostRequest(getHost() + "/users/me/liked/dishes", jsonId, onChangeYum, onError) :
					new CustomJsonObjectRequest(Request.Method.DELETE, getHost() + "/users/me/liked/dishes" + "/" + dishId, null, onChangeYum, onError);

			addRequest(request.setShouldCache(false), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Do an action with the server to add or remove from the favorites a dish. */
	public void makeFavoriteDishRequest(final String dishId, final boolean isAlreadyDishFavorite, final int retryCount, final Callback<Boolean> callback) {

		// The flag describes the current state, so true logs an unfavorite and false a favorite.
		StatUtils.tagEvent(R.string.category_dish, isAlreadyDishFavorite ? R.string.action_unfav : R.string.action_fav, dishId);

		Request request;
		CustomJsonObjectRequest.SimpleCustomListener<JSONObject> onFav = new CustomJsonObjectRequest.SimpleCustomListener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				Log.v(TAG, "response (makeFavRq) : " + response);

				RealmDish dish = getDish(dishId);

				if (dish == null) {
					callback.onError(false);
				} else {
					realm.beginTransaction();
					if (isAlreadyDishFavorite) {
						// Removes the id from the current user's cached favorite list, the one
						// fetchFavoriteDishes fills.
						DataCache.getUserFavoriteDishes(getUserId()).items.remove(dishId);

						dish.setIsFavorite(false);

						// The callback receives the new favorite state, false after removal and
						// true after adding, and is called before the commit.
						callback.onResponse(false);
					} else {
						DataCache.getUserFavoriteDishes(getUserId()).append(dishId);
						
						dish.setIsFavorite(true);

						callback.onResponse(true);
					}
					realm.commitTransaction();
				}

			}
		};
		ErrorRetryListener onError = new ErrorRetryListener("makeFavoriteDishRequest", retryCount, new SimpleCallback<Integer>() {
			@Override
			public void onResponse(Integer iResponse) {
				makeFavoriteDishRequest(dishId, isAlreadyDishFavorite, iResponse, callback);
			}

			@Override
			public void onError(VolleyError error) {
				Log.e(TAG, "onError (makeFavoriteDishRequest) : " + error);
				callback.onError(null);
			}
		});

		// POST : add a favDish, DELETE : remove it
		JSONObject jsonId = new JSONObject();
		try {
			jsonId.put("id", dishId);
			// An existing favorite is removed with a DELETE on its URL; otherwise it is added with
			// a POST carrying the id.
			request = isAlreadyDishFavorite ?
					new CustomJsonObjectRequest(Request.Method.DELETE, getHost() + "/users/me/favorites/dishes/" + dishId, null, onFav, onError) :
					new CustomJsonPostRequest(getHost() + "/users/me/favorites/dishes", jsonId, onFav, onError);

			addRequest(request.setShouldCache(false), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Do an action with the server to add or remove from the favorites a place. */
	public void makeFavoritePlaceRequest(final String placeId, final boolean isAlreadyPlaceFavorite, final int retryCount, final Callback<Boolean> callback) {

		Log.d("makeFav", "user : " + getUser(getUserId()));
		StatUtils.tagEvent(R.string.category_place, isAlreadyPlaceFavorite ? R.string.action_unfav : R.string.action_fav, placeId);

		Request request;
		CustomJsonObjectRequest.SimpleCustomListener<JSONObject> onFav = new CustomJsonObjectRequest.SimpleCustomListener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, "user when answer : " + getUser(getUserId()));

				realm.beginTransaction();
				// Read inside the transaction so that the counter and list can be changed on the
				// managed user.
				RealmUser user = getUser(getUserId());
				if (user != null) {
					RealmPlace place = realm.where(RealmPlace.class).equalTo("id", placeId).findFirst();

					// Example: 7 favorite places become 6 after a removal and 8 after an addition.
					int favPlaceCount = user.getCountFavoritePlaces();
					
					if (isAlreadyPlaceFavorite) {
						user.setCountFavoritePlaces(favPlaceCount - 1);
					} else {
						user.setCountFavoritePlaces(favPlaceCount + 1);
					}
					Log.v(TAG, "newFavDish : " + user.getCountFavoritePlaces());

					if (isAlreadyPlaceFavorite) {
						// The place is looked up locally; the list edit works on the managed
						// RealmList of the user.
						user.getFavouritePlaces().remove(place);
					} else {
						user.getFavouritePlaces().add(place);
					}
				}

				// Committed even when the user is not stored, and the callback and bus post follow
				// in both cases.
				realm.commitTransaction();
				if (callback != null) {
					callback.onResponse(true);
				}
				
				getBus().post(getUserId()); // Notify all the about the data changes
				
			}
		};
		ErrorRetryListener onError = new ErrorRetryListener("makeFavoritePlaceRequest", retryCount, new SimpleCallback<Integer>() {
			@Override
			public void onResponse(Integer iResponse) {
				makeFavoritePlaceRequest(placeId, isAlreadyPlaceFavorite, iResponse, callback);
			}

			@Override
			public void onError(VolleyError error) {
				Log.e(TAG, "onError (makeFavoritePlaceRequest) : " + error);
				callback.onError(null);
			}
		});

		// POST : add a favPlace, DELETE : remove it
		JSONObject json = new JSONObject();
		try {
			json.put("id", placeId);
			// Place favorites use /users/me/places rather than the favorites path used for dishes.
			request = isAlreadyPlaceFavorite ? 
					new CustomJsonObjectRequest(Request.Method.DELETE, getHost() + "/users/me/places/" + placeId, null, onFav, onError) :
					new CustomJsonPostRequest(getHost() + "/users/me/places", json, onFav, onError);

			addRequest(request.setShouldCache(false), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	// ------------------ //
	// Comment stuff //
	// ------------------ //

	/** Post a comment on a dish. */
	public void makeCommentRequest(final String dishId, final String comment, final int retryCount, final Callback<String> callback) {

		StatUtils.tagEvent(R.string.category_dish, R.string.action_comment, dishId);

		CustomJsonObjectRequest.SimpleCustomListener<JSONObject> onRequestSuccess = new CustomJsonObjectRequest.SimpleCustomListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.v(TAG, "Comment responses : " + response);

				realm.beginTransaction();
				// The server's response is stored as the new comment.
				RealmComment newComment = realm.createOrUpdateObjectFromJson(RealmComment.class, response);

				// Appending here makes the next fetchDishComments continue one item later, so the
				// server does not send this comment again.
				DataCache.getDishComments(dishId).append(newComment.getId());

				// Update the number of displayed comment
				RealmDish dish = getDish(dishId);
				// The comment count is raised by one on the stored dish.
				dish.setNbComments(dish.getNbComments() + 1);
				realm.copyToRealmOrUpdate(dish);
				realm.commitTransaction();

				if (callback != null) {
					// The callback receives the literal "Ok" on success.
					callback.onResponse("Ok");
				}
			}
		};

		ErrorRetryListener onRequestFail = new ErrorRetryListener("makeCommentRequest", retryCount, new SimpleCallback<Integer>() {
			@Override
			public void onResponse(Integer iResponse) {
				makeCommentRequest(dishId, comment, iResponse, callback);
			}

			@Override
			public void onError(VolleyError error) {
				Log.e(TAG, "onError (makeCommentRequest) : " + error);
				// The callback gets an empty string when there is no network response, the
				// "message" field when the body is JSON containing it, and the raw body otherwise.
				String details = "";

				if (error != null && error.networkResponse != null) {
					// The bytes are decoded with the platform default charset.
					details = new String(error.networkResponse.data);

					try {
						JSONObject json = new JSONObject(details);
						details = json.getString("message");
					} catch (JSONException e) {
						// Do nothing. If the field has no been found, the full serialized json object will be return in the error callback.
					}
				}

				callback.onError(details);
			}
		});

		JSONObject body = new JSONObject();
		try {
			// A JSON error here still sends the request, with whatever body was built.
			body.put("comment", comment);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CustomJsonPostRequest request = new CustomJsonPostRequest(getHost() + "/dishes/" + dishId + "/comments", body, onRequestSuccess, onRequestFail);
		addRequest(request.setShouldCache(false), callback);
	}

	// Posting stuff

	/** Send the new dish to the server. */
	public void makePostDishRequest(final JSONObject params, final boolean desactivateNextActivities, final int retryCount, final Callback<RealmDish> callback) {

		// The label records where the post started: home when desactivateNextActivities is true,
		// place otherwise.
		StatUtils.tagEvent(R.string.category_dish, R.string.action_add, desactivateNextActivities ? R.string.label_home : R.string.label_place);

		Log.v(TAG, "post dish : " + params);

		addRequest(new CustomJsonPostRequest(getHost() + "/dishes/", params, new CustomJsonObjectRequest.SimpleCustomListener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.v(TAG, "volley success : " + response);
						realm.beginTransaction();
						RealmDish dish = realm.createOrUpdateObjectFromJson(RealmDish.class, response.toString());
						dish.setLastSaveTime(System.currentTimeMillis());
						realm.commitTransaction();

						// DataCache is updated with the new id only after the commit, so the dish
						// is already stored when cached lists are rebuilt.
						DataCache.cleanAfterPost(dish.getId());
						if (callback != null) {
							callback.onResponse(dish);
						}
					}
				}, new ErrorRetryListener("makePostDishRequest", retryCount, new SimpleCallback<Integer>() {
					@Override
					public void onResponse(Integer iResponse) {
						makePostDishRequest(params, desactivateNextActivities, iResponse, callback);
					}

					@Override
					public void onError(VolleyError error) {
						Log.v(TAG, "volley error (makePostDishRequest)" + error);
						if (callback != null) {
							callback.onError(null);
						}
					}
				})).setShouldCache(false),
				callback);
	}

	// ---------------------- //
	// User managment request | //
	// ---------------------- //

	/** Send the account creation request */
	public void makeCreateAccountRequest(final String firstName, final String lastName, final String email, final String password, String city, final Callback<String> callback) {

		// Logged before the request is sent, whatever its outcome.
		StatUtils.tagEvent(R.string.category_user, R.string.action_signup, "");

		final JSONObject json = new JSONObject();

		try {
			json.put("firstname", firstName);
			json.put("lastname", lastName);
			json.put("email", email);
			json.put("password", password);
			json.put("city", city);
			// The sex field is always sent as 0 on signup.
			json.put("sex", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addRequest(new CustomJsonPostRequest(getHost() + "/users/", json, new CustomJsonObjectRequest.SimpleCustomListener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Log the user
						handleLoginUser(email, password, null, response);
						if (callback != null) {
							callback.onResponse(null);
						}
					}
				}, new CustomJsonObjectRequest.SimpleErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						String errorString = "";

						if (error != null && error.networkResponse != null) {

							try {

								// Expects a body holding an errors object that maps each field
								// name to an array of messages.
								JSONObject json = new JSONObject(new String(error.networkResponse.data)).getJSONObject("errors");

								Iterator<String> it = json.keys();

								while (it.hasNext()) {

									String key = it.next();
									if (json.has(key)) {

										JSONArray a = json.getJSONArray(key);

										for (int i = 0; i < a.length(); i++) {
											// Example: {"errors":{"email":["taken"]}} adds "\n -
											// email : taken"; several fields or messages add one
											// line each.
											errorString += "\n - " + key + " : " + a.getString(i);
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						if (callback != null) {
							// The fixed message gets the detail lines appended only when at least
							// one was parsed.
							if (!TextUtils.isEmpty(errorString)) {
								callback.onError("Une erreur est survenue, veuillez v\u00e9rifier vos param\u00e8tres et r\u00e9essayer ult\u00e9rieurement.\n\nD\u00e9tail:" + errorString);
							} else {
								callback.onError("Une erreur est survenue, veuillez v\u00e9rifier vos param\u00e8tres et r\u00e9essayer ult\u00e9rieurement.");
							}
						}

					}
				}).setShouldCache(false),
				callback);
	}

	// User managment

	/** Log the user in with his login and password, and save them in the shared preferences on success. */
	public void makeConnectRequest(final String login, final String pass, final Callback<JSONObject> callback) {

		// Logged before the request, whatever its outcome.
		StatUtils.tagEvent(R.string.category_user, R.string.action_signin, "");

		// on essaie de le loguer
		JSONObject reqParams = new JSONObject();
		try {
			reqParams.put("username", login);
			reqParams.put("password", pass);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Credentials go in a POST to /users/me; on success handleLoginUser stores them along with
		// the session.
		addRequest(new CustomJsonPostRequest(getHost() + "/users/me", reqParams, new CustomJsonObjectRequest.SimpleCustomListener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						handleLoginUser(login, pass, null, response);

						if (callback != null) {
							callback.onResponse(response);
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "Error while retrieving the datas : " + error.getMessage());
						// A 401 here also logs out and opens LoginActivity.
						redirectToLoginIfNecessary(error);

						if (callback != null) {
							callback.onError(null);
						}
					}
				}).setShouldCache(false),
				callback);
	}

	/** Log the user in with the facebook token, and save the token in the shared preferences on success. */
	public void makeFBConnectRequest(final String token, final Callback<JSONObject> callback) {
		// The token travels in the query string and the body is an empty JSON object.
		addRequest(new CustomJsonObjectRequest(getHost() + "/users/me?token=" + token, new JSONObject(), new CustomJsonObjectRequest.SimpleCustomListener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.v(TAG, "onResponse : " + response);
						// Passing the token with null credentials makes handleLoginUser store the
						// token rather than a username and password.
						handleLoginUser(null, null, token, response);
						if (callback != null) {
							callback.onResponse(response);
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "onError : " + error);
						redirectToLoginIfNecessary(error);
						if (callback != null) {
							callback.onError(null);
						}
					}
				}).setShouldCache(false),
				callback);
	}

	/**
	 * Only a 401 status reacts: it shows a toast, calls logout(false) so the username stays
	 * stored, and opens LoginActivity.
	 */
	private void redirectToLoginIfNecessary(VolleyError error) {
		if (error != null && error.networkResponse != null) {
			String details = new String(error.networkResponse.data);

			Log.e(TAG, "Error at login: " + error.networkResponse.statusCode + " -->> " + details);
			if (error.networkResponse.statusCode == 401) {
				Toast.makeText(ctx, "Une erreur est survenue, veuillez vous reconnecter s'il vous plait.", Toast.LENGTH_SHORT).show();
				DataService.get().logout(false);

				final Intent intent = new Intent(ctx, LoginActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity
				// context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.getApplicationContext().startActivity(intent);
			}
		}
	}

	/**
	 * Stores either the credentials or the token, then the session token and user id, then upserts
	 * the user object from the login response.
	 */
	private void handleLoginUser(final String login, final String pass, final String fbToken, final JSONObject userLogin) {
		// Save the user & password in the shared prefs
		if (TextUtils.isEmpty(fbToken)) {
			saveInSharedPreferences(USERNAME, login);
			saveInSharedPreferences(PASSWORD, pass);
		} else {
			setFBAccessToken(fbToken);
		}

		// optString gives an empty string when the field is missing, which leaves isLogged()
		// false.
		String sessionToken = userLogin.optString("sessionToken");
		setSessionToken(sessionToken);
		String userId = userLogin.optString("id");
		setUserId(userId);

		long sessionExpirationTime = userLogin.optLong("sessionExpirationTime");
		long serverTime = userLogin.optLong("serverTime");

		Log.v(TAG, "userLogin responses for user : " + userId);

		realm.beginTransaction();
		// The login response is also the user's profile, so it is upserted as a RealmUser.
		realm.createOrUpdateObjectFromJson(RealmUser.class, userLogin);
		realm.commitTransaction();
	}

	/**
	 * <p>
	 * Refresh the user session by logging in again, with the facebook token if the user is a FB user, with the stored credentials otherwise.
	 *
	 * @param simpleCallback
	 *            callback with the result of the request
	 */
	public void refreshSession(final SimpleCallback<Object> simpleCallback) {
		// The stored token decides the path; the DataCache reset runs only after the new login
		// succeeds.
		if (!isUserFBConnected()) {
			makeConnectRequest(retrieveFromSharedPreferences(USERNAME), retrieveFromSharedPreferences(PASSWORD), new SimpleCallback<JSONObject>() {
				@Override
				public void onResponse(JSONObject userLogin) {
					// Cached id lists are reset before the caller hears about the new session.
					DataCache.cleanOnLogin();

					// Call the simple listener.
					simpleCallback.onResponse(userLogin);
				}

				@Override
				public void onError(JSONObject userLogin) {
					// Call the simple listener.
					simpleCallback.onError(userLogin);
				}
			});
		} else {
			makeFBConnectRequest(retrieveFromSharedPreferences(FACEBOOK_TOKEN), new SimpleCallback<JSONObject>() {
				@Override
				public void onResponse(JSONObject userLogin) {
					DataCache.cleanOnLogin();

					// Call the simple listener.
					simpleCallback.onResponse(userLogin);
				}

				@Override
				public void onError(JSONObject userLogin) {
					// Call the simple listener.
					simpleCallback.onError(userLogin);
				}
			});
		}
	}

	/**
	 * Registers the given registration id with a deviceId from getDeviceId, through a PUT,
	 * retrying through ErrorRetryListener.
	 */
	public void sendRegisterId(final String regId, final int retryCount, final Callback<String> callback) {
		JSONObject json = new JSONObject();
		try {
			json.put("deviceId", getDeviceId());
			json.put("registrationId", regId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		addRequest(new CustomJsonPostRequest(Request.Method.PUT, getHost() + "/users/me/register/android", json,

				new CustomJsonObjectRequest.SimpleCustomListener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						callback.onResponse(null);
					}

				}, new ErrorRetryListener("sendRegId", retryCount, new SimpleCallback<Integer>() {
					@Override
					public void onResponse(Integer iResponse) {
						sendRegisterId(regId, iResponse, callback);
					}

					@Override
					public void onError(VolleyError error) {
						// The final failure is reported with the string "Error".
						callback.onError("Error");
					}
				})).setShouldCache(false),
				callback);
	}

	/**
	 * Sends the editable profile fields as a PUT to /users/me and upserts the returned user.
	 */
	public void editProfile(RealmUser user, final Callback<String> callback) {
		JSONObject json = new JSONObject();

		try {
			json.put("displayname", user.getDisplayname());
			json.put("firstname", user.getFirstname());
			json.put("lastname", user.getLastname());
			json.put("phone", user.getPhone());
			json.put("bio", user.getBio());
			json.put("sex", user.getSex());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addRequest(new CustomJsonPostRequest(Request.Method.PUT, getHost() + "/users/me", json, new CustomJsonObjectRequest.SimpleCustomListener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.v(TAG, "response user update : " + response);
						try {
							// The local update happens only when the response carries a non-empty
							// id; otherwise no callback runs. A missing id throws and reaches
							// onError with the exception message.
							if (!TextUtils.isEmpty(response.getString("id"))) {
								realm.beginTransaction();

								final RealmUser user = realm.createOrUpdateObjectFromJson(RealmUser.class, response);

								// The phone field is cleared when the response doesn't contain it
                                if (!response.has("phone")) {
                                    user.setPhone("");
                                }
                                // Stamped so the five-day purge counts the profile as fresh.
                                user.setLastSaveTime(System.currentTimeMillis());
								realm.commitTransaction();

								if (callback != null) {
									callback.onResponse(null);
								}
							}
						} catch (JSONException e) {

							callback.onError(e.getMessage());
						}
						// Posted after either outcome of the response handling, including the
						// error path.
						getBus().post(getUserId()); // Notify all the about the data changes
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// getMessage may be null, and the callback then receives null.
						callback.onError(error.getMessage());
					}
				}).setShouldCache(false),
				callback);
	}

	public void fetchFacebookFriends(Callback<List<String>> callback) {
		// Public entry point; the retry count starts at 0.
		fetchFacebookFriends(0, callback);
	}

	/** Add the facebook user's friends already on the application*/
	private void fetchFacebookFriends(final int retryCount, final Callback<List<String>> callback) {

		// The offset comes from the cached list size, and each call goes to the network without
		// checking hasMoreItems.
		addRequest(new CustomJsonArrayRequest(getHost() + "/users/me/friends/facebook?offset=" + DataCache.getFacebookFriends().items.size() + "&limit=" + (LIMIT_RESULTS + 1),
				new CustomJsonObjectRequest.SimpleCustomListener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						Log.v(TAG, "facebook friends : " + response);
						try {
							realm.beginTransaction();

							for (int i = 0; i < response.length() && i < LIMIT_RESULTS; i++) {

								// Non-object entries are skipped rather than failing the whole
								// page.
								if (response.optJSONObject(i) != null) {
									JSONObject userJson = response.getJSONObject(i);
									RealmUser realmUser = realm.createOrUpdateObjectFromJson(RealmUser.class, userJson);
									realmUser.setLastSaveTime(System.currentTimeMillis());
									DataCache.getFacebookFriends().append(realmUser.getId());
								}
							}
							DataCache.getFacebookFriends().hasMoreItems = response.length() == LIMIT_RESULTS + 1;
							realm.commitTransaction();
						} catch (JSONException e) {
							e.printStackTrace();
							// On a JSON error this page's Realm writes are rolled back instead of
							// committed.
							realm.cancelTransaction();
						}
						// The callback runs after either outcome and receives every cached friend
						// id.
						callback.onResponse(new ArrayList<>(DataCache.getFacebookFriends().items));
					}
				}, new ErrorRetryListener("fetchFacebookFriends", retryCount, new SimpleCallback<Integer>() {
							@Override
							public void onResponse(Integer iResponse) {
								fetchFacebookFriends(iResponse, callback);
							}

							@Override
							public void onError(VolleyError error) {
								Log.e(TAG, "Error while retrieving facebook friends : " + error);
								callback.onError(null);
							}
						}
				)).setShouldCache(false),
				callback);
	}

	public void fetchContactFriends(String[] emails, Callback<List<String>> callback) {
		// Public entry point; the retry count starts at 0.
		fetchContactFriends(emails, 0, callback);
	}

	/** Add the user contact's friends already on the application*/
	private void fetchContactFriends(final String[] emails, final int retryCount, final Callback<List<String>> callback) {

		// Joins the emails with ';' and then drops the trailing separator. Example: a@x and b@y
		// give "a@x;b@y;", then "a@x;b@y".
		String emailsComplete = "";
		for (String anEmail : emails) {
			emailsComplete += anEmail + ";";
		}

		// An empty array gives an empty string and one empty email gives ";", both ending early
		// with onResponse(null) and no request.
		if (TextUtils.isEmpty(emailsComplete) || emailsComplete.length() <= 2) {
			callback.onResponse(null);
			return;
		}

		emailsComplete = emailsComplete.substring(0, emailsComplete.length() - 1);

		// The joined list is URL-encoded, and the offset continues after the cached contact
		// friends.
		addRequest(
				new CustomJsonArrayRequest(getHost() + "/users/me/friends/contacts?emails=" + URLEncoder.encode(emailsComplete) + "&offset=" + DataCache.getContactFriends().items.size() + "&limit=" + (LIMIT_RESULTS + 1), new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						Log.v(TAG, "contacts friends: " + response);
						try {
							realm.beginTransaction();
							for (int i = 0; i < response.length() && i < LIMIT_RESULTS; i++) {

								if (response.optJSONObject(i) != null) {
									JSONObject userJson = response.getJSONObject(i);

									// getString throws when the id field is missing, which rolls
									// back the page in the catch.
									String userId = userJson.getString("id");

									if (!TextUtils.isEmpty(userId)) {

										RealmUser user = realm.createOrUpdateObjectFromJson(RealmUser.class, userJson.toString());
										user.setLastSaveTime(System.currentTimeMillis());
										DataCache.getContactFriends().append(userId);
									}
								}
							}
							DataCache.getContactFriends().hasMoreItems = response.length() == LIMIT_RESULTS + 1;
							realm.commitTransaction();
						} catch (JSONException e) {
							e.printStackTrace();
							realm.cancelTransaction();
						}
						// Every cached contact friend id is returned after either outcome.
						callback.onResponse(new ArrayList<>(DataCache.getContactFriends().items));
					}
				}, new ErrorRetryListener("fetchContactFriends", retryCount, new SimpleCallback<Integer>() {
							@Override
							public void onResponse(Integer iResponse) {
								fetchContactFriends(emails, iResponse, callback);
							}

							@Override
							public void onError(VolleyError error) {
								Log.e(TAG, "Error while retrieving contacts friends : " + error);
								callback.onError(null);
							}
						}
				)).setShouldCache(false),
				callback);
	}

	public void fetchSuggestFriends(Callback<List<String>> callback) {
		// Public entry point; the retry count starts at 0.
		fetchSuggestFriends(0, callback);
	}

	/** Add the suggested friends*/
	private void fetchSuggestFriends(final int retryCount, final Callback<List<String>> callback) {
		// Continues after the cached suggestions, with no end check before the request.
		addRequest(new CustomJsonArrayRequest(getHost() + "/users/me/friends/suggest?offset=" + DataCache.getSuggestedFriends().items.size() + "&limit=" + (LIMIT_RESULTS + 1),
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						Log.v(TAG, "onResponse (suggested friends) : " + response);

						try {
							realm.beginTransaction();
							for (int i = 0; i < response.length() && i < LIMIT_RESULTS; i++) {

								if (response.optJSONObject(i) != null) {
									JSONObject userJson = response.getJSONObject(i);

									// Entries without an id are skipped, since the upsert needs
									// the primary key.
									if (userJson.has("id")) {
										RealmUser realmUser = realm.createOrUpdateObjectFromJson(RealmUser.class, userJson);
										realmUser.setLastSaveTime(System.currentTimeMillis());
										DataCache.getSuggestedFriends().append(realmUser.getId());
									}
								}
							}
							DataCache.getSuggestedFriends().hasMoreItems = response.length() == LIMIT_RESULTS + 1;
							realm.commitTransaction();
						} catch (JSONException e) {
							e.printStackTrace();
							realm.cancelTransaction();
						}
						// The callback runs after either outcome with all cached suggestion ids.
						callback.onResponse(new ArrayList<>(DataCache.getSuggestedFriends().items));
					}
				}, new ErrorRetryListener("fetchSuggestFriends", retryCount, new SimpleCallback<Integer>() {
							@Override
							public void onResponse(Integer iResponse) {
								fetchSuggestFriends(iResponse, callback);
							}

							@Override
							public void onError(VolleyError error) {
								Log.e(TAG, "Error while retrieving suggested friends : " + error);
								callback.onError(null);
							}
						}
				)).setShouldCache(false),
				callback);
	}

	public static String resizeChallengesImages(String picture) {
		// Fills the size and quality placeholders of a picture URL. Example:
		// ".../{size}/{quality}.jpg" becomes ".../1024x600/80.jpg".
		return picture.replace("{size}", "1024x600").replace("{quality}", "80");
	}

	public static String resizeProfileImages(String picture) {
		// Same substitution as for challenges but with a 320x320 size, so "{size}" becomes
		// "320x320".
		return picture.replace("{size}", "320x320").replace("{quality}", "80");
	}

}
