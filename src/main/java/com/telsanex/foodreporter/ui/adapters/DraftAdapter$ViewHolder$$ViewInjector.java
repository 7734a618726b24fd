/*
 * Binds the three image tiles and the row container of a DraftAdapter.ViewHolder to the views with
 * matching ids inside the source, and nulls those fields again on reset.
 */
package com.telsanex.foodreporter.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.telsanex.foodreporter.R;

public class DraftAdapter$ViewHolder$$ViewInjector<T extends DraftAdapter.ViewHolder> implements ButterKnife.Injector<T> {
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        // findRequiredView fails with the quoted field name when an id is absent, so the row
        // layout must contain all four ids.
        target.gridItem1 = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.griditem1, "field 'gridItem1'"), R.id.griditem1, "field 'gridItem1'");
        target.gridItem2 = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.gridItem2, "field 'gridItem2'"), R.id.gridItem2, "field 'gridItem2'");
        target.gridItem3 = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.gridItem3, "field 'gridItem3'"), R.id.gridItem3, "field 'gridItem3'");
        target.layout = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.draft_grid_container, "field 'layout'"), R.id.draft_grid_container, "field 'layout'");
    }

    /**
     * Drops every view reference, so the holder no longer keeps its row's views.
     */
    public void reset(T target) {
        target.gridItem1 = null;
        target.gridItem2 = null;
        target.gridItem3 = null;
        target.layout = null;
    }
}
