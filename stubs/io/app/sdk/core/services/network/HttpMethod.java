/*
 * Stand-in for the SDK core that PutRequest builds on (see README).
 */
package io.app.sdk.core.services.network;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}
