/*
 * Stand-in for the SDK core that PutRequest builds on (see README): the smallest HTTP request over java.net.
 */
package io.app.sdk.core.services.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequest {

    private final HttpMethod method;
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();

    HttpRequest(HttpMethod method, String url) {
        this.method = method;
        this.url = url;
    }

    public HttpRequest header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** Sends the request and answers the response code. */
    public int code() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
