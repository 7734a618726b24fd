/*
 * A Volley JSON object request that is a GET with no body and a POST with one. The first parsed
 * response goes to onResponse, and any later one goes to onResponseUpdate. This matters because
 * Volley can deliver a soft-expired cached result and then the fresh network result for the same
 * request. Parsing builds cache metadata with CustomHttpHeaderParser.parseIgnoringCacheHeaders and
 * turns an empty 204 into an empty object. Every request carries the session token header. It also
 * offers a cache key that includes the POST body, plus simple listener helpers.
 */
package com.telsanex.foodreporter.datas.requests;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telsanex.android.datas.volley.CustomHttpHeaderParser;
import com.telsanex.foodreporter.datas.DataService;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonObjectRequest extends JsonObjectRequest {

    private static final String TAG = CustomJsonObjectRequest.class.getSimpleName();

    /**
     * 30000 ms, which CustomJsonPostRequest also uses.
     */
    protected static final int SOCKET_TIMEOUT = 30000;
    /**
     * A separate reference is kept because the parent stores the listener only as a
     * Response.Listener, and deliverResponse needs onResponseUpdate.
     */
    private CustomListener<JSONObject> mListener;
    private String postBodyStringForCache;
    private boolean firstResponseDelivered;

    public CustomJsonObjectRequest(String url, JSONObject jsonRequest,
                                   CustomListener<JSONObject> listener, Response.ErrorListener errorListener) {

        // A null body selects GET, and any body, even an empty JSONObject, selects POST.
        this(jsonRequest == null ? Method.GET : Method.POST, url, jsonRequest, listener, errorListener);
    }

    public CustomJsonObjectRequest(String url, CustomListener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(url, null, listener, errorListener);
    }

    public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest, CustomListener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        mListener = listener;

        setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        if (jsonRequest != null) {
            // The body is saved as a string for getPostCacheKey, and stays null for GET requests.
            postBodyStringForCache = jsonRequest.toString();
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // The flag lives on the request, so only the first delivery counts as the initial
        // response, whether it came from the cache or the network.
        if (!firstResponseDelivered) {
            mListener.onResponse(response);
            firstResponseDelivered = true;
        } else {
            mListener.onResponseUpdate(response);
        }
    }

    @Override
    public void deliverError(VolleyError _error) {
        if (_error != null && _error.networkResponse != null) {
            Log.w(TAG, "error response : " +  _error.networkResponse.statusCode + " -> " + new String(_error.networkResponse.data));
        }
        super.deliverError(_error);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse _response) {
        final Response<JSONObject> response;

        try {
            // The charset comes from the response headers, so a body in a charset other than UTF-8
            // is decoded correctly before JSON parsing.
            String jsonString =
                    new String(_response.data,
                            CustomHttpHeaderParser.parseCharset(_response.headers));
            response = Response.success(new JSONObject(jsonString),
                    CustomHttpHeaderParser.parseIgnoringCacheHeaders(_response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            // an empty 204 response is treated as an empty JSON object
            if (_response.statusCode == 204 && _response.data.length == 0) {
                return Response.success(new JSONObject(),
                        CustomHttpHeaderParser.parseIgnoringCacheHeaders(_response));
            }
            return Response.error(new ParseError(je));
        }

        return response;
    }

    public String getPostCacheKey() {
        // Two POSTs to the same URL with different bodies get different keys. A body of {"a":1}
        // yields the parent key followed by ___{"a":1}, while a GET ends in ___null.
        return super.getCacheKey() + "___" + postBodyStringForCache;
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        headers.put(DataService.HEADER_TOKEN, DataService.get().getSessionToken());
        return headers;
    }

    /**
     * A listener that is also told about later deliveries of the same request.
     */
    public static interface CustomListener<T> extends Response.Listener<T> {
        public void onResponseUpdate(T response);
    }

    /**
     * For callers that handle the first response and any update the same way.
     */
    public static abstract class SimpleCustomListener<T> implements CustomListener<T> {
        @Override
        public void onResponseUpdate(T response) {
            onResponse(response);
        }
    }

    /**
     * Logs the message and error fields of a JSON error body. If the body is not JSON or lacks
     * either field, the JSONException is caught and printed, and nothing is logged.
     */
    public static class SimpleErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError _error) {
            byte[] data = null;

            if (_error != null && _error.networkResponse != null) {
                data = _error.networkResponse.data;
            }

            if (data != null) {
                String s_response = new String(data);

                try {
                    JSONObject json = new JSONObject(s_response);
                    Log.w(TAG, json.getString("message") + " : " + json.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
