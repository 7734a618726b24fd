/*
 * Stores one user as a Realm row keyed by id. It holds profile fields, the relation to the viewer,
 * counters, and a list of favourite places linked to RealmPlace rows. id, image and
 * countFavoriteDishes have getters only, while most other fields also have setters.
 */
package com.telsanex.foodreporter.datas.beans;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A user in the Realm database. isFriend and the counts are as the logged-in member sees them.
 */
public class RealmUser extends RealmObject {

    /**
     * The primary key makes Realm keep one row per id.
     */
    @PrimaryKey
    private String id;
    private String displayname;
    private String firstname;
    private String lastname;
    private String image;
    private String bio;
    private String phone;
    private int sex;

    private boolean isFriend;
    /**
     * The counters are stored apart from favouritePlaces, so countFavoritePlaces is not derived
     * from the list's size, and the two can differ unless both are updated.
     */
    private int countFollowers;
    private int countFollowing;
    private int countFavoriteDishes;
    private int countFavoritePlaces;
    /**
     * Starts as an empty list, so a user not yet stored in Realm returns a list, not null, from
     * getFavouritePlaces.
     */
    private RealmList<RealmPlace> favouritePlaces = new RealmList<RealmPlace>();

    private long lastSaveTime;

    public String getId() {
        return id;
    }

    public String getDisplayname() {
        return displayname;
    }
    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public String getFirstname() {
        return firstname;
    }
    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }
    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getImage() {
        return image;
    }

    public String getBio() {
        return bio;
    }
    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getPhone() {
        return phone;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getSex() {
        return sex;
    }
    public void setSex(int sex) {
        this.sex = sex;
    }

    public boolean isFriend() {
        return isFriend;
    }
    /**
     * The setter is named setIsFriend while the getter is isFriend().
     */
    public void setIsFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    public int getCountFollowers() {
        return countFollowers;
    }
    public void setCountFollowers(int countFollowers) {
        this.countFollowers = countFollowers;
    }

    public int getCountFollowing() {
        return countFollowing;
    }
    public void setCountFollowing(int countFollowing) {
        this.countFollowing = countFollowing;
    }

    public int getCountFavoriteDishes() {
        return countFavoriteDishes;
    }

    public int getCountFavoritePlaces() {
        return countFavoritePlaces;
    }
    public void setCountFavoritePlaces(int countFavoritePlaces) {
        this.countFavoritePlaces = countFavoritePlaces;
    }

    public RealmList<RealmPlace> getFavouritePlaces() {
        return favouritePlaces;
    }

    public void setLastSaveTime(long lastSaveTime) {
        this.lastSaveTime = lastSaveTime;
    }
}
