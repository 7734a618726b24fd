/*
 * Adds paged loading to a Volley activity. shouldLoadDatas calls the subclass's fetchDatas only
 * while the end has not been reached and no load is running. startLoad and endLoad drive a delayed
 * progress indicator and also set the loading flag. Subclasses call setReachedEnd when there is no
 * more data and reset to allow loading again; onError ends the current load.
 */
package com.telsanex.android.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataService;

public abstract class LoadableActivity<T> extends VolleyBaseActivity implements DataService.Callback<T>
{
    private View progressReload;
    private boolean end;
    private boolean loading;
    private int state = View.VISIBLE;

    private final Handler handler = new Handler();
    private final Runnable pendingLauncherRunnable = new Runnable(){
        @Override
        public void run() {
            progressReload.setVisibility(state);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressReload = findViewById(R.id.progress_reload);
        progressReload.setVisibility(View.GONE);
    }

    @Override
    public synchronized void shouldLoadDatas() {
        if (!end && !loading) {
            fetchDatas();
        }
    }

    protected abstract void fetchDatas();

    public void startLoad() {
        handleProgress(true);
    }

    public void endLoad() {
        handleProgress(false);
    }

    public void setReachedEnd() {
        this.end = true;
    }

    public void reset() {
        this.end = false;
    }

    /**
     * Any pending visibility change is cancelled first, so only the latest call applies. Showing
     * waits 300 ms and hiding waits 500 ms, so a load that starts and ends within 300 ms never
     * shows the indicator, while the loading flag changes at once.
     */
    private synchronized void handleProgress(boolean value) {
        handler.removeCallbacks(pendingLauncherRunnable);
        state = value ? View.VISIBLE : View.GONE;
        handler.postDelayed(pendingLauncherRunnable, value ? 300 /*avoir over appearing*/ : 500 /* ensure visibility*/);
        loading = value;
    }

    @Override
    public void onError(final T result) {
        endLoad();
    }
}
