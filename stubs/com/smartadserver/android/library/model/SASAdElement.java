/*
 * Stand-in for the ad SDK (ads are not served; see README): an ad element, never built since no ad is served.
 */
package com.smartadserver.android.library.model;

public class SASAdElement {
}
