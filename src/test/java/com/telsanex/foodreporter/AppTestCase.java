package com.telsanex.foodreporter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import apiserver.ApiServer;

import com.android.volley.RequestQueue;
import com.facebook.AccessToken;
import com.telsanex.android.utils.StatUtils;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test against the API stand-in, started once on the port of R.string.apiv2_url and
 * loaded again from its seed data before every test. The app's singletons are dropped after each
 * test, so every test starts the app anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static ApiServer server;

    @Before
    public void startServer() throws Exception {
        // Each Robolectric sandbox loads its own copy of this class: a server started by another
        // sandbox holds the port, so it is stopped first.
        Object running = System.getProperties().get(ApiServer.class.getName());
        if (server == null || running != server) {
            if (running != null) {
                running.getClass().getMethod("stop").invoke(running);
            }
            server = new ApiServer(URI.create(RuntimeEnvironment.getApplication().getString(R.string.apiv2_url)).getPort());
            server.start();
            System.getProperties().put(ApiServer.class.getName(), server);
        }
        server.reset();
    }

    @After
    public void dropSingletons() throws Exception {
        DataService.getVolleyRequestQueue().cancelAll((RequestQueue.RequestFilter) request -> true);
        DataService.getVolleyRequestQueue().stop();
        DataCache.cleanOnLogin();
        Realm.deleteRealm(new RealmConfiguration.Builder(RuntimeEnvironment.getApplication()).build());
        AccessToken.setCurrentAccessToken(null);
        for (Class<?> type : new Class<?>[]{DataService.class, StatUtils.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Stops the API stand-in, as when the network is down; the next test starts it anew. */
    protected static void stopServer() {
        server.stop();
        server = null;
        System.getProperties().remove(ApiServer.class.getName());
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the given type in the tree, depth first. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Logs in as the seed user Claire, as LoginActivity does. */
    protected static void login() {
        final JSONObject[] done = new JSONObject[1];
        DataService.get().makeConnectRequest("claire@example.fr", "secret1", new DataService.SimpleCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                done[0] = response;
            }
        });
        waitFor(() -> done[0] != null);
    }
}
