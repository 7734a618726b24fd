package com.telsanex.android.datas.volley;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * makeImageRequest currently builds exactly the parent's request. Changing it here changes every
 * image request made through this loader.
 */
public class CustomImageLoader extends ImageLoader
{
    /**
     * Constructor. See {@link ImageLoader#ImageLoader(RequestQueue, ImageCache)}.
     *
     * @param queue      The RequestQueue to use for making image requests.
     * @param imageCache The cache to use as an L1 cache.
     */
    public CustomImageLoader(RequestQueue queue, ImageCache imageCache)
    {
        super(queue, imageCache);
    }
    
    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
        return super.makeImageRequest(requestUrl, maxWidth, maxHeight, scaleType, cacheKey);
    }
}
