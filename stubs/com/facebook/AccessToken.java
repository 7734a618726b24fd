/*
 * Stand-in for the Facebook SDK sign-in (not rebuilt; see README).
 * The current token is only what was set with setCurrentAccessToken (a test may set one).
 */
package com.facebook;

public final class AccessToken {

    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
