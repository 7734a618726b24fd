/*
 * A Volley GET request for a JSON array. It allows a 30-second timeout with one retry, logs the
 * status and body of failed responses, and adds the current session token to every request's
 * headers.
 */
package com.telsanex.foodreporter.datas.requests;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.telsanex.foodreporter.datas.DataService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class CustomJsonArrayRequest extends JsonArrayRequest {

    private static final String TAG = CustomJsonArrayRequest.class.getSimpleName();

    private final int SOCKET_TIMEOUT = 30000;

    public CustomJsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        // One retry with the default multiplier of 1 gives a first try of 30000 ms and a second of
        // 60000 ms.
        setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public void deliverError(VolleyError _error) {
        if (_error != null && _error.networkResponse != null) {
            Log.w(TAG, "error response : " +  _error.networkResponse.statusCode + " -> " + new String(_error.networkResponse.data));
        }
        super.deliverError(_error);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The headers are copied into a new HashMap, since Volley's default header map is empty
        // and cannot be changed.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        // The token is read each time headers are built, so a retry sent after a session refresh
        // carries the new token.
        headers.put(DataService.HEADER_TOKEN, DataService.get().getSessionToken());
        return headers;
    }

}
