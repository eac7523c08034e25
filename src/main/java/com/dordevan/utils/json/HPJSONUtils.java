/*
 * Static helpers that query and edit org.json arrays and objects, printing any JSONException and
 * carrying on instead of throwing it. The lookups compare entries with equals() and skip null
 * slots. nullObject(array, object) finds the first match through indexOfObject. removeIndex builds
 * a new array, while the other editing methods change the array or object passed in and return
 * that same instance.
 */
package com.dordevan.utils.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class HPJSONUtils {
	
	/**
	 * Appends each item of array2 onto array1 itself, so the caller's array1 grows; for example
	 * [1,2] combined with [3] leaves array1 as [1,2,3].
	 */
	public static JSONArray combineArrays(JSONArray array1, JSONArray array2) {
		int length = array2.length();
		for (int i = 0; i < length; i++) {
			try {
				array1.put(array2.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array1;
	}
	
	public static boolean containsObject(JSONArray array, Object object) {
		boolean found = false;
		try {
			int length = array.length();			
			for (int i = 0; i < length; i++) {
				// The isNull check comes first, so get() is never reached for null slots and a
				// null search value never matches.
				if (!array.isNull(i) && array.get(i).equals(object)) {
					found = true;
					break;
				}
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return found;
	}
	
	public static Integer indexOfObject(JSONArray array, Object object) {
		try {
			int length = array.length();			
			for (int i = 0; i < length; i++) {
				if (!array.isNull(i) && array.get(i).equals(object)) {
					return i;
				} 
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns null rather than -1 when nothing matches or when reading fails.
		return null;
	}
	
	public static void nullObject(JSONArray array, int index) {
		try {
			// Overwrites the slot instead of removing it, so the length and the later indexes stay
			// the same.
			array.put(index, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static JSONArray nullObject(JSONArray array, Object object) {
		try {
			Integer index = indexOfObject(array, object);
			if (index != null) {
				array.put(index, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}
	
	public static JSONArray removeIndex(JSONArray array, int index) {
		try {
			JSONArray newArray = new JSONArray();
			int length = array.length();			
			for (int i = 0; i < length; i++) {				
				if (i != index) {
					// Null slots are copied as null without calling get(), and the items after
					// index shift down one; removing index 1 from [a,b,c] gives [a,c].
					newArray.put(array.isNull(i) ? null : array.get(i));
				}
			}
			return newArray;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only on an error, and returns the original array unchanged.
		return array;
	}
	
	public static JSONArray safeGetJSONArray(JSONObject parent, String key) {
		JSONArray result = null;

		try {
			result = parent.getJSONArray(key);
		}
		catch(JSONException e) {
			// A missing key or a value that is not an array yields a new empty array, which is not
			// stored back in parent.
			result = new JSONArray();
		}

		return result;
	}

	public static JSONObject safeAddToObject(JSONObject object, Object toAdd, String key) {
		try { 
			object.put(key, toAdd);
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public static JSONArray safeAddToArray(JSONArray array, Object toAdd) {
		array.put(toAdd);
		return array;
	}

}
