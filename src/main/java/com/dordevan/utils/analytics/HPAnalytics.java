/*
 * Static front for the GoogleAnalyticsTracker singleton that also logs each call through HPLog.
 * init starts one session and must come before the tracking calls. pageView and the event
 * overloads forward to the tracker. Shorter event overloads fill in the category "General", an
 * empty label and value 0, and error sends to an "Error" category.
 */
package com.dordevan.utils.analytics;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dordevan.utils.log.HPLog;

public class HPAnalytics
{
	public static boolean inited = false;

	/**
	 * INIT Analytics
	 */
	public static void init(final Context context)
	{
		if (!inited)
		{
        	// The flag is set before the session starts, so later init calls do nothing and only
        	// the first Context is used.
        	inited = true;
			GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
			tracker.startNewSession("UA-XXXXXXXX-X", 60, context);
			tracker.setAnonymizeIp(true);
			HPLog.log("Analytics - init");
		}
	}

	/**
	 * HANDLE PAGE VIEWS
	 */
	public static void pageView(final String pageUrl)
	{
		GoogleAnalyticsTracker.getInstance().trackPageView(pageUrl);
		HPLog.log(String.format("Analytics - pageView: %s", pageUrl));
	}

	/**
	 * REPORT USER EVENTS
	 */
	public static void event(final String category, final String action, final String label, final int value)
	{
		GoogleAnalyticsTracker.getInstance().trackEvent(category, action, label, value);
		// The logged line leaves out value.
		HPLog.log(String.format("Analytics - category: %s action: %s label: %s", category, action, label));
	}

	public static void event(final String category, final String action, final String label)
	{
		event(category, action, label, 0);
	}

	public static void event(final String action, final String label)
	{
		event("General", action, label, 0);
	}

	public static void event(final String action)
	{
		event("General", action, "", 0);
	}
	
	/**
	 * REPORT ERROR EVENTS
	 */
	public static void error(final String lineNumber, final String message)
	{
		event("Error", lineNumber, message, 0);
	}

	public static void error(final String categoryPostFix, final String lineNumber, final String message)
	{
		// For example, error("Login", "42", "timeout") reports category "Error - Login", action
		// "42" and label "timeout".
		event(String.format("Error - %s", categoryPostFix), lineNumber, message, 0);
	}

}
