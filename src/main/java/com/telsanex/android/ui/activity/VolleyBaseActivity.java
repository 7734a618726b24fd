/*
 * Gives activities access to the shared Volley request queue and image loader held statically by
 * DataService. Each added request is tagged with the activity, and requests carrying that tag are
 * cancelled when the activity stops.
 */
package com.telsanex.android.ui.activity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.telsanex.android.core.CustomApplication;
import com.telsanex.android.ui.ScreenComponent;
import com.telsanex.foodreporter.datas.DataService;

/**
 * basal activity hosting a bit more logic to handle volley requests.
 * on stop, it will always cancel the pending requests.
 *
 */
public abstract class VolleyBaseActivity extends BaseActivity implements ScreenComponent
{
    public RequestQueue getRequestQueue()
    {
        return DataService.getVolleyRequestQueue();
    }

    public ImageLoader getImageLoader()
    {
        return DataService.getVolleyImageLoader();
    }

    public void addRequest(Request request)
    {
        // Tagging with this is what lets cancelAll(this) in onStop find the request. When the
        // queue is null, the request is dropped without being sent.
        request.setTag(this);
        if (getRequestQueue() != null)
        {
            getRequestQueue().add(request);
        }
    }

    @Override
    public void onStop()
    {
        if (getRequestQueue() != null)
        {
            getRequestQueue().cancelAll(this);
        }
        super.onStop();
    }

    protected CustomApplication getVolleyApplication()
    {
        return (CustomApplication) getApplication();
    }

    /**
     * No-op by default; LoadableActivity overrides it to start paged fetches.
     */
    public void shouldLoadDatas() {}
}
