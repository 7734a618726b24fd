/*
 * Binds the profile edition screen's views to the activity's fields and clears them again. inject
 * looks up each required view by resource id in the given source and casts it to the field's
 * widget type. reset nulls the same nine fields so the activity no longer holds the views.
 */
package com.telsanex.foodreporter.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.telsanex.android.ui.view.image.CircularFadeInNetworkImageView;
import com.telsanex.foodreporter.R;

/**
 * Bound to ProfileEditionActivity or a subclass, and writes the package-visible fields that carry
 * its InjectView annotations.
 */
public class ProfileEditionActivity$$ViewInjector<T extends com.telsanex.foodreporter.ui.activity.ProfileEditionActivity> implements ButterKnife.Injector<T> {
  /**
   * Each pair of calls finds the view by id, failing with the quoted field description if it is
   * absent, then casts it. The label is reused so a missing or mistyped view names the field it
   * was meant for.
   */
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_pseudo, "field 'username'");
    target.username = (EditText) finder.castView(view, R.id.text_pseudo, "field 'username'");
    view = finder.findRequiredView(source, R.id.text_name, "field 'lastname'");
    target.lastname = (EditText) finder.castView(view, R.id.text_name, "field 'lastname'");
    view = finder.findRequiredView(source, R.id.text_firstname, "field 'firstname'");
    target.firstname = (EditText) finder.castView(view, R.id.text_firstname, "field 'firstname'");
    view = finder.findRequiredView(source, R.id.text_prez, "field 'bio'");
    target.bio = (EditText) finder.castView(view, R.id.text_prez, "field 'bio'");
    view = finder.findRequiredView(source, R.id.text_phone, "field 'phone'");
    target.phone = (EditText) finder.castView(view, R.id.text_phone, "field 'phone'");
    view = finder.findRequiredView(source, R.id.btn_save_modification, "field 'saveModificationBtn'");
    target.saveModificationBtn = (Button) finder.castView(view, R.id.btn_save_modification, "field 'saveModificationBtn'");
    view = finder.findRequiredView(source, R.id.notification_check, "field 'notificationCheck'");
    target.notificationCheck = (CheckBox) finder.castView(view, R.id.notification_check, "field 'notificationCheck'");
    // The gender_spinner view is stored in the field named spinner, and the label quotes that
    // field name rather than the id.
    view = finder.findRequiredView(source, R.id.gender_spinner, "field 'spinner'");
    target.spinner = (Spinner) finder.castView(view, R.id.gender_spinner, "field 'spinner'");
    view = finder.findRequiredView(source, R.id.photo, "field 'photo'");
    target.photo = (CircularFadeInNetworkImageView) finder.castView(view, R.id.photo, "field 'photo'");
  }

  /**
   * Nulls exactly the fields inject sets, so any field added to inject needs a matching line here.
   */
  @Override public void reset(T target) {
    target.username = null;
    target.lastname = null;
    target.firstname = null;
    target.bio = null;
    target.phone = null;
    target.saveModificationBtn = null;
    target.notificationCheck = null;
    target.spinner = null;
    target.photo = null;
  }
}
