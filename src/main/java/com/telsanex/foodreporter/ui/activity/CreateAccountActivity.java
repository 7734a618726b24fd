/*
 * Sends first name, last name, email, password and city to DataService to create an account, then
 * sets result code 100 and closes on success or shows the error and allows a retry. During the
 * request the create button is hidden and a progress indicator shown. Because the keyboard Done
 * action on the city field only submits while that button is visible, a second request cannot
 * start mid-request. A terms link opens its URL in the web info screen.
 */
package com.telsanex.foodreporter.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telsanex.android.ui.activity.VolleyBaseActivity;
import com.telsanex.android.utils.UiUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataService;

public class CreateAccountActivity extends VolleyBaseActivity {

    boolean ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle("Création de profil");
        overridePendingTransition(R.anim.fade_in, R.anim.fade_scale_out);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        ((EditText) findViewById(R.id.et_city)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the city field, the last input, submits like the create button while it
                // shows.
                if (actionId == EditorInfo.IME_ACTION_DONE && findViewById(R.id.btn_create).getVisibility() == View.VISIBLE) {
                    createAccount(findViewById(R.id.btn_create));
                    return true;
                }
                return false;
            }
        });
        // The terms text view is wired in code to the same handler as goCGU.
        findViewById(R.id.tv_cgu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goCGU(v);
            }
        });
    }


    public void createAccount(View v) {
        // Hiding the button first is what the Done handler checks, so repeated Done presses cannot
        // send duplicate requests.
        findViewById(R.id.btn_create).setVisibility(View.INVISIBLE);
        findViewById(R.id.progress_connect).setVisibility(View.VISIBLE);

        // When called from the Done action, v is the create button rather than the focused field.
        UiUtils.hideSoftKeyboard(v);
        String firstName = ((EditText) findViewById(R.id.et_firstname)).getText().toString();
        String lastName = ((EditText) findViewById(R.id.et_lastname)).getText().toString();
        String email = ((EditText) findViewById(R.id.et_email)).getText().toString();
        String pwd = ((EditText) findViewById(R.id.et_password)).getText().toString();
        String city = ((EditText) findViewById(R.id.et_city)).getText().toString();
        DataService.get().makeCreateAccountRequest(firstName, lastName, email, pwd, city, new DataService.Callback<String>() {
            @Override
            public void onResponse(String response) {
                ok = true;
                // Code 100 is what the calling activity receives when the account was created.
                setResult(100);
                findViewById(R.id.progress_connect).setVisibility(View.INVISIBLE);
                finish();
            }
            @Override
            public void onError(String error) {
                // Progress is hidden and the button restored, so the user can correct the fields
                // and submit again.
                findViewById(R.id.progress_connect).setVisibility(View.INVISIBLE);
                findViewById(R.id.btn_create).setVisibility(View.VISIBLE);
                showCustomError(error);
            }
        });
    }

    @Override
    protected String getPageName() {
        return getString(R.string.tag_page_login);
    }

    @Override
    public void finish() {
        super.finish();
        // The fade-out mirrors the fade-in applied in onCreate.
        overridePendingTransition(R.anim.fade_scale_in, R.anim.fade_out);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_create_account;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Takes a View so it can also be used directly as a click handler.
     */
    public void goCGU(View v) {
        Intent intent = new Intent(this, WebviewInfoActivity.class);
        intent.putExtra("url", getString(R.string.cgu_url));
        startActivity(intent);
    }
}
