/*
 * Login screen that signs a user in with typed credentials or with a Facebook login button, then
 * closes with result code 102 for the caller. Both paths disable the other buttons and replace
 * their own button with a progress indicator while the DataService request runs. On success the
 * data cache is cleaned and the screen finishes; on failure showError restores the buttons and
 * shows a message. Facebook results reach the registered callback because onActivityResult
 * forwards them to the callback manager, while request code 99 from the account-creation screen is
 * handled on its own.
 */
package com.telsanex.foodreporter.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.telsanex.android.ui.activity.VolleyBaseActivity;
import com.telsanex.android.utils.StatUtils;
import com.telsanex.android.utils.UiUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;

import java.util.Arrays;

import org.json.JSONObject;

public class LoginActivity extends VolleyBaseActivity {


    @InjectView(R.id.et_login)
    EditText etLogin;

    @InjectView(R.id.et_password)
    EditText etPassword;

    /**
     * Created in onCreate and fed by onActivityResult; it hands Facebook login results to the
     * callback registered on the login button.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills etLogin and etPassword through the generated injector; both stay null until this
        // call.
        ButterKnife.inject(this);

        getActionBar().setTitle("Connexion");

        // Entry animation; finish plays the reverse pair so the screen leaves the way it came.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_scale_out);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Prefills the login field with the stored username; a null or empty value leaves it
        // blank.
        String lastLogin = DataService.get().getUsername();
        if (!TextUtils.isEmpty(lastLogin)) {
            etLogin.setText(lastLogin);
        }

        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's Done action submits; any other action returns false and is
                // left to the system.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    connect(v);
                    handled = true;
                }
                return handled;
            }
        });
        Typeface tfRaleway = Typeface.createFromAsset(getApplicationContext().getAssets(),
                String.format("fonts/%s", "Raleway-Light.ttf"));

        // The SDK is initialized before the callback manager and the login button are set up.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        LoginButton loginButton = (LoginButton) findViewById(R.id.btn_fb_connect);
        loginButton.setTypeface(tfRaleway);
        // Permissions requested when the user taps the Facebook button.
        loginButton.setReadPermissions(Arrays.asList("email", "public_profile", "user_friends"));

        // Callback registration
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Only the token string goes to DataService; cancel and error leave the screen
                // unchanged.
                fbConnect(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });

        findViewById(R.id.tv_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the forgotten-password address to WebviewInfoActivity in the url extra.
                Intent intent = new Intent(LoginActivity.this, WebviewInfoActivity.class);
                intent.putExtra("url", getString(R.string.forgotten_password_url));
                startActivity(intent);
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
        // Called after super.finish so this exit animation replaces the default one.
        overridePendingTransition(R.anim.fade_scale_in, R.anim.slide_out_bottom);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The action bar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void create(View v) {
        // Request code 99 is matched in onActivityResult, where a result of 100 from that screen
        // closes this one too.
        startActivityForResult(new Intent(this, CreateAccountActivity.class), 99);
    }

    public void connect(View v) {
        // Disables the other two sign-in buttons and swaps the connect button for its spinner;
        // showError undoes this on failure.
        findViewById(R.id.btn_fb_connect).setEnabled(false);
        findViewById(R.id.btn_create).setEnabled(false);
        findViewById(R.id.btn_connect).setVisibility(View.INVISIBLE);
        findViewById(R.id.progress_connect).setVisibility(View.VISIBLE);
        UiUtils.hideSoftKeyboard(v);
        String login = etLogin.getText().toString();
        String pass = etPassword.getText().toString();
        DataService.get().makeConnectRequest(login, pass, new DataService.Callback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                findViewById(R.id.progress_connect).setVisibility(View.INVISIBLE);
                // The cache is cleaned before result 102 is set and the screen closes.
                DataCache.cleanOnLogin();
                setResult(102);
                finish();
            }

            @Override
            public void onError(JSONObject error) {
                showError(false);
            }
        });
    }

    public void fbConnect(String accessToken) {
        // Mirror of connect: the credentials button is disabled and the Facebook button is hidden
        // behind its spinner.
        findViewById(R.id.btn_connect).setEnabled(false);
        findViewById(R.id.btn_create).setEnabled(false);
        findViewById(R.id.btn_fb_connect).setVisibility(View.INVISIBLE);
        findViewById(R.id.progress_fb_connect).setVisibility(View.VISIBLE);
        // Records a Facebook-connect statistics event before the request is sent.
        StatUtils.tagEvent(R.string.category_user, R.string.action_fbconnect, "");
        DataService.get().makeFBConnectRequest(accessToken, new DataService.Callback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DataCache.cleanOnLogin();
                setResult(102);
                findViewById(R.id.progress_fb_connect).setVisibility(View.INVISIBLE);
                findViewById(R.id.btn_fb_connect).setVisibility(View.VISIBLE);
                finish();
            }

            @Override
            public void onError(JSONObject error) {
                showError(true);
            }
        });
    }

    /**
     * Re-enables all three buttons, then shows the button and hides the spinner of the failing
     * path only. Example: fromFb true hides progress_fb_connect, shows btn_fb_connect and shows
     * error_login_fb.
     */
    private void showError(boolean fromFb) {
        findViewById(R.id.btn_connect).setEnabled(true);
        findViewById(R.id.btn_create).setEnabled(true);
        findViewById(R.id.btn_fb_connect).setEnabled(true);
        findViewById(fromFb ? R.id.progress_fb_connect : R.id.progress_connect).setVisibility(View.INVISIBLE);
        findViewById(fromFb ? R.id.btn_fb_connect : R.id.btn_connect).setVisibility(View.VISIBLE);
        showCustomError(fromFb ? R.string.error_login_fb : R.string.error_login_or_password);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request 99 skip both the base class and the Facebook manager; every other
        // request goes to the base class and then to callbackManager.
        if (requestCode == 99) {
            if (resultCode == 100) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

}
