/*
 * Holds one compile-time switch, DEBUG, which is set to false.
 */
package com.dordevan.base;

public class Constants {
	public static final boolean DEBUG = false;
}
