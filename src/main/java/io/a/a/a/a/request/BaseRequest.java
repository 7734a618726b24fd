package io.a.a.a.a.request;

import io.app.sdk.core.Kit;
import io.app.sdk.core.services.network.HttpMethod;
import io.app.sdk.core.services.network.HttpRequest;
import io.app.sdk.core.services.network.HttpRequestFactory;

/**
 * A request of one kit to one url, made with a fixed method. header is a "Name: value" line sent
 * with the request.
 */
public abstract class BaseRequest {

    protected final Kit kit;
    protected final String header;
    protected final String url;
    protected final HttpMethod method;
    private final HttpRequestFactory requestFactory;

    public BaseRequest(Kit kit, String header, String url, HttpRequestFactory requestFactory, HttpMethod method) {
        this.kit = kit;
        this.header = header;
        this.url = url;
        this.requestFactory = requestFactory;
        this.method = method;
    }

    /** Builds the HTTP request, with the header when one is given. */
    public HttpRequest getHttpRequest() {
        HttpRequest request = requestFactory.buildHttpRequest(method, url);
        int colon = header == null ? -1 : header.indexOf(':');
        if (colon > 0) {
            request.header(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
        }
        return request;
    }
}
