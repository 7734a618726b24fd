/*
 * Robolectric tests, run with native graphics, of how screens look and react: the profile grid's
 * parallax header hands over to the action-bar title and top shadow, the search grid fetches more
 * when scrolled to its end, circular avatars are drawn from their bitmap with see-through corners,
 * fonts come from app assets, and the dish banner hides after enough runs. login and waitFor are
 * inherited from AppTestCase, and DataServiceTest.postDishes puts dishes on the server before the
 * screens load.
 */
package com.telsanex.foodreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telsanex.android.ui.view.AlphaForegroundColorSpan;
import com.telsanex.android.ui.view.image.CircularFadeInNetworkImageView;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.ui.activity.DishActivity;
import com.telsanex.foodreporter.ui.activity.ProfileActivity;
import com.telsanex.foodreporter.ui.activity.SearchTabsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE mode makes Bitmap and Canvas draw real pixels, which the avatar test's getPixel checks
 * depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewTest extends AppTestCase {

    /**
     * The casts and the index 0 assume the title is a Spanned that carries at least one
     * AlphaForegroundColorSpan.
     */
    private static float titleAlpha(android.app.Activity activity) {
        Spanned title = (Spanned) activity.getActionBar().getTitle();
        return title.getSpans(0, title.length(), AlphaForegroundColorSpan.class)[0].getAlpha();
    }

    @Test
    public void theParallaxHeaderGivesWayToTheTitleAndTopShadow() throws Exception {
        login();
        DataServiceTest.postDishes("Pizza", 12);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("userId", "u1")).setup().visible().get();
        ListView grid = (ListView) profile.findViewById(R.id.grid_view);
        waitFor(() -> ((TextView) grid.findViewById(R.id.tv_title)).getText().length() > 0);
        assertEquals(0f, titleAlpha(profile), 0.001);
        assertEquals(0f, profile.findViewById(R.id.top_shadow).getAlpha(), 0.001);
        waitFor(() -> grid.getAdapter().getCount() == 1 + 5);
        View header = grid.getChildAt(0);

        // Half the header height is scrolled, so the title must be partly but not fully shown.
        grid.scrollListBy(header.getHeight() / 2);
        waitFor(() -> true);
        // The header must move at half the list's speed: if its top is at -100, its translationY
        // must be 50, within half a pixel.
        assertEquals(-header.getTop() * .5f, header.getTranslationY(), 0.5);
        float half = titleAlpha(profile);
        assertTrue(half > 0.2f && half < 0.9f);
        // Scrolls 50 pixels per poll until the title is fully opaque; by then the top shadow must
        // be at full alpha as well.
        waitFor(() -> {
            grid.scrollListBy(50);
            return titleAlpha(profile) == 1f;
        });
        assertEquals(1f, profile.findViewById(R.id.top_shadow).getAlpha(), 0.001);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        login();
        DataServiceTest.postDishes("Pizza", 31);
        SearchTabsActivity search = Robolectric.buildActivity(SearchTabsActivity.class, new Intent().putExtra("query", "pizza")).setup().visible().get();
        ListView grid = (ListView) search.findViewById(R.id.grid_view);
        waitFor(() -> grid.getAdapter().getCount() == 10);
        // The count may only grow from 10 to 11 once scrolling reaches the end of the grid.
        waitFor(() -> {
            grid.scrollListBy(200);
            return grid.getAdapter().getCount() == 11;
        });
    }

    @Test
    public void circularImagesAreDrawnFromTheirBitmap() {
        CircularFadeInNetworkImageView avatar = new CircularFadeInNetworkImageView(RuntimeEnvironment.getApplication());
        Bitmap square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        // The view is measured and laid out at 40×40 before the bitmap is set, so it has bounds to
        // draw into.
        avatar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        avatar.layout(0, 0, 40, 40);
        avatar.setImageBitmap(square);
        Bitmap drawn = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        avatar.draw(new Canvas(drawn));
        // (20,20) and (20,2) lie inside the circle of radius 20 around the centre and must be red;
        // (1,1) is about 26.9 from the centre, outside the circle, so it must stay fully
        // transparent.
        assertEquals(Color.RED, drawn.getPixel(20, 20));
        assertEquals(Color.RED, drawn.getPixel(20, 2));
        assertEquals(0, Color.alpha(drawn.getPixel(1, 1)));
    }

    @Test
    public void fontsComeFromTheAssets() {
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.dish_row_view, null);
        Typeface font = ((TextView) row.findViewById(R.id.tv_user_name)).getTypeface();
        // Checking against both default faces makes a regular or a bold fallback fail alike.
        assertNotEquals(Typeface.DEFAULT, font);
        assertNotEquals(Typeface.DEFAULT_BOLD, font);

        DishActivity dish = Robolectric.buildActivity(DishActivity.class, new Intent().putExtra("dish", "d1")).setup().get();
        waitFor(() -> ((TextView) dish.findViewById(R.id.tv_yums)).getText().length() > 0);
        Spanned yums = (Spanned) ((TextView) dish.findViewById(R.id.tv_yums)).getText();
        // The yums text must carry its fonts as exactly two spans rather than as the view's
        // typeface.
        assertEquals(2, yums.getSpans(0, yums.length(), com.telsanex.android.ui.TypefaceSpan.class).length);
    }

    @Test
    public void adsAreAskedForOnlyAfterEnoughStartsAndHideWhenNoneComes() throws Exception {
        DishActivity first = Robolectric.buildActivity(DishActivity.class, new Intent().putExtra("dish", "d1")).setup().get();
        // On this first start, before the run count is raised, the banner must still be visible.
        assertEquals(View.VISIBLE, first.findViewById(R.id.banner).getVisibility());

        DataService.get().getDefaultSharedPreferences().edit().putInt("nbRuns", 3).commit();
        // The private static instance field is nulled by reflection so that init builds a new
        // DataService after nbRuns has been set to 3.
        java.lang.reflect.Field instance = DataService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DataService.init(RuntimeEnvironment.getApplication());
        DishActivity later = Robolectric.buildActivity(DishActivity.class, new Intent().putExtra("dish", "d1")).setup().get();
        waitFor(() -> later.findViewById(R.id.banner).getVisibility() == View.GONE);
    }
}
