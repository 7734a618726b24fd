/*
 * Drives the photo-posting flow through real activities under Robolectric: picking or shooting a
 * photo, cropping, filling the post form, choosing or adding a place, and posting. Each step is
 * linked by hand. The intent an activity started is read from its shadow, the next activity is
 * built from that intent, and its result is passed back with receiveResult. The helpers share this
 * pattern, and post() returns the dish id that later steps look up in DataService and DataCache.
 * The draft tests save drafts through the post screen and then check the draft grid, the reopened
 * draft and deletion against Realm.
 */
package com.telsanex.foodreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.RealmDish;
import com.telsanex.foodreporter.ui.activity.ChallengeActivity;
import com.telsanex.foodreporter.ui.activity.DishActivity;
import com.telsanex.foodreporter.ui.activity.DraftActivity;
import com.telsanex.foodreporter.ui.activity.photo.PhotoChoiceActivity;
import com.telsanex.foodreporter.ui.activity.photo.PostActivity;
import com.telsanex.foodreporter.ui.activity.photo.PostAddPlaceActivity;
import com.telsanex.foodreporter.ui.activity.photo.PostChoosePlaceActivity;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostTest extends AppTestCase {

    /** A 640x480 photo in the gallery. */
    private static Uri galleryPhoto(Activity activity) throws Exception {
        // Writes a solid-colour bitmap as a JPEG at quality 90 into the activity's cache directory
        // and returns its file URI. Every call overwrites the same file name. The 640 by 480 size
        // is not square, so the first test can tell that cropping produced a square image.
        File file = new File(activity.getCacheDir(), "gallery.jpg");
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Saves one draft for each name from the post screen, all with the same photo. */
    private static void saveDrafts(Uri photo, String... names) {
        for (String name : names) {
            // Each name gets a fresh post screen with the photo URI as the "source" extra and
            // spinner position 2. The draft test later expects a reopened draft to have place type
            // "homemade" and no place button.
            PostActivity screen = fill(new Intent().putExtra("source", photo.toString()), name, "À finir", 2);
            screen.findViewById(R.id.btn_save).performClick();
            // Saving must close the screen. The next name then builds a new one.
            assertTrue(screen.isFinishing());
        }
    }

    /**
     * Builds and shows the post screen from the given intent and fills name, review, type position
     * and a price of 15. The caller then picks a place or saves.
     */
    private static PostActivity fill(Intent post, String name, String review, int type) {
        PostActivity screen = Robolectric.buildActivity(PostActivity.class, post).setup().visible().get();
        ((EditText) screen.findViewById(R.id.et_name)).setText(name);
        EditText reviewField = (EditText) screen.findViewById(R.id.et_review);
        // The review is appended to whatever the field already holds, so any prefilled text is
        // kept. With a challenge tag the field ends up as "#burger maison", as the challenge test
        // asserts.
        reviewField.setText(reviewField.getText() + review);
        ((Spinner) screen.findViewById(R.id.spinner_type)).setSelection(type);
        ((EditText) screen.findViewById(R.id.et_price)).setText("15");
        return screen;
    }

    /** Chooses a place as the user would and hands the result back to the post screen. */
    private static void choosePlace(PostActivity screen, boolean byHand) {
        // The place button starts the chooser. Its intent is taken from the post screen's shadow
        // and used to build the chooser.
        screen.findViewById(R.id.btn_place).performClick();
        Intent choose = shadowOf(screen).getNextStartedActivity();
        PostChoosePlaceActivity places = Robolectric.buildActivity(PostChoosePlaceActivity.class, choose).setup().visible().get();
        ListView list = (ListView) places.findViewById(R.id.list_view);
        // Waits for four adapter entries: three positions that stand for places, and position 3,
        // which this helper uses to open the add-place form.
        waitFor(() -> list.getAdapter().getCount() == 3 + 1);
        if (byHand) {
            // Position 3, the entry after the three places, starts the add-place form. That form
            // is then built from the chooser's next started intent.
            list.performItemClick(list.getAdapter().getView(3, null, list), 3, 0);
            Intent add = shadowOf(places).getNextStartedActivity();
            PostAddPlaceActivity form = Robolectric.buildActivity(PostAddPlaceActivity.class, add).setup().get();
            // Each inner array holds a single view id. The name field gets "Le Nouveau" and the
            // city field gets "Lyon", which the challenge test later reads back as the place name.
            for (int[] field : new int[][]{{R.id.et_name}, {R.id.et_city}}) {
                ((com.wrapp.floatlabelededittext.FloatLabeledEditText) form.findViewById(field[0])).getEditText()
                        .setText(field[0] == R.id.et_name ? "Le Nouveau" : "Lyon");
            }
            // addPlace is called directly with a null view rather than through a click. Its result
            // code and intent are then forwarded to the chooser, which must finish in turn.
            form.addPlace(null);
            shadowOf(places).receiveResult(add, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        } else {
            // Position 0 selects the first nearby place. In the first test that is "Le Petit
            // Bistrot".
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        }
        assertTrue(places.isFinishing());
        // The chooser's result is handed back to the post screen under the same intent that
        // started the chooser, so the screen can match it.
        shadowOf(screen).receiveResult(choose, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
    }

    /**
     * Clicks post, then waits until the screen finishes, since posting completes later. The screen
     * must have started DishActivity, and that intent's "dish" extra is returned as the new dish
     * id.
     */
    private static String post(PostActivity screen) {
        screen.findViewById(R.id.btn_post).performClick();
        waitFor(screen::isFinishing);
        Intent dish = shadowOf(screen).getNextStartedActivity();
        assertEquals(DishActivity.class.getName(), dish.getComponent().getClassName());
        return dish.getStringExtra("dish");
    }

    @Test
    public void galleryPhotoIsCroppedThenPostedWithANearbyPlace() throws Exception {
        login();
        // Sets a fixed location in Lyon on DataService before the flow starts.
        Location here = new Location("gps");
        here.setLatitude(45.7621);
        here.setLongitude(4.8321);
        DataService.curLocation = here;

        PhotoChoiceActivity choice = Robolectric.buildActivity(PhotoChoiceActivity.class).setup().get();
        // pick is called with a null view. The started intent must be ACTION_PICK, and its result
        // carries the generated gallery file as data.
        choice.pick(null);
        Intent pick = shadowOf(choice).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(choice).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPhoto(choice)));

        // After the gallery result, the choice screen starts UCropActivity with the picked photo.
        Intent cropIntent = shadowOf(choice).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), cropIntent.getComponent().getClassName());
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, cropIntent).setup().visible().get();
        waitFor(() -> true);
        // The crop menu item is clicked on the real crop screen. Its OK result and result intent
        // are then passed back to the choice screen, which goes on to start PostActivity.
        shadowOf(crop).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(choice).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        Intent postIntent = shadowOf(choice).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), postIntent.getComponent().getClassName());
        // Type position 0 and the first place from the chooser.
        PostActivity screen = fill(postIntent, "Tartare", "Très frais", 0);
        choosePlace(screen, false);
        String dishId = post(screen);

        RealmDish dish = DataService.get().getDish(dishId);
        assertEquals("Tartare", dish.getName());
        assertEquals("Le Petit Bistrot", dish.getPlace().getName());
        // The HD image URL must end with the dish id under "/images/". That URL is then opened as
        // a stream.
        assertTrue(dish.getImageHD().endsWith("/images/" + dishId));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds only the width and height are read into the options, and no
        // bitmap is kept.
        size.inJustDecodeBounds = true;
        try (InputStream image = new URL(dish.getImageHD()).openStream()) {
            BitmapFactory.decodeStream(image, null, size);
        }
        assertTrue(size.outWidth > 0);
        // The 640 by 480 photo came out with equal sides, so the crop produced a square.
        assertEquals(size.outWidth, size.outHeight);
        // The callback is empty. The check is on DataCache, which must list the new dish among the
        // dishes of "u1" once the fetch at offset 0 has run.
        DataService.get().fetchUserDishes("u1", new DataService.SimpleCallback<List<String>>() {
            @Override
            public void onResponse(List<String> response) {
            }
        }, 0);
        waitFor(() -> DataCache.getUserDishes("u1").items.contains(dishId));
    }

    @Test
    public void draftsAreSavedReopenedPostedAndDeleted() throws Exception {
        login();
        // Two drafts with the same photo. The DraftActivity used for galleryPhoto only supplies a
        // cache directory and is never set up.
        saveDrafts(galleryPhoto(Robolectric.buildActivity(DraftActivity.class).get()), "Gratin", "Crumble");
        DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class).setup().visible().get();
        ListView rows = (ListView) drafts.findViewById(R.id.list_view);
        // Each grid row holds up to three tiles (griditem1, gridItem2, gridItem3), so two drafts
        // fit in one row.
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);

        // The first tile reopens the first draft. The post screen built from its intent must show
        // the name "Gratin" and hide the place button.
        row.findViewById(R.id.griditem1).performClick();
        Intent reopen = shadowOf(drafts).getNextStartedActivity();
        PostActivity screen = Robolectric.buildActivity(PostActivity.class, reopen).setup().visible().get();
        assertEquals("Gratin", ((EditText) screen.findViewById(R.id.et_name)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_place).getVisibility());
        String dishId = post(screen);
        // Posting the reopened draft gives a dish whose place type is "homemade".
        assertEquals("homemade", DataService.get().getDish(dishId).getPlaceType());

        // A long click on the second tile asks for confirmation. Pressing the positive button
        // deletes "Crumble", which leaves no draft in the list, so the row count drops to zero.
        row.findViewById(R.id.gridItem2).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void afterADeletionTheGridShowsTheStoredDraftsAndEachTileOpensItsOwn() throws Exception {
        // Four drafts at three tiles per row give two rows. No login is done in this test.
        saveDrafts(galleryPhoto(Robolectric.buildActivity(DraftActivity.class).get()), "A", "B", "C", "D");
        DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class).setup().visible().get();
        ListView rows = (ListView) drafts.findViewById(R.id.list_view);
        waitFor(() -> rows.getChildCount() == 2);
        // Deletes the second draft of the first row. Three drafts remain, which fit in one row.
        rows.getChildAt(0).findViewById(R.id.gridItem2).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows.getChildCount() == 1);

        // Realm is queried for drafts only. The rows must show these three in the order Realm
        // returns them.
        List<RealmDish> stored = Realm.getInstance(drafts).where(RealmDish.class).equalTo("draft", true).findAll();
        assertEquals(3, stored.size());
        int[] tiles = {R.id.griditem1, R.id.gridItem2, R.id.gridItem3};
        // For each tile, the draft in its tag and the "id" extra of the intent its click starts
        // must match the stored draft at the same position.
        for (int i = 0; i < tiles.length; i++) {
            View tile = rows.getChildAt(0).findViewById(tiles[i]);
            assertEquals(stored.get(i).getId(), ((RealmDish) tile.getTag()).getId());
            tile.performClick();
            assertEquals(stored.get(i).getId(), shadowOf(drafts).getNextStartedActivity().getStringExtra("id"));
        }
    }

    @Test
    public void aCameraShotReachesTheCropAfterTheScreenWasRecreated() {
        // The controller is kept so the same activity can be recreated between starting the camera
        // and receiving its result.
        ActivityController<PhotoChoiceActivity> controller = Robolectric.buildActivity(PhotoChoiceActivity.class).setup();
        controller.get().shot(null);
        Intent camera = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Recreating the activity means the result arrives at a new instance. The crop can only
        // get the right input if the file URI given to the camera outlives the old instance.
        controller.recreate();
        // A camera result with no data intent. The photo is only found through the output URI
        // chosen before the shot.
        shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
        Intent cropIntent = shadowOf(controller.get()).getNextStartedActivity();
        // The camera's EXTRA_OUTPUT must equal the UCrop input URI extra of the crop intent.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), cropIntent.getParcelableExtra("com.yalantis.ucrop.InputUri"));
    }

    @Test
    public void playingARunningChallengePostsIntoIt() throws Exception {
        login();
        // The challenge id and tag are passed to the choice screen. The assertion on the review
        // shows the tag reaching the post form as a prefix.
        Intent play = new Intent().putExtra("challengeId", "c1").putExtra("challengeTag", "#burger");
        PhotoChoiceActivity choice = Robolectric.buildActivity(PhotoChoiceActivity.class, play).setup().get();
        choice.pick(null);
        Intent pick = shadowOf(choice).getNextStartedActivity();
        Uri photo = galleryPhoto(choice);
        shadowOf(choice).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent cropIntent = shadowOf(choice).getNextStartedActivity();
        // The crop screen is not run. Its result is faked with the UCrop output URI extra pointing
        // at the uncropped gallery file.
        shadowOf(choice).receiveResult(cropIntent, Activity.RESULT_OK, new Intent().putExtra("com.yalantis.ucrop.OutputUri", photo));

        PostActivity screen = fill(shadowOf(choice).getNextStartedActivity(), "Cheeseburger", "maison", 1);
        assertEquals("#burger maison", ((EditText) screen.findViewById(R.id.et_review)).getText().toString());
        // The place is added by hand, so the dish's place is the new "Le Nouveau".
        choosePlace(screen, true);
        String dishId = post(screen);
        assertEquals("Le Nouveau", DataService.get().getDish(dishId).getPlace().getName());

        // The callback is empty, and the post screen is passed as the last argument. The wait then
        // checks that DataCache holds two challenges.
        DataService.get().fetchChallenges(new DataService.SimpleCallback<List<String>>() {
            @Override
            public void onResponse(List<String> response) {
            }
        }, 0, screen);
        waitFor(() -> DataCache.getChallenges().items.size() == 2);
        ChallengeActivity challenge = Robolectric.buildActivity(ChallengeActivity.class, new Intent().putExtra("challengeId", "c1")).setup().visible().get();
        ListView grid = (ListView) challenge.findViewById(R.id.grid_view);
        waitFor(() -> DataCache.getChallengeDishes("c1").items.contains(dishId));
        // One dish in the challenge gives two adapter entries.
        assertEquals(1 + 1, grid.getAdapter().getCount());
    }
}
