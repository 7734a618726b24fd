/*
 * Binds the floatingGetDrafts view to PhotoChoiceActivity.btnDraft during ButterKnife.inject and
 * clears the field again in reset.
 */
package com.telsanex.foodreporter.ui.activity.photo;

import android.view.View;

import butterknife.ButterKnife;

import com.telsanex.android.ui.view.floating.FloatingActionButton;
import com.telsanex.foodreporter.R;

public class PhotoChoiceActivity$$ViewInjector<T extends PhotoChoiceActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with this field description if the layout has no such view.
        view = finder.findRequiredView(source, R.id.floatingGetDrafts, "field 'btnDraft'");
        target.btnDraft = (FloatingActionButton) finder.castView(view, R.id.floatingGetDrafts, "field 'btnDraft'");
    }

    @Override public void reset(T target) {
        target.btnDraft = null;
    }
}
