/*
 * Stand-in for Google Play services GCM (see README): registration hands out a new id; the message type is read from
 * the intent, a plain message by default.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public String register(String... senderIds) throws IOException {
        return "gcm-" + UUID.randomUUID();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
