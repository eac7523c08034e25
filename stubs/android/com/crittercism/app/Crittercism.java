/*
 * Stand-in for the outside crash-report service's client (com.crittercism.app.Crittercism), not
 * rebuilt: it has the members the app calls and sends nothing anywhere.
 */
package com.crittercism.app;

import android.content.Context;

public class Crittercism {

	public static void init(Context ctx, String appId) {
	}

	public static void setUsername(String username) {
	}
}
