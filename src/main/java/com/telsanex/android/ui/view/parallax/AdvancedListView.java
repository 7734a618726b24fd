/*
 * One scroll listener, set through super in the constructor, drives everything. On each scroll
 * event it first updates the parallax and the fades, then checks whether to load more data, then
 * forwards the event to the listeners added through the overridden setter. The inner Helper holds
 * the title and its last alpha, so the fade can be applied again when a title is set.
 */
package com.telsanex.android.ui.view.parallax;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.telsanex.android.ui.TypefaceSpan;
import com.telsanex.android.ui.activity.VolleyBaseActivity;
import com.telsanex.android.ui.view.AlphaForegroundColorSpan;
import com.telsanex.android.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list whose parallaxed header scrolls at half speed; as the header leaves, the top shadow and
 * the action-bar title set through the helper fade in. Every scroll listener set on it is called,
 * and near the end of its rows it asks its activity for more datas.
 */
public class AdvancedListView extends ListView {

    /** Rows left before the end at which more datas are asked for. */
    private static final int LOAD_THRESHOLD = 3;

    private final List<OnScrollListener> scrollListeners = new ArrayList<OnScrollListener>();
    private final Helper helper = new Helper();
    private View parallaxedHeader;
    private View topShadow;

    public AdvancedListView(Context context) {
        this(context, null);
    }

    public AdvancedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered through super because the overridden setter only appends to the list; this is
        // the only listener the ListView itself holds.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Iterates over a copy so that a listener added during a callback does not break
                // the loop.
                for (OnScrollListener listener : new ArrayList<OnScrollListener>(scrollListeners)) {
                    listener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateParallax(firstVisibleItem);
                // Asks for more data when there are rows besides headers and footers and the last
                // visible row is within LOAD_THRESHOLD of the end. For example, 20 items with 5
                // visible from 13 gives 18 >= 17. The request comes on every scroll event in that
                // range.
                if (getCount() > getHeaderViewsCount() + getFooterViewsCount()
                        && firstVisibleItem + visibleItemCount >= totalItemCount - LOAD_THRESHOLD
                        && getContext() instanceof VolleyBaseActivity) {
                    ((VolleyBaseActivity) getContext()).shouldLoadDatas();
                }
                for (OnScrollListener listener : new ArrayList<OnScrollListener>(scrollListeners)) {
                    listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    /** Adds a listener; the ones set before are kept. */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void addParallaxedHeaderView(View header) {
        addParallaxedHeaderView(header, null);
    }

    public void addParallaxedHeaderView(View header, View topShadow) {
        addHeaderView(header);
        this.parallaxedHeader = header;
        this.topShadow = topShadow;
    }

    public Helper getHelper() {
        return helper;
    }

    private void updateParallax(int firstVisibleItem) {
        if (parallaxedHeader == null) {
            return;
        }
        float hidden = 1f;
        if (firstVisibleItem == 0 && parallaxedHeader.getParent() == this) {
            int top = parallaxedHeader.getTop();
            // The list moves the header up by -top pixels; translating it half that far back down
            // makes it appear to move at half speed. A top of -200 gives a translationY of 100.
            parallaxedHeader.setTranslationY(-top * .5f);
            int room = parallaxedHeader.getHeight() - ScreenUtils.getActionBarHeight(getContext());
            // A header 300 tall with a 100 action bar and top -100 gives 100/200 = 0.5. A header
            // no taller than the action bar counts as fully hidden.
            hidden = room <= 0 ? 1f : ScreenUtils.clamp(-top / (float) room, 0, 1);
        }
        // A list that is not visible leaves the shadow and the title as they are.
        if (getVisibility() == VISIBLE) {
            if (topShadow != null) {
                topShadow.setAlpha(hidden);
            }
            helper.setTitleAlpha(hidden);
        }
    }

    /** Keeps the action-bar title, shown as the parallaxed header leaves. */
    public class Helper {
        private String title;
        private float alpha = 1f;

        public void setActionBarTitle(String title) {
            this.title = title;
            // A title set while the header is at the top starts fully transparent and fades in
            // with the scroll; otherwise the last alpha is kept.
            if (parallaxedHeader != null && getFirstVisiblePosition() == 0) {
                alpha = 0f;
            }
            setTitleAlpha(alpha);
        }

        private void setTitleAlpha(float alpha) {
            this.alpha = alpha;
            // The alpha is stored even when it can't be shown yet, so a later setActionBarTitle
            // applies it.
            if (title == null || !(getContext() instanceof Activity)) {
                return;
            }
            ActionBar actionBar = ((Activity) getContext()).getActionBar();
            if (actionBar != null) {
                AlphaForegroundColorSpan span = new AlphaForegroundColorSpan(0xffffffff);
                span.setAlpha(alpha);
                SpannableString text = new SpannableString(title);
                text.setSpan(new TypefaceSpan(getContext(), "Opificio_rounded.ttf"), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(text);
            }
        }
    }
}
