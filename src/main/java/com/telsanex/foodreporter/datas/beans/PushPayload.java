/*
 * Holds a push message's JSON, with nested objects for the user, the dish and a custom message.
 * Field names match the JSON keys, underscores included. The nested fields are private with
 * getters and no setters.
 */
package com.telsanex.foodreporter.datas.beans;

/**
 * The JSON carried by a push message, as Gson fills it. type names a PushType in lower case.
 */
public class PushPayload {

    public String type;
    public User user;
    public Dish dish;
    public String comment_text;
    /**
     * Gson leaves a field null when its key is absent, so a message type that lacks a nested
     * object has null here.
     */
    public CustomMessage custom_message;

    public static class User {
        private String id;
        private String title;
        private String url_avatar;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl_avatar() {
            return url_avatar;
        }
    }

    public static class Dish {
        private String id;
        private String title;
        private String url_image;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl_image() {
            return url_image;
        }
    }

    public static class CustomMessage {
        private String message;
        private String url;

        public String getMessage() {
            return message;
        }

        public String getUrl() {
            return url;
        }
    }
}
