/*
 * Maps string keys to the CacheResult of one screen list. Each named getter builds a key from a
 * fixed prefix and its arguments, then goes through get, which swaps an absent or expired entry
 * for a new, empty one. The clean methods prune ids or drop entries after a deletion, a post, a
 * login or low memory. Every access to the map goes through static synchronized methods.
 */
package com.telsanex.foodreporter.datas;

import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.datas.beans.RealmDish;
import com.telsanex.foodreporter.datas.beans.RealmNotification;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The lists of ids that the screens show, kept by key. A list is made on first use and made anew
 * once it has expired; the objects themselves are in Realm.
 */
public class DataCache {

    /**
     * Keys look like "userDishes/42". The same CacheResult object is handed to every caller, so
     * filling its items changes what later calls see.
     */
    private static final Map<String, CacheResult<String>> lists = new HashMap<String, CacheResult<String>>();

    private static synchronized CacheResult<String> get(String key) {
        CacheResult<String> result = lists.get(key);
        // An expired result is replaced, not refreshed, so code still holding the old object fills
        // a list that is no longer in the map.
        if (result == null || result.isExpired()) {
            result = new CacheResult<String>();
            result.key = key;
            lists.put(key, result);
        }
        return result;
    }

    public static CacheResult<String> getUserActivity() {
        return get("activity");
    }

    public static CacheResult<String> getUserDishes(String userId) {
        return get("userDishes/" + userId);
    }

    public static CacheResult<String> getPlaceDishes(String placeId) {
        return get("placeDishes/" + placeId);
    }

    public static CacheResult<String> getApiV2DishSearchRecipe(String query) {
        return get("recipes/" + query);
    }

    public static CacheResult<String> getApiV2DishSearch(String query) {
        return getApiV2DishSearch(query, "");
    }

    public static CacheResult<String> getApiV2DishSearch(String query, String filter) {
        // The one-argument form gives a key such as "dishes/pizza/" with a trailing slash; each
        // filter gets a separate list.
        return get("dishes/" + query + "/" + filter);
    }

    public static CacheResult<String> getChallengeDishes(String challengeId) {
        return get("challengeDishes/" + challengeId);
    }

    public static CacheResult<String> getUserFavoriteDishes(String userId) {
        return get("favoriteDishes/" + userId);
    }

    public static CacheResult<String> getUserFavoritePlaces(String userId) {
        return get("favoritePlaces/" + userId);
    }

    public static CacheResult<String> getApiV2SearchUser(String query) {
        return get("users/" + query);
    }

    public static CacheResult<String> getUserFeed() {
        return get("feed");
    }

    public static CacheResult<String> getChallenges() {
        return get("challenges");
    }

    public static CacheResult<String> getDishComments(String dishId) {
        return get("comments/" + dishId);
    }

    public static CacheResult<String> getApiV2SearchPlace(String query, String lat, String lon) {
        // The coordinates enter the key as given, so a different position string makes a new list.
        return get("places/" + query + "/" + lat + "/" + lon);
    }

    public static CacheResult<String> getUserFollowing(String userId) {
        return get("following/" + userId);
    }

    public static CacheResult<String> getUserFollowers(String userId) {
        return get("followers/" + userId);
    }

    public static CacheResult<String> getFacebookFriends() {
        return get("facebookFriends");
    }

    public static CacheResult<String> getContactFriends() {
        return get("contactFriends");
    }

    public static CacheResult<String> getSuggestedFriends() {
        return get("suggestedFriends");
    }

    /**
     * These two read single objects from DataService, not from the map.
     */
    public static RealmDish getDish(String dishId) {
        return DataService.get().getDish(dishId);
    }

    public static RealmNotification getUserFeed(String notificationId) {
        return DataService.get().getNotification(notificationId);
    }

    /** Removes a deleted dish from every list. */
    public static synchronized void cleanDish(String dishId) {
        for (CacheResult<String> result : lists.values()) {
            result.items.remove(dishId);
        }
    }

    /** Drops the lists that must now show the new dish, so they load again from the start. */
    public static synchronized void cleanAfterPost(String dishId) {
        // Only the current DataService user's dish list is dropped; other users' lists, the feed
        // and the activity lists are kept.
        String userDishes = "userDishes/" + DataService.get().getUserId();
        for (Iterator<String> it = lists.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            if (key.equals(userDishes) || key.startsWith("dishes/") || key.startsWith("recipes/")
                    || key.startsWith("placeDishes/") || key.startsWith("challengeDishes/")) {
                // Removing through the iterator lets entries be deleted while the key set is being
                // walked.
                it.remove();
            }
        }
    }

    /**
     * Everything is dropped because lists such as the feed and the activity are not keyed by user.
     */
    public static synchronized void cleanOnLogin() {
        lists.clear();
    }

    public static synchronized void onLowMemory() {
        lists.clear();
    }
}
