/*
 * Stores one notifications-feed entry as a Realm row keyed by id, with text, a long date, a read
 * flag and a linked RealmUser. Only lastSaveTime has a setter here.
 */
package com.telsanex.foodreporter.datas.beans;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An entry of the user's notifications feed in the Realm database.
 */
public class RealmNotification extends RealmObject {

    @PrimaryKey
    private String id;
    private String text;
    private long date;
    private boolean read;
    private RealmUser user;

    private long lastSaveTime;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public long getDate() {
        return date;
    }

    public RealmUser getUser() {
        return user;
    }

    public void setLastSaveTime(long lastSaveTime) {
        this.lastSaveTime = lastSaveTime;
    }
}
