/*
 * Fragment base that cancels this fragment's pending DataService requests when it stops and offers
 * an empty shouldLoadDatas hook for subclasses to override.
 */
package com.telsanex.android.ui.fragment;

import com.telsanex.android.core.CustomApplication;
import com.telsanex.android.ui.ScreenComponent;
import com.telsanex.foodreporter.datas.DataService;

public abstract class VolleyBaseFragment extends BaseFragment implements ScreenComponent {
	@Override
	public void onStop() {
		DataService.get().cancelAll(this);
		super.onStop();
	}

    public void shouldLoadDatas(){

    }

    protected CustomApplication getApplication(){
        // Gives null once the fragment has no activity.
        return getActivity() != null ? (CustomApplication) getActivity().getApplication() : null;
    }
	
}
