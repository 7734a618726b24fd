/*
 * Binds LoginActivity's two text fields: inject finds each required view by id and casts it into
 * its field, and reset sets both fields back to null.
 */
package com.telsanex.foodreporter.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.telsanex.foodreporter.R;

public class LoginActivity$$ViewInjector<T extends com.telsanex.foodreporter.ui.activity.LoginActivity> implements ButterKnife.Injector<T> {
    @Override 
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The quoted description is only used to name the field if the view is missing.
        view = finder.findRequiredView(source, R.id.et_login, "field 'etLogin'");
        target.etLogin = finder.castView(view, R.id.et_login, "field 'etLogin'");
        view = finder.findRequiredView(source, R.id.et_password, "field 'etPassword'");
        target.etPassword = finder.castView(view, R.id.et_password, "field 'etPassword'");
    }

    @Override public void reset(T target) {
        target.etLogin = null;
        target.etPassword = null;
    }
}
