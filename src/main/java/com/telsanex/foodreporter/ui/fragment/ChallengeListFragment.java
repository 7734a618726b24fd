/*
 * Shows challenge ids as a paged list through ListChallengeAdapter. Loading is requested already
 * in onCreate, while the list and adapter are only set up in afterSetContentView. fetchDatas
 * always asks for the page after the ids already held, and onResponse refills the list from
 * DataCache. Inside MainActivity, scrolling down hides the activity's action and scrolling up
 * shows it again.
 */
package com.telsanex.foodreporter.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.telsanex.android.ui.fragment.LoadableFragment;
import com.telsanex.android.ui.view.parallax.AdvancedListView;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.ui.activity.MainActivity;
import com.telsanex.foodreporter.ui.adapters.ListChallengeAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChallengeListFragment extends LoadableFragment<List<String>> {

    private List<String> challengeIds = new ArrayList<>();
    private ListChallengeAdapter adapter;
    /**
     * First visible row from the previous scroll callback, used to tell the scroll direction.
     */
    private int lastVisiblePos;

    private AdvancedListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shouldLoadDatas();
    }

    @Override
    protected void afterSetContentView() {
        super.afterSetContentView();
        listView = (AdvancedListView) findViewById(R.id.list_view);
        if (getActivity() instanceof MainActivity) {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(final AbsListView absListView, final int i) {

                }

                @Override
                public void onScroll(final AbsListView absListView, final int i, final int i1, final int i2) {
                    final int currentPos = absListView.getFirstVisiblePosition();
                    // Only a change in the first visible row counts, for example from row 2 to row
                    // 5 hides the action and from 5 back to 2 shows it.
                    if (currentPos > lastVisiblePos && getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).hideAction();
                    }
                    if (currentPos < lastVisiblePos && getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showAction();
                    }
                    lastVisiblePos = currentPos;
                }
            });
        }
        // The adapter takes the host cast to MainActivity, so this fragment expects to be attached
        // to one.
        adapter = new ListChallengeAdapter((MainActivity) getActivity(), challengeIds);
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean getUserVisibleHint() {
        return super.getUserVisibleHint();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public String getPageName() {
        return getString(R.string.tag_page_challenge);
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_fragment;
    }

    @Override
    public synchronized void onResponse(List<String> response) {

        // The response argument is unused; the list is replaced with the cached challenges, and
        // paging ends once the cache reports no more items.
        CacheResult res = DataCache.getChallenges();
        challengeIds.clear();
        challengeIds.addAll(res.items);
        adapter.notifyDataSetChanged();
        if (!res.hasMoreItems) {
            setReachedEnd();
        }
        // The empty text is looked up on each response and shown only for an empty list.
        findViewById(R.id.tv_empty).setVisibility(challengeIds.size() == 0 ? View.VISIBLE : View.GONE);
        endLoad();
    }

    @Override
    public void onResponseUpdate(List<String> response) {
    }

    @Override
    protected void fetchDatas() {
        startLoad();
        // There is no clean-load reset here: the offset is always the number of ids held, so 15
        // loaded challenges request offset 15.
        final int offset = challengeIds.size();
        DataService.get().fetchChallenges(this, offset, getActivity());
    }

}
