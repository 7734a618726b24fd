package com.telsanex.foodreporter;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telsanex.foodreporter.ui.activity.MainActivity;
import com.telsanex.foodreporter.ui.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test suite): starts the API stand-in with its seed
 * data, launches SplashActivity, follows it to MainActivity, prints the texts the main screen
 * shows and writes a screenshot to target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestCase {

    @Test
    public void start() throws Exception {
        System.out.println("API stand-in on 127.0.0.1:" + server.getPort());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(splash.getWindow().getDecorView());
        // Advances the main looper's clock by two seconds so that delayed work posted by the
        // splash runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash screen opened nothing", next);

        // Reusing the splash's intent passes its extras to MainActivity. visible() attaches the
        // window, which gives the decor view the width and height the bitmap needs.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        ListView grid = (ListView) main.findViewById(R.id.grid_view);
        waitFor(() -> grid.getAdapter().getCount() > 1);
        System.out.println("--- " + main.getClass().getSimpleName() + " (" + main.getActionBar().getTitle() + ") ---");
        print(main.getWindow().getDecorView());

        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target directory must
        // already exist for the stream to open.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // Walks depth first. A view that is not VISIBLE skips its whole subtree, and TextViews
        // with empty text print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
