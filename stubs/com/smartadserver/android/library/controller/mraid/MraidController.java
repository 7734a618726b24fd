/*
 * Stand-in for the ad SDK (ads are not served; see README): the MRAID controller's web view and tilt values.
 */
package com.smartadserver.android.library.controller.mraid;

import android.content.Context;
import android.webkit.WebView;

public class MraidController {

    /** The ad's web view, which receives the MRAID events as JavaScript. */
    public static class MraidWebView extends WebView {
        public MraidWebView(Context context) {
            super(context);
        }

        public void injectJavaScript(String script) {
            loadUrl("javascript:" + script);
        }
    }

    public MraidWebView webView;
    public float tiltX;
    public float tiltY;
    public float tiltZ;

    public MraidController(Context context) {
        webView = new MraidWebView(context);
    }
}
