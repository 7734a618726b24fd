package com.telsanex.android.datas.volley;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

public class CustomHttpHeaderParser extends HttpHeaderParser
{
    /**
     * Override response headers to cache the request: refreshed after 5 mins, expired after 6 hours
     * @param response the network response of the request
     * @return The cache entry for the response
     */
    public static Cache.Entry parseIgnoringCacheHeaders(NetworkResponse response) {
        // Both expiry times count from the local clock at parse time, and the server's cache
        // headers are ignored. The server Date is only stored in the entry and stays 0 when the
        // header is absent.
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;
        long serverDate = 0;
        String serverEtag = null;
        String headerValue;

        headerValue = headers.get("ETag");
        if (headerValue != null) {
            serverEtag = headerValue;
        }

        headerValue = headers.get("Date");
        if (headerValue != null) {
            serverDate = parseDateAsEpoch(headerValue);
        }

        // 5 min = 300,000 ms until the soft TTL and 6 h = 21,600,000 ms until the hard TTL.
        // Between the two, Volley serves the cached copy and refreshes it in the background.
        final long cacheHitButRefreshed = 5 * 60 * 1000;
        final long cacheExpired = 6 * 60 * 60 * 1000;
        final long softExpire = now + cacheHitButRefreshed;
        final long ttl = now + cacheExpired;

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = serverEtag;
        entry.ttl = ttl;
        entry.softTtl = softExpire;
        entry.serverDate = serverDate;
        entry.responseHeaders = headers;

        return entry;
    }
}
