/*
 * Lets the user view and edit a profile loaded from the local Realm store, then send the edited
 * values to the server. onCreate binds the views, opens a Realm that stays open until onDestroy,
 * looks up the user, and fills the form. The save button builds a new RealmUser from the form and
 * passes it to DataService.editProfile; the activity finishes with RESULT_OK only when that call
 * succeeds. A notification checkbox is kept in step with a boolean in the app's SharedPreferences.
 */
package com.telsanex.foodreporter.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsanex.android.ui.activity.BaseActivity;
import com.telsanex.android.ui.view.image.CircularFadeInNetworkImageView;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.UserUtils;
import com.telsanex.foodreporter.datas.beans.RealmUser;

import io.realm.Realm;

public class ProfileEditionActivity extends BaseActivity {
    private static final String TAG = ProfileEditionActivity.class.getSimpleName();

    @InjectView(R.id.text_pseudo) EditText username;
    @InjectView(R.id.text_name) EditText lastname;
    @InjectView(R.id.text_firstname) EditText firstname;
    @InjectView(R.id.text_prez) EditText bio;
    @InjectView(R.id.text_phone) EditText phone;
    @InjectView(R.id.btn_save_modification) Button saveModificationBtn;
    @InjectView(R.id.notification_check) CheckBox notificationCheck;
    @InjectView(R.id.gender_spinner) Spinner spinner;
    @InjectView(R.id.photo) CircularFadeInNetworkImageView photo;

    private Realm realm;
    /**
     * Mirrors the checkbox state and is written only by its listener; starts as true to match the
     * stored default.
     */
    private boolean notification = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any bound field is used below; until then the view fields are null.
        ButterKnife.inject(this);

        getActionBar().setTitle("Édition de profil");

        // Opened here and closed in onDestroy, so the query and the save transaction below both
        // run against this instance.
        realm = Realm.getInstance(this);

        // An explicit "userId" extra selects whose profile is shown; a missing or empty extra
        // falls back to the signed-in user from DataService.
        String userId = getIntent().getStringExtra("userId");
        if (userId == null || TextUtils.isEmpty(userId)) {
            userId = DataService.get().getUserId();
        }
        final RealmUser user = realm.where(RealmUser.class).equalTo("id", userId).findFirst();
        logDebug("user : " + user);
        username.setText(UserUtils.getDisplayName(user));
        lastname.setText(user.getLastname());
        firstname.setText(user.getFirstname());
        phone.setText(user.getPhone());
        bio.setText(user.getBio());
        // The photo is only requested when an image URL exists, so a user without one keeps the
        // view's default image.
        if (user.getImage() != null) {
            photo.setImageUrl(user.getImage(), DataService.getVolleyImageLoader());
        }

        saveModificationBtn.setEnabled(true);
        saveModificationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps do not send the request twice; it is
                // re-enabled only in onError, since success finishes the activity.
                saveModificationBtn.setEnabled(false);

                realm.beginTransaction();
                RealmUser newProfile = new RealmUser();
                newProfile.setDisplayname(username.getText().toString());
                newProfile.setLastname(lastname.getText().toString());
                newProfile.setFirstname(firstname.getText().toString());
                newProfile.setPhone(phone.getText().toString());
                // An empty bio is not set, so the new profile keeps RealmUser's default bio rather
                // than an empty string.
                if (!TextUtils.isEmpty(bio.getText().toString())) {
                    newProfile.setBio(bio.getText().toString());
                }
                // The spinner position indexes the genders_values array, so position 1 stores
                // genders_values[1] as the sex value. The array must have at least as many entries
                // as the spinner shows.
                int[] genders_values = getResources().getIntArray(R.array.genders_values);
                newProfile.setSex(genders_values[spinner.getSelectedItemPosition()]);
                realm.commitTransaction();

                DataService.get().editProfile(newProfile, new DataService.Callback<String>() {
                    @Override
                    public void onResponse(String result) {
                        Toast.makeText(ProfileEditionActivity.this, "Profil mis à jour", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(String error) {
                        saveModificationBtn.setEnabled(true);
                    }
                });
            }
        });

        // Preferences are stored in a file named after the app_name string, and the key
        // "notification" defaults to true when it has never been written.
        final SharedPreferences mPrefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        notificationCheck.setChecked(mPrefs.getBoolean("notification", true));
        notificationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    notification = true;
                }else{
                    notification = false;
                }
                // apply() writes asynchronously, so the preference is saved without blocking the
                // UI thread on each toggle.
                mPrefs.edit().putBoolean("notification", notification).apply();
            }
        });

        // Gender
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.genders, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The stored sex value is used directly as the spinner position, which sets the initial
        // selection before the user edits it.
        spinner.setSelection(user.getSex());
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_profile_edition;
    }

    @Override
    protected String getPageName() {
        // No page name is reported for this screen.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profil_edition, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Closes the Realm opened in onCreate before the base class tears down.
        realm.close();
        super.onDestroy();
    }
}
