/*
 * Abstract AbsListView that passes adapter and selection calls to a wrapped list view of type T,
 * which every constructor requires. The layout hooks setSelectionInt, findMotionRow and fillGap
 * throw AbstractMethodError, so this view lays out no rows itself and depends on the delegate for
 * content.
 */
package com.telsanex.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;

public abstract class ParallaxedAbsListView<T extends AbsListView> extends AbsListView {

    protected T delegate;

    public ParallaxedAbsListView(Context context, T listView) {
        super(context);
        init(listView);
    }

    public ParallaxedAbsListView(Context context, AttributeSet attrs, T listView) {
        super(context, attrs);
        init(listView);
    }

    public ParallaxedAbsListView(Context context, AttributeSet attrs, int defStyle, T listView) {
        super(context, attrs, defStyle);
        init(listView);
    }

    private void init(T listView) {
        delegate = listView;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        delegate.setAdapter(adapter);
    }

    @Override
    public ListAdapter getAdapter() {
        // delegate is still null while the AbsListView constructor runs, because init assigns it
        // only afterwards. The check returns null if getAdapter is called during that time.
        return delegate == null ? null : delegate.getAdapter();
    }

    @Override
    public void setSelection(int i) {
        delegate.setSelection(i);
    }

    protected void setSelectionInt(int position) {
        throw new AbstractMethodError();
    }

    protected int findMotionRow(int position) {
        throw new AbstractMethodError();
    }

    protected void fillGap(boolean down) {
        throw new AbstractMethodError();
    }
}
