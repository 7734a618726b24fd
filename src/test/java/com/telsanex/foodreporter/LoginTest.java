/*
 * Exercises sign-in, account creation, session renewal and the about screen through their
 * activities, against the server that the shared base class runs. The fill helper builds a visible
 * login screen and types into its two fields. Each test then clicks, waits for the screen to
 * finish or for its buttons to come back, and checks DataService for the resulting session.
 * Success is read from the activity's result code: 102 after login and 100 after account creation.
 */
package com.telsanex.foodreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.ui.activity.AboutActivity;
import com.telsanex.foodreporter.ui.activity.CreateAccountActivity;
import com.telsanex.foodreporter.ui.activity.LoginActivity;
import com.telsanex.foodreporter.ui.activity.WebviewInfoActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

    /**
     * Builds, starts and shows a fresh login screen, then sets both text fields; nothing is
     * submitted until the caller clicks.
     */
    private static LoginActivity fill(String login, String password) {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        ((EditText) screen.findViewById(R.id.et_login)).setText(login);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        return screen;
    }

    @Test
    public void rightPasswordLogsInAndCloses() {
        LoginActivity screen = fill("claire@example.fr", "secret1");
        screen.findViewById(R.id.btn_connect).performClick();
        // The screen finishes itself once login succeeds, and polling isFinishing waits for that.
        waitFor(screen::isFinishing);
        // 102 is the result the login screen returns on success; MainScreenTest starts this screen
        // with request code 101.
        assertEquals(102, shadowOf(screen).getResultCode());
        assertTrue(DataService.get().isLogged());
        assertEquals("u1", DataService.get().getUserId());
        assertEquals("claire@example.fr", DataService.get().getUsername());
    }

    @Test
    public void wrongPasswordShowsTheErrorRestoresTheButtonsAndLogsOut() {
        LoginActivity screen = fill("claire@example.fr", "wrong");
        screen.findViewById(R.id.btn_connect).performClick();
        // Checked before any wait, so the in-flight state is seen: the create button is disabled
        // while the request runs.
        assertFalse(screen.findViewById(R.id.btn_create).isEnabled());
        // The connect button becoming visible again marks the end of the failed request.
        waitFor(() -> screen.findViewById(R.id.btn_connect).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.error_login_or_password), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.btn_create).isEnabled());
        // The spinner ends INVISIBLE, not GONE, so it keeps its layout space.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progress_connect).getVisibility());
        assertFalse(DataService.get().isLogged());
        // a 401 at login also opens the login screen anew
        Intent relogin = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordAndFacebookButton() {
        LoginActivity screen = fill("", "");
        // The forgot link opens the web page screen. Building that screen from the captured intent
        // shows that the forgotten-password URL travels in the intent.
        screen.findViewById(R.id.tv_forgot).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebviewInfoActivity.class.getName(), page.getComponent().getClassName());
        WebviewInfoActivity web = Robolectric.buildActivity(WebviewInfoActivity.class, page).setup().get();
        assertEquals(screen.getString(R.string.forgotten_password_url), shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

        // without a Facebook token the sign-in stand-in reports an error: nothing changes
        screen.findViewById(R.id.btn_fb_connect).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_fb_connect).getVisibility());
        assertFalse(DataService.get().isLogged());

        // With a token set, the same button logs in as u2, closes the screen and marks the session
        // as connected through Facebook.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-julien"));
        screen.findViewById(R.id.btn_fb_connect).performClick();
        waitFor(screen::isFinishing);
        assertEquals("u2", DataService.get().getUserId());
        assertTrue(DataService.get().isUserFBConnected());
    }

    @Test
    public void createAccountListsTheRefusedFieldsThenLogsIn() {
        CreateAccountActivity screen = Robolectric.buildActivity(CreateAccountActivity.class).setup().visible().get();
        ((EditText) screen.findViewById(R.id.et_firstname)).setText("Léa");
        ((EditText) screen.findViewById(R.id.et_email)).setText("lea@example");
        ((EditText) screen.findViewById(R.id.et_password)).setText("secret9");
        // The first attempt uses an address with no domain suffix. The server refuses it, and the
        // toast ends with one detail line per refused field, in the form field : message.
        screen.findViewById(R.id.btn_create).performClick();
        waitFor(() -> screen.findViewById(R.id.btn_create).getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Détail:\n - email : L'adresse e-mail n'est pas valide"));

        ((EditText) screen.findViewById(R.id.et_email)).setText("lea@example.fr");
        screen.findViewById(R.id.btn_create).performClick();
        waitFor(screen::isFinishing);
        assertEquals(100, shadowOf(screen).getResultCode());
        assertTrue(DataService.get().isLogged());
        assertEquals("Léa", DataService.get().getUser(DataService.get().getUserId()).getFirstname());
    }

    @Test
    public void anExpiredSessionIsRefreshedAndTheRequestRetried() {
        login();
        String oldToken = DataService.get().getSessionToken();
        // Invalidates sessions on the server side only; the client still holds oldToken.
        server.expireSessions();
        // Generic arrays cannot be created directly, so a raw one-slot array holds the callback
        // result.
        final List<String>[] activity = new List[1];
        DataService.get().fetchActivity(new DataService.SimpleCallback<List<String>>() {
            @Override
            public void onResponse(List<String> response) {
                activity[0] = response;
            }
        }, 0);
        waitFor(() -> activity[0] != null);
        // A changed token and two cached activity items show that the session was renewed and the
        // original fetch retried, with its result stored in DataCache.
        assertFalse(oldToken.equals(DataService.get().getSessionToken()));
        assertEquals(2, DataCache.getUserActivity().items.size());
    }

    @Test
    public void aboutSuggestionOpensAMailWithTheVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.goSuggest(null);
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The @ of the address and the spaces of the subject are percent-encoded, and the subject
        // ends with the app version.
        assertEquals("mailto:contact%40example.com?subject=Suggestion%20FoodReporter%20v1.0", mail.getDataString());
    }
}
