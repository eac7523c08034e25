/*
 * Holds one postcard's image and string fields; nullFix replaces missing values in the string
 * fields with empty strings.
 */
package com.dordevan.data;

import android.graphics.Bitmap;

public class HPPostcardData {
	public Bitmap image = null;

	public String theme = "";
	public String lat = "";
	public String lng = "";
	public String note = "";
	public String friends = "";

	public String apiId = "";

	public String id = "";
	public String social = "";
	public String uuid = "";

	public void nullFix() {
		this.theme = nullFix(this.theme);
		this.lat = nullFix(this.lat);
		this.lng = nullFix(this.lng);
		this.note = nullFix(this.note);
		this.friends = nullFix(this.friends);

		this.apiId = nullFix(this.apiId);

		this.id = nullFix(this.id);
		this.social = nullFix(this.social);
	}

	// /////////////////////////////
	// Local Helpers

	private static String nullFix(String check) {
		// A null reference or the literal text "null" in any case, such as "NULL", becomes an
		// empty string; any other value, blanks included, is kept.
		if (check == null || check.equalsIgnoreCase("null"))
			return "";

		return check;
	}
}
