/*
 * Stand-in for the SDK core that PutRequest builds on (see README): builds requests over java.net.
 */
package io.app.sdk.core.services.network;

public class HttpRequestFactory {

    public HttpRequest buildHttpRequest(HttpMethod method, String url) {
        return new HttpRequest(method, url);
    }
}
