/*
 * Stand-in for the outside analytics service's tracker (com.google.android.apps.analytics,
 * GoogleAnalyticsTracker), not rebuilt: it has the members the app calls, keeps what it was
 * given, and sends nothing anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static GoogleAnalyticsTracker _instance;

	public String accountId;
	public int dispatchPeriod;
	public Context context;
	public boolean anonymizeIp;
	public String lastPageView;
	public String lastEvent;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (_instance == null) _instance = new GoogleAnalyticsTracker();
		return _instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		this.dispatchPeriod = dispatchPeriod;
		this.context = context;
	}

	public void setAnonymizeIp(boolean anonymizeIp) {
		this.anonymizeIp = anonymizeIp;
	}

	public void trackPageView(String page) {
		lastPageView = page;
	}

	public void trackEvent(String category, String action, String label, int value) {
		lastEvent = category + "/" + action + "/" + label + "/" + value;
	}
}
