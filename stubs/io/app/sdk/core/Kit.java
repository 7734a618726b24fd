/*
 * Stand-in for the SDK core that PutRequest builds on (see README): the kit a request is made for.
 */
package io.app.sdk.core;

public class Kit {
}
