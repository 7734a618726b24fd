/*
 * Feeds GCM messages to the app and checks the notifications it posts. Each push sends a RECEIVE
 * broadcast, checks that the receiver started GcmIntentService, runs that service once and reads
 * every notification held by the notification manager's shadow. Payloads are JSON strings in the
 * "message" extra. Tests then check each notification's title, text and the intent its content
 * PendingIntent opens.
 */
package com.telsanex.foodreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.telsanex.foodreporter.gcm.GcmIntentService;
import com.telsanex.foodreporter.ui.activity.ChallengeActivity;
import com.telsanex.foodreporter.ui.activity.DishActivity;
import com.telsanex.foodreporter.ui.activity.MainActivity;
import com.telsanex.foodreporter.ui.activity.ProfileActivity;
import com.telsanex.foodreporter.ui.activity.ProfileEditionActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTestCase {

    /** Delivers a GCM message to the receiver, then runs the service it started. */
    private static List<Notification> push(String payload) {
        // Wraps a JSON payload as the "message" extra of a GCM receive intent.
        return push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", payload));
    }

    private static List<Notification> push(Intent message) {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast must make the receiver start GcmIntentService. The service is then created
        // and given one start command with id 1.
        app.sendOrderedBroadcast(message, null);
        waitFor(() -> true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns all notifications the manager holds at this point, not just the one from this
        // push.
        return shadowOf(manager).getAllNotifications();
    }

    private static Intent opened(Notification notification) {
        // The notification's content PendingIntent is read back through its shadow as the intent
        // it would launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void eachPayloadTypeBecomesOneNotificationOpeningItsScreen() {
        List<Notification> shown = push("{\"type\":\"dish_like\",\"user\":{\"id\":\"u2\",\"title\":\"Julien\"},\"dish\":{\"id\":\"d1\",\"title\":\"Quenelle\"}}");
        waitFor(() -> shown.size() == 1);
        Notification like = shown.get(0);
        // The title combines the liker's name and the dish title. The notification opens
        // DishActivity for dish "d1".
        assertEquals("Julien aime votre plat Quenelle", like.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(DishActivity.class.getName(), opened(like).getComponent().getClassName());
        assertEquals("d1", opened(like).getStringExtra("dish"));

        List<Notification> follower = push("{\"type\":\"user_add_friend\",\"user\":{\"id\":\"u3\",\"title\":\"Sophie\"}}");
        waitFor(() -> opened(follower.get(0)).getComponent().getClassName().equals(ProfileActivity.class.getName()));
        assertEquals("u3", opened(follower.get(0)).getStringExtra("userId"));
        // A new follower opens that user's profile with a fixed text.
        assertEquals("Découvrez son profil", follower.get(0).extras.getString(Notification.EXTRA_TEXT));

        List<Notification> custom = push("{\"type\":\"custom_message\",\"custom_message\":{\"message\":\"Nouveau défi\",\"url\":\"foodreporter://dish/d2\"}}");
        waitFor(() -> "d2".equals(opened(custom.get(0)).getStringExtra("dish")));
        assertEquals("Nouveau défi", custom.get(0).extras.getString(Notification.EXTRA_TEXT));
        // After three pushes the manager still holds a single notification, so each new one takes
        // the place of the previous.
        assertEquals(1, custom.size());
    }

    @Test
    public void unknownTypesAndLinksOpenTheMainScreenAndGcmErrorsShowNothing() {
        // GCM error and deleted-messages intents still start the service, but neither may show a
        // notification.
        List<Notification> shown = push(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message_type", "send_error").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages"));
        assertTrue(shown.isEmpty());

        // An unknown type opens MainActivity with a generic text.
        List<Notification> unknown = push("{\"type\":\"new_kind\"}");
        assertEquals(MainActivity.class.getName(), opened(unknown.get(0)).getComponent().getClassName());
        assertEquals("Du nouveau vous attend", unknown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Both a web link and a place link fall back to MainActivity, while the message text is
        // still shown.
        for (String url : new String[]{"https://example.com/promo", "foodreporter://place/p1"}) {
            List<Notification> custom = push("{\"type\":\"custom_message\",\"custom_message\":{\"message\":\"Promo\",\"url\":\"" + url + "\"}}");
            assertEquals("Promo", custom.get(0).extras.getString(Notification.EXTRA_TEXT));
            assertEquals(MainActivity.class.getName(), opened(custom.get(0)).getComponent().getClassName());
        }
    }

    @Test
    public void aChallengeLinkOpensItsDishesBeforeTheChallengesAreStored() {
        List<Notification> shown = push("{\"type\":\"custom_message\",\"custom_message\":{\"message\":\"Nouveau défi\",\"url\":\"foodreporter://challenge/c1\"}}");
        waitFor(() -> shown.size() == 1);
        // A challenge link opens ChallengeActivity. The built screen must load dish "d2" at
        // position 1, with position 0 not a dish, even though no challenge list was fetched first.
        Intent open = opened(shown.get(0));
        assertEquals(ChallengeActivity.class.getName(), open.getComponent().getClassName());
        ChallengeActivity challenge = Robolectric.buildActivity(ChallengeActivity.class, open).setup().visible().get();
        ListView grid = (ListView) challenge.findViewById(R.id.grid_view);
        waitFor(() -> grid.getAdapter().getCount() == 1 + 1);
        assertEquals("d2", grid.getAdapter().getItem(1));
    }

    @Test
    public void nothingIsShownWhenNotificationsAreTurnedOff() {
        login();
        ProfileEditionActivity edition = Robolectric.buildActivity(ProfileEditionActivity.class).setup().get();
        ((CheckBox) edition.findViewById(R.id.notification_check)).setChecked(false);
        List<Notification> shown = push("{\"type\":\"dish_like\",\"user\":{\"id\":\"u2\",\"title\":\"Julien\"},\"dish\":{\"id\":\"d1\",\"title\":\"Quenelle\"}}");
        waitFor(() -> true);
        assertTrue(shown.isEmpty());
    }

    @Test
    public void theMainScreenRegistersAndSendsTheIdWhenLogged() {
        login();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Once the main screen is set up for a logged-in user, the server must receive a
        // registration id for "u1" starting with "gcm-".
        waitFor(() -> server.getRegistrationId("u1") != null);
        assertTrue(server.getRegistrationId("u1").startsWith("gcm-"));
    }
}
