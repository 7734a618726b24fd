/*
 * A dish as stored by Realm, held in plain fields with getters and setters. It links to one
 * RealmPlace and one RealmUser author, and holds a RealmList of liking users. It also keeps draft
 * state, image data, and flags for the current user's favorite and like status.
 */
package com.telsanex.foodreporter.datas.beans;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * un objet de type Dish en base de données Realm
 *
 */
public class RealmDish extends RealmObject {

    /**
     * These are the string values meant for placeType. setPlaceType does not check its argument
     * against them, so any string is stored.
     */
    public static final String PLACETYPE_HOMEMADE = "homemade";
    public static final String PLACETYPE_TAKEAWAY = "takeaway";
    public static final String PLACETYPE_RESTAURANT = "restaurant";

    /**
     * Realm enforces that id is unique among stored dishes, so a second object with the same id
     * cannot be inserted as a new row.
     */
    @PrimaryKey
    private String id;
    private String review;
    private String name;
    private int nbComments;
    private int nbLikes;
    private long date;

    /**
     * Price is a bare int, and currency is kept apart in its own field. Anything that reads or
     * shows a price has to pair the two.
     */
    private int price;
    private int prepTime;
    private String currency;
    private int rate;
    private String placeType;
    private int difficulty;

    /**
     * Raw image bytes stored in the database row itself, apart from the imageLD and imageHD
     * strings.
     */
    private byte[] postImage;

    /**
     * A link to another Realm object. Setting it to null only removes the link and does not delete
     * the place.
     */
    private RealmPlace place;

    /**
     * Drafts are flagged here, and lastSaveTime records when one was last saved. Nothing in this
     * class updates lastSaveTime, so callers must set it.
     */
    private boolean draft;
    private long lastSaveTime;

    private String imageLD;
    private String imageHD;

    /**
     * The author is a single link, while likers is a RealmList that is null until set.
     */
    private RealmUser user;
    private RealmList<RealmUser> likers;

    /**
     * Per-user state kept on the shared dish row. Its getters and setters use
     * isFavorite()/setIsFavorite and isLike()/setIsLike.
     */
    private boolean facebookCheck;
    private boolean isFavorite;
    private boolean isLike;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getReview() {
        return review;
    }
    public void setReview(String review) {
        this.review = review;
    }

    public int getNbComments() {
        return nbComments;
    }
    public void setNbComments(int nbComments) {
        this.nbComments = nbComments;
    }

    public int getNbLikes() {
        return nbLikes;
    }
    public void setNbLikes(int nbLikes) {
        this.nbLikes = nbLikes;
    }

    public void setDate(long date) {
        this.date = date;
    }
    public long getDate() {
        return date;
    }

    public byte[] getPostImage() {
        return postImage;
    }

    public void setPostImage(byte[] postImage) {
        this.postImage = postImage;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getPrepTime() {
        return prepTime;
    }

    public void setPrepTime(int prepTime) {
        this.prepTime = prepTime;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public RealmPlace getPlace() {
        return place;
    }

    public void setPlace(RealmPlace place) {
        this.place = place;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * The getter uses the get prefix, unlike the other boolean getters, which use is.
     */
    public boolean getFacebookCheck() {
        return facebookCheck;
    }

    public void setFacebookCheck(boolean facebookCheck) {
        this.facebookCheck = facebookCheck;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public boolean isLike() {
        return isLike;
    }

    public void setIsLike(boolean isLike) {
        this.isLike = isLike;
    }

    public String getImageHD() {
        return imageHD;
    }

    public void setImageHD(String imageHD) {
        this.imageHD = imageHD;
    }

    public String getImageLD() {
        return imageLD;
    }

    public void setImageLD(String imageLD) {
        this.imageLD = imageLD;
    }

    public RealmUser getUser() {
        return user;
    }

    public void setUser(RealmUser user) {
        this.user = user;
    }

    public RealmList<RealmUser> getLikers() {
        return likers;
    }

    public void setLikers(RealmList<RealmUser> likers) {
        this.likers = likers;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public long getLastSaveTime() {
        return lastSaveTime;
    }

    public void setLastSaveTime(long lastSaveTime) {
        this.lastSaveTime = lastSaveTime;
    }


    public String getPlaceType() {
        return placeType;
    }

    public void setPlaceType(String placeType) {
        this.placeType = placeType;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }
}
