package com.telsanex.foodreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.ui.activity.DishActivity;
import com.telsanex.foodreporter.ui.activity.LikersActivity;
import com.telsanex.foodreporter.ui.activity.ProfileActivity;
import com.telsanex.foodreporter.ui.activity.RestaurantActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DishTest extends AppTestCase {

    private DishActivity open(String dishId) {
        Intent intent = new Intent().putExtra("dish", dishId);
        // visible() attaches the window so clicks and dialogs behave as on a shown screen.
        DishActivity dish = Robolectric.buildActivity(DishActivity.class, intent).setup().visible().get();
        waitFor(() -> text(dish, R.id.tv_label).length() > 0);
        return dish;
    }

    private static String text(DishActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDishAndLeadsToItsAuthorAndPlace() {
        DishActivity dish = open("d1");
        // The label is shown upper-cased, the place as name and city joined by a comma, and the
        // yum count with a plural unit.
        assertEquals("QUENELLE DE BROCHET", text(dish, R.id.tv_label));
        assertEquals("Sauce Nantua parfaite #lyon", text(dish, R.id.tv_text));
        assertEquals("claire", text(dish, R.id.tv_user_name));
        assertEquals("Le Petit Bistrot, Lyon", text(dish, R.id.tv_attribute));
        assertEquals("18€", text(dish, R.id.tv_price));
        assertEquals("2 YUMS", text(dish, R.id.tv_yums));
        assertTrue(text(dish, R.id.tv_date).startsWith("IL Y A 1 HEURE"));

        dish.findViewById(R.id.tv_user_name).performClick();
        // Each click starts an activity at once, so the next started intent is read right after
        // it, in click order.
        assertEquals("u1", shadowOf(dish).getNextStartedActivity().getStringExtra("userId"));
        dish.findViewById(R.id.tv_attribute).performClick();
        Intent place = shadowOf(dish).getNextStartedActivity();
        assertEquals(RestaurantActivity.class.getName(), place.getComponent().getClassName());
        assertEquals("p1", place.getStringExtra("resto"));
        dish.findViewById(R.id.tv_yums).performClick();
        Intent likers = shadowOf(dish).getNextStartedActivity();
        assertEquals(LikersActivity.class.getName(), likers.getComponent().getClassName());
    }

    @Test
    public void yumNeedsALogin() {
        DishActivity dish = open("d2");
        // With no login, both buttons only show the not-logged toast.
        dish.findViewById(R.id.btn_yum).performClick();
        assertEquals(dish.getString(R.string.error_not_logged), ShadowToast.getTextOfLatestToast());
        dish.findViewById(R.id.btn_favorite).performClick();
        assertEquals(dish.getString(R.string.error_not_logged), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void yumAndUnyumAndFavorite() {
        login();
        DishActivity dish = open("d2");
        // u1 has already yummed d2 in the seed data, so the button starts selected with the
        // singular "1 YUM".
        assertTrue(dish.findViewById(R.id.btn_yum).isSelected());
        assertEquals("1 YUM", text(dish, R.id.tv_yums));

        dish.findViewById(R.id.btn_yum).performClick();
        // The button is disabled while its request runs. Waiting for it to be enabled again means
        // the unyum has finished, after which the count shows "0 YUMS" in the plural.
        waitFor(() -> dish.findViewById(R.id.btn_yum).isEnabled());
        assertFalse(dish.findViewById(R.id.btn_yum).isSelected());
        assertEquals("0 YUMS", text(dish, R.id.tv_yums));
        dish.findViewById(R.id.btn_yum).performClick();
        waitFor(() -> dish.findViewById(R.id.btn_yum).isSelected());
        assertEquals("1 YUM", text(dish, R.id.tv_yums));

        dish.findViewById(R.id.btn_favorite).performClick();
        waitFor(() -> dish.findViewById(R.id.btn_favorite).isSelected());
        assertTrue(DataService.get().getDish("d2").isFavorite());
    }

    @Test
    public void commentsLoadAndANewOnePosts() {
        login();
        DishActivity dish = open("d1");
        dish.findViewById(R.id.btn_comments).performClick();
        ((EditText) dish.findViewById(R.id.et_comment)).setText("Superbe !");
        dish.findViewById(R.id.btn_send).performClick();
        ListView comments = (ListView) dish.findViewById(R.id.lv_comments);
        // The test waits for the adapter to exist and to report 3 rows. After posting, the dish
        // counts one comment and the input field is emptied.
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 3);
        assertEquals("1 COMMENTAIRE", text(dish, R.id.tv_nb_comments));
        assertEquals("", ((EditText) dish.findViewById(R.id.et_comment)).getText().toString());
        assertEquals(1, DataService.get().getDish("d1").getNbComments());
    }

    @Test
    public void aRefusedCommentShowsTheServerMessage() {
        login();
        DishActivity dish = open("d1");
        dish.findViewById(R.id.btn_comments).performClick();
        ((EditText) dish.findViewById(R.id.et_comment)).setText("   ");
        dish.findViewById(R.id.btn_send).performClick();
        waitFor(() -> "Le commentaire est vide".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dish.findViewById(R.id.et_comment).isEnabled());
    }

    @Test
    public void theAuthorDeletesAfterConfirmingOthersReport() {
        login();
        DishActivity other = open("d2");
        // d2 is not u1's dish, so this button offers a report; confirming it opens a mailto intent
        // rather than sending a request.
        other.findViewById(R.id.btn_other).performClick();
        AlertDialog report = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(other.getString(R.string.mail_report_confirm), shadowOf(report).getMessage().toString());
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An always-true condition makes waitFor just idle the main looper once, so the intent
        // started after the dialog is recorded.
        waitFor(() -> true);
        Intent mail = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:moderation%40example.com?subject="));

        DishActivity own = open("d1");
        // d1 is u1's own dish, so the same button asks to delete it. Confirming finishes the
        // activity, shows the success toast and removes the dish from the cache.
        own.findViewById(R.id.btn_other).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(own.getString(R.string.delete_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> own.isFinishing());
        assertEquals(own.getString(R.string.delete_ok), ShadowToast.getTextOfLatestToast());
        assertNull(DataService.get().getDish("d1"));
    }

    @Test
    public void likersListsTheUsersWhoLiked() {
        // No login is needed to read likers. The test waits until the list holds the three users
        // who liked d4.
        LikersActivity likers = Robolectric.buildActivity(LikersActivity.class, new Intent().putExtra("dishId", "d4")).setup().visible().get();
        ListView list = (ListView) likers.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getCount() == 3);
        TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_name);
        assertEquals("claire", first.getText().toString());
    }
}
