/*
 * Turns incoming cloud-messaging intents into a single system notification. onHandleIntent runs on
 * the IntentService worker thread, filters by message type, and hands the "message" extra of a
 * regular message to sendNotification; it then releases the wake lock held by the broadcast
 * receiver. sendNotification parses that JSON into a PushPayload and picks the title, text, images
 * and target screen from its type. It downloads the images synchronously with Picasso and posts
 * the result under one fixed id. The user's notification preference is checked before any parsing
 * or network work.
 */
package com.telsanex.foodreporter.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.beans.PushPayload;
import com.telsanex.foodreporter.ui.activity.ChallengeActivity;
import com.telsanex.foodreporter.ui.activity.DishActivity;
import com.telsanex.foodreporter.ui.activity.MainActivity;
import com.telsanex.foodreporter.ui.activity.ProfileActivity;
import com.telsanex.foodreporter.util.PushType;
import com.squareup.picasso.Picasso;

import io.realm.RealmObject;

import java.io.IOException;

/**
 * Intents are handled one at a time on a background thread, so the blocking image downloads in
 * sendNotification never run on the main thread.
 */
public class GcmIntentService extends IntentService {
    /**
     * One id for every push notification this service posts.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Looked up again on each sendNotification call and only used inside it.
     */
    private NotificationManager mNotificationManager;

    private static final String TAG = "TAG";

