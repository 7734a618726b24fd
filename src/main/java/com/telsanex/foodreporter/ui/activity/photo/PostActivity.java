package com.telsanex.foodreporter.ui.activity.photo;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.telsanex.android.ui.activity.VolleyBaseActivity;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.RealmDish;
import com.telsanex.foodreporter.ui.activity.DishActivity;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a new dish: its photo (the cropped "source", or the draft "id"), name, review, type,
 * place, rating and price. It is posted, or kept as a draft. A "challengeTag" extra starts the
 * review, so the dish enters that challenge.
 */
public class PostActivity extends VolleyBaseActivity {

    private static final int REQUEST_PLACE = 120;
    private static final String[] PLACE_TYPES = {RealmDish.PLACETYPE_RESTAURANT, RealmDish.PLACETYPE_TAKEAWAY, RealmDish.PLACETYPE_HOMEMADE};

    private byte[] image;
    private String draftId;
    private JSONObject place;

    private EditText name;
    private EditText review;
    private EditText price;
    private Spinner type;
    private RatingBar rating;
    private Button placeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(getString(R.string.post_title));
        name = (EditText) findViewById(R.id.et_name);
        review = (EditText) findViewById(R.id.et_review);
        price = (EditText) findViewById(R.id.et_price);
        type = (Spinner) findViewById(R.id.spinner_type);
        rating = (RatingBar) findViewById(R.id.rb_rating);
        placeButton = (Button) findViewById(R.id.btn_place);

        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                placeButton.setVisibility(RealmDish.PLACETYPE_HOMEMADE.equals(PLACE_TYPES[position]) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        placeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(PostActivity.this, PostChoosePlaceActivity.class), REQUEST_PLACE);
            }
        });
        findViewById(R.id.btn_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post(v);
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDraft();
            }
        });

        if (getIntent().hasExtra("id")) {
            restoreDraft(getIntent().getStringExtra("id"));
        } else {
            image = readImage(Uri.parse(getIntent().getStringExtra("source")));
            if (getIntent().hasExtra("challengeTag")) {
                review.setText(getIntent().getStringExtra("challengeTag") + " ");
            }
        }
        if (image != null) {
            ((ImageView) findViewById(R.id.iv_dish)).setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        }
    }

    private byte[] readImage(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            showCommonError();
            return null;
        }
    }

    private void restoreDraft(String id) {
        RealmDish draft = Realm.getInstance(this).where(RealmDish.class).equalTo("id", id).findFirst();
        draftId = id;
        image = draft.getPostImage();
        name.setText(draft.getName());
        review.setText(draft.getReview());
        type.setSelection(Math.max(0, java.util.Arrays.asList(PLACE_TYPES).indexOf(draft.getPlaceType())));
        rating.setRating(draft.getRate());
        if (draft.getPrice() > 0) {
            price.setText(String.valueOf(draft.getPrice()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PLACE && resultCode == 121) {
            try {
                place = new JSONObject(data.getStringExtra("place"));
                placeButton.setText(place.optString("place_title"));
            } catch (JSONException e) {
                showCommonError();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private String placeType() {
        return PLACE_TYPES[type.getSelectedItemPosition()];
    }

    private int priceValue() {
        return TextUtils.isEmpty(price.getText()) ? 0 : Integer.parseInt(price.getText().toString());
    }

    private void post(final View button) {
        if (TextUtils.isEmpty(name.getText())) {
            showCustomError(R.string.error_post_name);
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("name", name.getText().toString());
            params.put("review", review.getText().toString());
            params.put("placeType", placeType());
            params.put("rate", (int) rating.getRating());
            params.put("price", priceValue());
            if (place != null && !RealmDish.PLACETYPE_HOMEMADE.equals(placeType())) {
                for (Iterator<String> it = place.keys(); it.hasNext(); ) {
                    String key = it.next();
                    params.put(key, place.get(key));
                }
            }
            if (image != null) {
                params.put("image", Base64.encodeToString(image, Base64.NO_WRAP));
            }
        } catch (JSONException e) {
            showCommonError();
            return;
        }
        button.setEnabled(false);
        DataService.get().makePostDishRequest(params, false, 0, new DataService.Callback<RealmDish>() {
            @Override
            public void onResponse(RealmDish dish) {
                if (draftId != null) {
                    Realm realm = Realm.getInstance(PostActivity.this);
                    realm.beginTransaction();
                    realm.where(RealmDish.class).equalTo("id", draftId).findAll().clear();
                    realm.commitTransaction();
                }
                Intent intent = new Intent(PostActivity.this, DishActivity.class);
                intent.putExtra("dish", dish.getId());
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(RealmDish error) {
                button.setEnabled(true);
                showCommonError();
            }
        });
    }

    private void saveDraft() {
        RealmDish draft = new RealmDish();
        draft.setId(draftId != null ? draftId : "draft-" + UUID.randomUUID());
        draft.setDraft(true);
        draft.setName(name.getText().toString());
        draft.setReview(review.getText().toString());
        draft.setPlaceType(placeType());
        draft.setRate((int) rating.getRating());
        draft.setPrice(priceValue());
        draft.setPostImage(image);
        draft.setLastSaveTime(System.currentTimeMillis());
        Realm realm = Realm.getInstance(this);
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(draft);
        realm.commitTransaction();
        Toast.makeText(this, getString(R.string.draft_saved), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_post;
    }
}
