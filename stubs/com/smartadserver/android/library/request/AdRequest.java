/*
 * Stand-in for the ad SDK (ads are not served; see README): the request an ad is rendered for.
 */
package com.smartadserver.android.library.request;

public class AdRequest {
}
