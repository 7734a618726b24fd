/*
 * Defines a request type that always uses the HTTP PUT method and passes every other constructor
 * argument unchanged to BaseRequest.
 */
package io.a.a.a.a.request;

import io.app.sdk.core.Kit;
import io.app.sdk.core.services.network.HttpMethod;
import io.app.sdk.core.services.network.HttpRequestFactory;

public final class PutRequest extends BaseRequest {

    /**
     * Callers cannot choose the method here; only the kit, header, URL and request factory vary.
     */
    public PutRequest(Kit fabric, String header, String url, HttpRequestFactory httpRequestFactory) {
        //PUT请求是通过HttpMethod.PUT来传递给BaseRequest的构造函数
        super(fabric,header, url, httpRequestFactory, HttpMethod.PUT);
    }
}
