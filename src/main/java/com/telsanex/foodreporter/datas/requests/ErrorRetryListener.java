/*
 * Handles a Volley error for a named operation. If the error text mentions authentication and the
 * retry count is at most 3, it refreshes the session and hands the caller the incremented count
 * through cb.onResponse, so the caller can issue the request again. Otherwise, or when the refresh
 * fails, cb.onError receives the original error.
 */
package com.telsanex.foodreporter.datas.requests;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telsanex.foodreporter.datas.DataService;

public class ErrorRetryListener implements Response.ErrorListener {

    /**
     * The count is given by the caller. Built with 3, the listener still retries and reports 4;
     * built with 4, it gives up.
     */
    private int retryCount = 0;
    private DataService.SimpleCallback<Integer> cb;
    private String methodName;

    public ErrorRetryListener(String methodName, int _retryCount, DataService.SimpleCallback<Integer> _cb) {
        cb = _cb;
        this.methodName = methodName;
        retryCount = _retryCount;
    }

    @Override
    public void onErrorResponse(final VolleyError volleyError) {
        Log.d(DataService.TAG, "onErrorResponse (" + methodName + ") : " + volleyError
                + (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.data != null ? (volleyError.networkResponse + " / " + new String(volleyError.networkResponse.data)) : ""));

        // on va tenter de refresh la session, et relancer la fonction
        if (retryCount <= 3 && volleyError != null && (volleyError.toString().contains("authentication") || volleyError.toString().contains("AuthFailure"))) {


            DataService.get().refreshSession(new DataService.SimpleCallback<Object>() {
                @Override
                public void onResponse(Object o) {
                    // The count is raised only after a successful refresh. If this same instance
                    // is reused, each later refresh adds to it.
                    retryCount++;
                    cb.onResponse(retryCount);
                }

                @Override
                public void onError(Object o) {
                    cb.onError(volleyError);
                }
            });
        } else {
            cb.onError(volleyError);
        }
    }
}
