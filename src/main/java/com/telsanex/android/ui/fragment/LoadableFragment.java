/*
 * Fragment base for data that loads in steps through a DataService callback, tracking whether a
 * load is running and whether the last page has been reached. shouldLoadDatas calls the subclass's
 * fetchDatas only when neither flag is set. startLoad and endLoad set the loading flag at once but
 * apply the progress view's visibility later through a shared Handler. reset clears the end flag
 * so loading can start again.
 */
package com.telsanex.android.ui.fragment;

import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataService;

public abstract class LoadableFragment<T> extends VolleyBaseFragment implements DataService.Callback<T> {
	@Override
	protected void afterSetContentView() {
		// The layout must hold progress_reload, because the delayed runnable sets its visibility.
		progressReload = findViewById(R.id.progress_reload);
	}

	public boolean cleanLoad = true;
	public boolean back;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		back = true;
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void shouldLoadDatas() {
		if (!end && !loading) {
			fetchDatas();
		}
	}

	private boolean loading;
	private boolean end;
	private View progressReload;
    
    protected abstract void fetchDatas();

	public void startLoad() {
		handleProgress(true);
	}

	public void endLoad() {
		handleProgress(false);
	}

	public void setReachedEnd() {
		end = true;
	}

	protected void reset() {
		end = false;
	}

	private int state = View.VISIBLE;
	private final Handler handler = new Handler();
	
	private final Runnable pendingLauncherRunnable = new Runnable() {
		@Override
		public void run() {
			progressReload.setVisibility(state);
		}
	};
	
	// the progress visibility change is delayed so quick loads don't flicker
	private synchronized void handleProgress(boolean show) {
		// Dropping the pending runnable means only the last state is applied: startLoad followed
		// by endLoad within 500 ms shows nothing and leaves the view GONE.
		handler.removeCallbacks(pendingLauncherRunnable);
		state = show ? View.VISIBLE : View.GONE;
		handler.postDelayed(pendingLauncherRunnable, 500);
		loading = show;
	}
	
	/**
	 * Without progressBar handling
	 */
	public void onResponseUpdate(T response) {
		onResponse(response);
	}
	
	@Override
	public void onError(T error) {
		endLoad();
	}
}
