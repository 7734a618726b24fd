/*
 * Fills a header layout from profile, restaurant or challenge data: every public setter passes a
 * resource id to one of two private helpers, which find that child in this view's subtree and set
 * its text or load its image through the app-wide Volley image loader.
 */
package com.telsanex.foodreporter.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataService;

/**
 * Header of the profile, restaurant and challenge screens and of the Discover cards. Each layout
 * holds only some of the views, so a setter whose view is absent does nothing.
 */
public class HeaderView extends FrameLayout {

    public HeaderView(Context context) {
        super(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The lookup runs on this view's children, so every call does nothing until a layout is
     * inflated into it; a view found under the id that is not a TextView throws
     * ClassCastException.
     */
    private void setText(int id, CharSequence text) {
        TextView view = (TextView) findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }

    private void setImageUrl(int id, String url) {
        NetworkImageView view = (NetworkImageView) findViewById(id);
        if (view != null) {
            view.setImageUrl(url, DataService.getVolleyImageLoader());
        }
    }

    public void setTitle(CharSequence title) {
        setText(R.id.tv_title, title);
    }

    /**
     * Writes the same tv_title view as setTitle, so the later call wins.
     */
    public void setChallengeTitle(CharSequence title) {
        setText(R.id.tv_title, title);
    }

    public void setAvatarUrl(String url) {
        setImageUrl(R.id.iv_avatar, url);
    }

    public void setBackGroundUrl(String url) {
        setImageUrl(R.id.iv_bg_profile, url);
    }

    /**
     * The btn_ ids are cast to TextView, so each must name a TextView or a subclass such as
     * Button.
     */
    public void setBtnFavorites(CharSequence text) {
        setText(R.id.btn_favorites, text);
    }

    public void setBtnFollowers(CharSequence text) {
        setText(R.id.btn_followers, text);
    }

    public void setBtnFollowing(CharSequence text) {
        setText(R.id.btn_following, text);
    }

    public void setBtnLocation(CharSequence text) {
        setText(R.id.btn_location, text);
    }

    public void setBtnPhone(CharSequence text) {
        setText(R.id.btn_phone, text);
    }
}
