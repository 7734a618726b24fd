/*
 * Stores one place as a Realm row keyed by id, with contact details, a rating, a dish count, a
 * distance and a favourite flag, all read through getters.
 */
package com.telsanex.foodreporter.datas.beans;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A place (restaurant or takeaway) in the Realm database. distanceInKm is measured from the point
 * of the search that returned it.
 */
public class RealmPlace extends RealmObject {

    @PrimaryKey
    private String id;
    private String name;
    private String address;
    private String city;
    private String country;
    private String phone;
    private int rate;
    private int countDishes;
    /**
     * With one row per id, a place holds a single distance, whichever search it is shown for.
     */
    private double distanceInKm;
    private boolean isFavorite;

    private long lastSaveTime;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getPhone() {
        return phone;
    }

    public int getRate() {
        return rate;
    }

    public int getCountDishes() {
        return countDishes;
    }

    public double getDistanceInKm() {
        return distanceInKm;
    }

    public boolean isFavorite() {
        return isFavorite;
    }
}
