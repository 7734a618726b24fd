/*
 * A form for entering a new place by hand, returned as a JSON string to the calling activity.
 * addPlace reads each field, whether plain or wrapped in a floating-label view, and returns the
 * JSON in the "place" extra with result code 123. PostChoosePlaceActivity starts this screen with
 * request code 122 and expects that result code.
 */
package com.telsanex.foodreporter.ui.activity.photo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.telsanex.android.ui.activity.BaseActivity;
import com.telsanex.foodreporter.R;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class PostAddPlaceActivity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_scale_out);
    }

    @Override
    protected String getPageName() {
        return getString(R.string.tag_page_add_dish_newplace);
    }

    public void addPlace(View view) {
        JSONObject place = new JSONObject();
        try {
            // Id "0" and source "new" mark a place typed in here. Places chosen from the list
            // carry their stored id and an empty source.
            place.put("place_id","0");
            place.put("place_title", getFloatableEditTextText(R.id.et_name));
            place.put("place_phone", getFloatableEditTextText(R.id.et_phone));
            place.put("place_address", getFloatableEditTextText(R.id.et_address));
            place.put("place_city", getFloatableEditTextText(R.id.et_city));
            // The country field goes under "place_state", the same key the chooser uses for a
            // place's country.
            place.put("place_state", getFloatableEditTextText(R.id.et_country));
            place.put("place_source", "new");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra("place", place.toString());
        setResult(123,returnIntent);
        finish();
    }

    /**
     * Takes the inner EditText of a FloatLabeledEditText, or casts the view directly when it is a
     * plain EditText.
     */
    private String getFloatableEditTextText(int id) {
        View view = findViewById(id);
        EditText editText;
        if (view instanceof FloatLabeledEditText) {
            editText = ((FloatLabeledEditText) view).getEditText();
        } else {
            editText = (EditText) view;
        }
        return editText.getText().toString();
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_post_add_place;
    }


    @Override
    public void finish() {
        super.finish();
        // Reverses the entry animation from onCreate.
        overridePendingTransition(R.anim.fade_scale_in,R.anim.slide_out_right);
    }

}
