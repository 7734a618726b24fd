package com.telsanex.foodreporter.util;

/**
 * The kinds of push message; a payload's type is the lower-case name.
 */
public enum PushType {
    DISH_LIKE,
    DISH_ADD_COMMENT,
    DISH_OTHER_ADD_COMMENT,
    USER_ADD_FRIEND,
    USER_ADD_FAVORITE,
    CUSTOM_MESSAGE,
    /** A type this app does not know, or none: the generic notification. */
    UNKNOWN
}
