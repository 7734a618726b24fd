/*
 * Fragment base that uses the framework's view or, when that is null, inflates the subclass's
 * getLayoutId() layout, keeps it in contentView and then calls afterSetContentView so subclasses
 * can find child views through findViewById. On resume it reports getPageName() to StatUtils only
 * when the host is a TabsActivity whose current fragment is this instance.
 */
package com.telsanex.android.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telsanex.android.ui.ScreenComponent;
import com.telsanex.android.utils.StatUtils;
import com.telsanex.foodreporter.ui.activity.TabsActivity;

public abstract class BaseFragment extends Fragment implements ScreenComponent {
	protected View contentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Fragment's default onCreateView gives no view, so the inflate below is the normal path
		// unless a subclass overrides onCreateView.
		contentView = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView == null) {
			contentView = inflater.inflate(getLayoutId(), container, false);
		}
		// Runs after contentView is assigned, so findViewById already works inside the hook.
		afterSetContentView();
		return contentView;
	}
	
	protected abstract void afterSetContentView();
	
	public abstract String getPageName();
	
	@Override
	public void onResume() {
		super.onResume();
		Activity activity = getActivity();
		if (activity != null && activity instanceof TabsActivity) {
			Fragment frag = ((TabsActivity) activity).getCurrentFragment();
			// only tag the page when this fragment is the visible tab
			if (frag != null && frag == this) {
				StatUtils.tagPage(getPageName(), this);
			}
		}
	}
	
	public View findViewById(int id){
		return contentView == null ? null : contentView.findViewById(id);
	}
	
	protected void logDebug(String text){
	}
}
