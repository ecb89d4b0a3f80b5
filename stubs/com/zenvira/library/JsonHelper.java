// Replacement for the maker's library class com.zenvira.library.JsonHelper, written from its callers.
package com.zenvira.library;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers over org.json that never throw. String getters give "", number getters 0, and
 * the object and array getters for a key give an empty one, when the value is missing. Subclassed
 * by the app's own JSON parser.
 */
public class JsonHelper {

	private static final String TAG = "JsonHelper";

	public JsonHelper() {
	}

	/**
	 * The value as a string; "" when missing, JSON null or node is null.
	 */
	public static String getString(JSONObject node, String key) {
		if(node == null || key == null) {
			return "";
		}
		Object value = node.opt(key);
		if(value == null || value == JSONObject.NULL) {
			return "";
		}
		return value.toString();
	}

	/**
	 * The value as a long (numeric strings are parsed); 0 when missing or not a number.
	 */
	public static long getLong(JSONObject node, String key) {
		if(node == null || key == null) {
			return 0;
		}
		Object value = node.opt(key);
		if(value instanceof Number) {
			return ((Number) value).longValue();
		}
		if(value instanceof String) {
			try {
				return Long.parseLong(((String) value).trim());
			}
			catch(NumberFormatException e) {
				try {
					return (long) Double.parseDouble(((String) value).trim());
				}
				catch(NumberFormatException ignored) {
				}
			}
		}
		return 0;
	}

	/**
	 * The array under key (key first); an empty array when missing or not an array.
	 */
	public static JSONArray getJSONArrayForKey(String key, JSONObject node) {
		JSONArray array = node != null && key != null ? node.optJSONArray(key) : null;
		return array != null ? array : new JSONArray();
	}

	/**
	 * The object under key; an empty object when missing or not an object.
	 */
	public static JSONObject getJSONObjectFrom(JSONObject node, String key) {
		JSONObject obj = node != null && key != null ? node.optJSONObject(key) : null;
		return obj != null ? obj : new JSONObject();
	}

	/**
	 * The object at pos; null when out of range or not an object.
	 */
	public static JSONObject getJSONObjectFromArray(JSONArray array, int pos) {
		return array != null ? array.optJSONObject(pos) : null;
	}

	/**
	 * Same as {@link #getJSONObjectFromArray}.
	 */
	public static JSONObject getObjectFromArray(JSONArray array, int pos) {
		return getJSONObjectFromArray(array, pos);
	}

	/**
	 * A Java object kept in the node with {@link #putJavaObject}; null when missing.
	 */
	public static Object getJavaObject(JSONObject node, String key) {
		if(node == null || key == null) {
			return null;
		}
		Object value = node.opt(key);
		return value == JSONObject.NULL ? null : value;
	}

	/**
	 * Keeps a live Java object in the node (it is not serialized meaningfully).
	 */
	public static void putJavaObject(JSONObject node, String key, Object value) {
		if(node == null || key == null) {
			return;
		}
		try {
			node.put(key, value);
		}
		catch(JSONException e) {
			Log.e(TAG, "Failed to put object for key " + key + ": " + e.getMessage());
		}
	}

	public static void putLong(JSONObject node, String key, long value) {
		if(node == null || key == null) {
			return;
		}
		try {
			node.put(key, value);
		}
		catch(JSONException e) {
			Log.e(TAG, "Failed to put long for key " + key + ": " + e.getMessage());
		}
	}

	public static void putString(JSONObject node, String key, String value) {
		if(node == null || key == null) {
			return;
		}
		try {
			node.put(key, value);
		}
		catch(JSONException e) {
			Log.e(TAG, "Failed to put string for key " + key + ": " + e.getMessage());
		}
	}
}
