/*
 * Thin wrappers over android.util.Log that write every message under one shared tag, and only when
 * Constants.DEBUG is set; otherwise each call does nothing.
 */
package com.dordevan.utils.log;

import android.util.Log;

import com.dordevan.base.Constants;

public class HPLog {
	
	public static final String HIPSTER = "Hipster";
	
	public static void log(String msg) {
		if (Constants.DEBUG) {
			Log.i(HIPSTER, msg);
		}
	}
	
	public static void logv(String msg) {
		if (Constants.DEBUG) {
			Log.v(HIPSTER, msg);
		}
	}
	
	public static void warn(String msg) {
		if (Constants.DEBUG) {
			Log.w(HIPSTER, msg);
		}
	}
	
	public static void error(String msg) {
		if (Constants.DEBUG) {
			Log.e(HIPSTER, msg);
		}
	}

}
