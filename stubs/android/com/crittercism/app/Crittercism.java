/*
 * Stand-in for the outside crash-report service's client (com.crittercism.app.Crittercism), not
 * rebuilt: it has the members the app calls, keeps what it was given, and sends nothing anywhere.
 */
package com.crittercism.app;

import android.content.Context;

public class Crittercism {
	public static Context context;
	public static String appId;
	public static String username;

	public static void init(Context ctx, String appId) {
		Crittercism.context = ctx;
		Crittercism.appId = appId;
	}

	public static void setUsername(String username) {
		Crittercism.username = username;
	}
}
