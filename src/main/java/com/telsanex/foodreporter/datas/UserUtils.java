/*
 * Picks the name shown for a user, falling back from the display name to the first and last names.
 */
package com.telsanex.foodreporter.datas;

import android.text.TextUtils;

import com.telsanex.foodreporter.datas.beans.RealmUser;

public class UserUtils {

    /** The display name, else the first and last names. */
    public static String getDisplayName(RealmUser user) {
        if (user == null) {
            return "";
        }
        if (!TextUtils.isEmpty(user.getDisplayname())) {
            return user.getDisplayname();
        }
        // Missing parts become empty and trim drops the extra space: a first name alone gives just
        // that name, and neither name gives "".
        return ((user.getFirstname() == null ? "" : user.getFirstname()) + " "
                + (user.getLastname() == null ? "" : user.getLastname())).trim();
    }
}
