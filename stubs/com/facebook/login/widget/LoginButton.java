/*
 * Stand-in for the Facebook SDK sign-in (not rebuilt; see README).
 * A plain button: a click reports success with the current token, or an error when none is set.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (callback == null) {
                return;
            }
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token == null) {
                callback.onError(new FacebookException("Facebook sign-in is not available"));
            } else {
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