    /**
     * The name passed to the superclass labels the worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // Classifies the intent as a regular message, a send error or a deleted-messages notice;
        // any other type matches no branch below and only reaches the wake-lock release.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type and ignore
             * any message types that are not handled here.
             * */
            // A send error or deleted messages carry no payload to show: they are only logged.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.w(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.w(TAG, "Deleted messages on server: "
                        + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // The whole payload arrives as one JSON string under the "message" extra; a
                // missing extra passes null through.
                sendNotification(extras.getString("message"));

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg) {

        // A false "notification" flag in the preferences file named after app_name turns pushes
        // off. A missing flag reads as true, so notifications show by default.
        if (!getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
                .getBoolean("notification", true))
            return;

        // Fields declared on RealmObject itself are excluded, so Gson fills only the payload's own
        // fields when it builds the PushPayload and its nested objects.
        Gson gson = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getDeclaringClass().equals(RealmObject.class);
                }

                @Override public boolean shouldSkipClass(Class<?> clazz) { return false; }
            })
            .create();
        PushPayload pushPayload = gson.fromJson(msg, PushPayload.class);

        // Gson returns null for a null or empty string, so nothing is shown in that case.
        if (pushPayload == null)
            return;

        // Each switch branch fills these. Title starts empty, while message, imgUrl and imgDish
        // stay null unless a branch sets them; a null image url skips that download further down.
        Intent intent = null;
        String title = "";
        String message = null;
        String imgUrl = null;
        String imgDish = null;


        // The type is upper-cased and matched to a PushType name, e.g. "dish_like" becomes
        // DISH_LIKE. A missing or unknown type reaches default.
        PushType pushType;
        try {
            pushType = PushType.valueOf(pushPayload.type.toUpperCase());
        } catch (IllegalArgumentException | NullPointerException e) {
            pushType = PushType.UNKNOWN;
        }
        switch (pushType) {
            // The like, comment and favourite branches name the user and the dish in the title,
            // use the user's avatar and the dish photo, and open DishActivity with the dish id
            // under "dish".
            case DISH_LIKE :{
                title = getString(R.string.dish_like, pushPayload.user.getTitle(), pushPayload.dish.getTitle());
                imgUrl = pushPayload.user.getUrl_avatar();
                imgDish = pushPayload.dish.getUrl_image();
                intent = new Intent(this, DishActivity.class);
                intent.putExtra("dish", pushPayload.dish.getId());
            }
            break;
            // The payload's comment text becomes the body; the next case builds the same
            // notification but takes its title from a different string resource.
            case DISH_ADD_COMMENT :{
                title = getString(R.string.dish_add_comment, pushPayload.user.getTitle(), pushPayload.dish.getTitle());
                message = pushPayload.comment_text;
                imgUrl = pushPayload.user.getUrl_avatar();
                imgDish = pushPayload.dish.getUrl_image();
                intent = new Intent(this, DishActivity.class);
                intent.putExtra("dish", pushPayload.dish.getId());
            }
            break;
            case DISH_OTHER_ADD_COMMENT :{
                title = getString(R.string.dish_others_add_comment, pushPayload.user.getTitle(), pushPayload.dish.getTitle());
                message = pushPayload.comment_text;
                imgUrl = pushPayload.user.getUrl_avatar();
                imgDish = pushPayload.dish.getUrl_image();
                intent = new Intent(this, DishActivity.class);
                intent.putExtra("dish", pushPayload.dish.getId());
            }
            break;
            // Only the avatar is loaded here, so no big picture is shown, and a tap opens the
            // sender's profile with the id under "userId".
            case USER_ADD_FRIEND :{
                title = getString(R.string.user_add_friend, pushPayload.user.getTitle());
                message = getString(R.string.user_add_friend_msg);
                intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("userId", pushPayload.user.getId());
                imgUrl = pushPayload.user.getUrl_avatar();
            }
            break;
            // No body is set, as in DISH_LIKE, so the notification shows the title alone.
            case USER_ADD_FAVORITE :{
                title = getString(R.string.user_add_favorite, pushPayload.user.getTitle(), pushPayload.dish.getTitle());
                imgUrl = pushPayload.user.getUrl_avatar();
                imgDish = pushPayload.dish.getUrl_image();
                intent = new Intent(this, DishActivity.class);
                intent.putExtra("dish", pushPayload.dish.getId());
            }
            break;
            // The title is the app name, and the tap target is chosen from the payload's url.
            case CUSTOM_MESSAGE :{
                title = getString(R.string.app_name);
                message = pushPayload.custom_message.getMessage();
                String url = pushPayload.custom_message.getUrl();
                // With no url, ProfileActivity opens without a userId extra.
                if (url == null)
                    intent = new Intent(this, ProfileActivity.class);
                else if (url.contains("foodreporter://")) {
                    String[] split = url.split("/");
                    if ("dish".equals(split[2])) {
                        intent = new Intent(this, DishActivity.class);
                        intent.putExtra("dish", split[3]);
                    }
                    if ("user".equals(split[2])) {
                        intent = new Intent(this, ProfileActivity.class);
                        intent.putExtra("userId", split[3]);
                    }
                    // Both "mission" and "challenge" links open ChallengeActivity with the id
                    // under "challengeId".
                    if ("mission".equals(split[2]) || "challenge".equals(split[2])) {
                        intent = new Intent(this, ChallengeActivity.class);
                        intent.putExtra("challengeId", split[3]);
                    }
                }
                else if (url.contains("www."))
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Any other link opens the main screen.
                if (intent == null)
                    intent = new Intent(this, MainActivity.class);
            }
            break;
            // Covers UNKNOWN and every PushType value without its own case, showing generic texts
            // and opening MainActivity.
            default :{
                intent = new Intent(this, MainActivity.class);
                title = getString(R.string.custom_notification);
                message = getString(R.string.custom_notification_msg);
            }
            break;
        }

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // With request code 0 and FLAG_UPDATE_CURRENT, an existing pending intent that matches
        // this intent gets this push's extras, so the notification opens the latest target.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap avatar = null;
        // Picasso's get() blocks until the image is loaded, which this worker thread allows; a
        // failed download leaves the large icon unset.
        if (!TextUtils.isEmpty(imgUrl))
            try {
                avatar = Picasso.with(this).load(imgUrl).get();
            } catch (IOException e) {
                avatar = null;
            }

        Bitmap dish = null;
        // The dish photo load also catches running out of memory while decoding; without the photo
        // the notification keeps the big-text style.
        if (!TextUtils.isEmpty(imgDish))
            try {
                dish = Picasso.with(this).load(imgDish).get();
            } catch (IOException | OutOfMemoryError e) {
                e.printStackTrace();
            }

        // setWhen stamps the notification 2 * 1000 ms after the current time. The body goes both
        // to the collapsed line and to the expanded big-text view.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon_push)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis() + 2 * 1000);

        if (avatar != null)
            mBuilder.setLargeIcon(avatar);

        // A loaded dish photo replaces the big-text style with a big-picture one. The title and
        // body are repeated as its expanded title and summary, and the avatar is reused as the
        // expanded large icon. The style object is configured after it is attached, and the
        // builder keeps that same object.
        if (dish != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            mBuilder.setStyle(style);
            style.bigPicture(dish);
            style.setBigContentTitle(title);
            style.setSummaryText(message);
            if (avatar != null)
                style.bigLargeIcon(avatar);
        }
        // Tints the notification with main_color only on Lollipop and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mBuilder.setColor(getApplicationContext().getResources().getColor(R.color.main_color));

        mBuilder.setContentIntent(contentIntent);
        // Posting under the fixed id replaces any earlier push notification still showing, and
        // setAutoCancel removes it once it is tapped.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
