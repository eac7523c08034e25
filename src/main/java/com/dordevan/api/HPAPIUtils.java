package com.dordevan.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class HPAPIUtils {

	/**
	 * Cursor for newer items: the id of the first (newest) item, or null when there is none.
	 */
	public static Long getStartAt(JSONArray items) {
		return getId(items.optJSONObject(0));
	}

	/**
	 * Cursor for older items: the id of the last (oldest) item, or null when there is none.
	 */
	public static Long getEndAt(JSONArray items) {
		return getId(items.optJSONObject(items.length() - 1));
	}

	private static Long getId(JSONObject item) {
		if (item == null || !item.has("id"))
			return null;
		return item.optLong("id");
	}
}
