/*
 * Collects the e-mail addresses in the device's contacts provider. It runs one query for the
 * address column and walks the cursor, and a LinkedHashSet drops duplicates while keeping the
 * query's order.
 */
package com.telsanex.foodreporter.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.LinkedHashSet;
import java.util.Set;

public class SocialUtils {

    /** The e-mail addresses of the device's contacts, each once. */
    public static String[] getNameEmailDetails(Context context) {
        Set<String> emails = new LinkedHashSet<String>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String email = cursor.getString(0);
                    // Null values and values without an at sign are skipped. The finally block
                    // closes the cursor even if reading throws.
                    if (email != null && email.contains("@")) {
                        emails.add(email);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return emails.toArray(new String[emails.size()]);
    }
}
