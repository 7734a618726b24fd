package com.telsanex.android.ui.fragment;

import com.telsanex.foodreporter.R;

public class TodoFragment extends BaseFragment {

	@Override
	public int getLayoutId() {
		return R.layout.todo_fragment;
	}

	@Override
	public void afterSetContentView() {
	}

	@Override
	public String getPageName() {
		// getString needs the fragment attached to an activity.
		return getString(R.string.tag_page_todo);
	}

}
