/*
 * A Volley request that sends the entries of a JSONObject as form parameters and parses the
 * response as a JSONObject. It is POST by default, makes one try with no retry, logs error bodies,
 * and adds the session token header. A normal response is cached using the standard
 * HttpHeaderParser headers. An empty 204 becomes an empty object, with metadata from
 * CustomHttpHeaderParser.parseIgnoringCacheHeaders.
 */
package com.telsanex.foodreporter.datas.requests;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsanex.android.datas.volley.CustomHttpHeaderParser;
import com.telsanex.foodreporter.datas.DataService;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonPostRequest extends Request<JSONObject> {

    private static final String TAG = CustomJsonPostRequest.class.getSimpleName();

    private Response.Listener<JSONObject> mListener;
    private JSONObject mParams;


    public CustomJsonPostRequest(String url, JSONObject params, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        // The two-argument form always posts. Use the other constructor to pick a method such as
        // PUT.
        this(Request.Method.POST, url, params, responseListener, errorListener);

    }

    public CustomJsonPostRequest(int method, String url, JSONObject params, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        // With zero retries, a timeout after 30000 ms fails at once and is not sent again, so a
        // non-idempotent POST is never repeated by Volley.
        setRetryPolicy(new DefaultRetryPolicy(CustomJsonObjectRequest.SOCKET_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mListener = responseListener;
        mParams = params;

    }


    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse _response) {
        final Response<JSONObject> response;

        try {
            // The charset comes from the response headers, the same way the standard Volley JSON
            // request does it.
            String jsonString =
                    new String(_response.data,
                            HttpHeaderParser.parseCharset(_response.headers));
            response = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser
                            .parseCacheHeaders(_response));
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


    @Override
    public void deliverError(VolleyError _error) {
        if (_error != null && _error.networkResponse != null) {
            Log.w(TAG, "error response : " +  _error.networkResponse.statusCode + " -> " + new String(_error.networkResponse.data));
        }
        super.deliverError(_error);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Each value is flattened with toString, so {"n":1,"tags":[2,3]} becomes n="1" and
        // tags="[2,3]". A JSON null becomes the string "null". Volley form-encodes this map as the
        // body only for POST, PUT and PATCH.
        for (Iterator<String> it = mParams.keys(); it.hasNext(); ) {
            String key = it.next();
            params.put(key, mParams.opt(key).toString());
        }
        Log.d(TAG, "params : " + params);
        return params;
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The headers are copied because the base header map cannot be changed. The token is read
        // fresh for each request.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        headers.put(DataService.HEADER_TOKEN, DataService.get().getSessionToken());
        return headers;
    }

}
