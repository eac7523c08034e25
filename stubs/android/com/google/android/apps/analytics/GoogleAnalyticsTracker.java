/*
 * Stand-in for the outside analytics service's tracker (com.google.android.apps.analytics,
 * GoogleAnalyticsTracker), not rebuilt: it has the members the app calls, keeps the last event it
 * was given, and sends nothing anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static GoogleAnalyticsTracker _instance;

	public String lastEvent;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (_instance == null) _instance = new GoogleAnalyticsTracker();
		return _instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}

	public void setAnonymizeIp(boolean anonymizeIp) {
	}

	public void trackPageView(String page) {
	}

	public void trackEvent(String category, String action, String label, int value) {
		lastEvent = category + "/" + action + "/" + label + "/" + value;
	}
}
