/*
 * Stores one challenge as a Realm row keyed by id, read through getters. From outside, only
 * daysLeft and lastSaveTime can be changed.
 */
package com.telsanex.foodreporter.datas.beans;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A challenge in the Realm database. daysLeft is negative while the challenge runs.
 */
public class RealmChallenge extends RealmObject {

    @PrimaryKey
    private String id;
    private String title;
    private String subtitle;
    private String tag;
    private String image;
    private String link;
    /**
     * Kept as text, so it has to be parsed before its sign can be tested.
     */
    private String daysLeft;
    private boolean isWinners;

    /**
     * Has a setter and no getter here; Realm queries can still read the field by its name.
     */
    private long lastSaveTime;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTag() {
        return tag;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getDaysLeft() {
        return daysLeft;
    }
    public void setDaysLeft(String daysLeft) {
        this.daysLeft = daysLeft;
    }

    public boolean isWinners() {
        return isWinners;
    }

    public void setLastSaveTime(long lastSaveTime) {
        this.lastSaveTime = lastSaveTime;
    }
}
