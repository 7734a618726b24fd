/*
 * Wraps one Google Analytics Tracker in a singleton that init builds from the first context passed
 * and later calls ignore. get returns null until then, so the static tag methods need init to have
 * run first. The int overloads resolve resource ids through the retained context and funnel into
 * the String overload. A separate static timestamp throttles ad display.
 */
package com.telsanex.android.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telsanex.foodreporter.R;

/**
 * Classe de service interface avec le service Stats.
 */
public class StatUtils {

	private Tracker tracker;
	private Context ctx;
	private static StatUtils instance;
	private static long lastLaunchAd;

	private StatUtils(Context context) {
		this.ctx = context;
		tracker = GoogleAnalytics.getInstance(context).newTracker(
				context.getResources().getString(R.string.GGA));
	}

	public static void init(Context context) {
		if (instance == null) {
			instance = new StatUtils(context);
		}
	}

	public static StatUtils get() {
		return instance;
	}

	private Tracker getTracker() {
		return tracker;
	}

	public static void tagPage(String pageTitle, Object context) {
		Tracker tracker = get().getTracker();
		// Spaces become underscores, e.g. "Home Page" is sent as "Home_Page"; the value is set on
		// the tracker itself, so it stays for later hits.
		tracker.set("&cd", pageTitle.replaceAll(" ", "_"));
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

	}

	public static void tagEvent(int category, int action, int label) {
		tagEvent(get().ctx.getString(category), get().ctx.getString(action),
				get().ctx.getString(label));
	}

	public static void tagEvent(int category, int action,
			String label) {
		tagEvent(get().ctx.getString(category), get().ctx.getString(action),
				label);
	}

	public static void tagEvent(String category, String action, String label) {
		Tracker tracker = get().getTracker();
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		builder.set("&ec", category);
		builder.set("&ea", action);
		// Null or empty labels are sent as an empty string.
		builder.set("&el", StringUtils.isEmpty(label) ? "" : label);
		tracker.send(builder.build());
	}

	public static boolean needsDisplayAdd() {
		// True at most once per 60000 ms window, and true on the first call because lastLaunchAd
		// starts at 0; calls at t and t+30000 give true then false.
		boolean dialogEnabled = lastLaunchAd < System.currentTimeMillis()
				- 60000;
		if (dialogEnabled) {
			lastLaunchAd = System.currentTimeMillis();
		}
		return dialogEnabled;
	}
}
