// Replacement for the maker's library class com.zenvira.library.helpers.GsonHelper, written from its callers.
package com.zenvira.library.helpers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import com.zenvira.library.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static helpers over Gson's JsonObject. Getters never throw: a missing key, a JSON null or a value
 * of the wrong kind gives the default.
 */
public final class GsonHelper {

	private static final String TAG = "GsonHelper";

	private GsonHelper() {
	}

	public static void set(JsonObject obj, String key, String value) {
		if(obj != null && key != null) {
			obj.addProperty(key, value);
		}
	}

	public static void set(JsonObject obj, String key, int value) {
		if(obj != null && key != null) {
			obj.addProperty(key, value);
		}
	}

	/**
	 * Removes every member.
	 */
	public static void clear(JsonObject obj) {
		if(obj == null) {
			return;
		}
		List<String> keys = new ArrayList<>(obj.keySet());
		for(String key : keys) {
			obj.remove(key);
		}
	}

	/**
	 * Puts every member of from into to (shallow; to is not cleared first).
	 */
	public static void copy(JsonObject from, JsonObject to) {
		if(from == null || to == null || from == to) {
			return;
		}
		for(Map.Entry<String, JsonElement> e : from.entrySet()) {
			to.add(e.getKey(), e.getValue());
		}
	}

	public static boolean containsKey(JsonObject obj, String key) {
		return obj != null && key != null && obj.has(key);
	}

	/**
	 * The value as a string, or null when missing or JSON null. Objects and arrays give their JSON
	 * text.
	 */
	public static String getStringForKey(JsonObject obj, String key) {
		JsonElement e = get(obj, key);
		if(e == null) {
			return null;
		}
		if(e.isJsonPrimitive()) {
			return e.getAsString();
		}
		return e.toString();
	}

	public static String getStringForKey(JsonObject obj, String key, String def) {
		String value = getStringForKey(obj, key);
		return value != null ? value : def;
	}

	/**
	 * True only for a stored boolean true or the string "true"; numbers give the default.
	 */
	public static boolean getBoolForKey(JsonObject obj, String key, boolean def) {
		JsonPrimitive p = getPrimitive(obj, key);
		if(p == null) {
			return def;
		}
		if(p.isBoolean()) {
			return p.getAsBoolean();
		}
		if(p.isString()) {
			String s = p.getAsString().trim();
			if("true".equalsIgnoreCase(s)) {
				return true;
			}
			if("false".equalsIgnoreCase(s)) {
				return false;
			}
		}
		return def;
	}

	/**
	 * Numbers, numeric strings and booleans (1/0); anything else gives the default.
	 */
	public static int getIntForKey(JsonObject obj, String key, int def) {
		return (int) getLongForKey(obj, key, def);
	}

	/**
	 * Numbers, numeric strings and booleans (1/0); anything else, or a null object, gives the default.
	 */
	public static long getLongForKey(JsonObject obj, String key, long def) {
		JsonPrimitive p = getPrimitive(obj, key);
		if(p == null) {
			return def;
		}
		if(p.isBoolean()) {
			return p.getAsBoolean() ? 1 : 0;
		}
		try {
			if(p.isNumber()) {
				return p.getAsNumber().longValue();
			}
			String s = p.getAsString().trim();
			try {
				return Long.parseLong(s);
			}
			catch(NumberFormatException e) {
				return (long) Double.parseDouble(s);
			}
		}
		catch(RuntimeException e) {
			return def;
		}
	}

	/**
	 * The nested object, or null when missing or not an object.
	 */
	public static JsonObject getJsonObjectForKey(JsonObject obj, String key) {
		JsonElement e = get(obj, key);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	/**
	 * An org.json copy, or null for a null input or unconvertible content.
	 */
	public static JSONObject convertGsonObject(JsonObject obj) {
		if(obj == null) {
			return null;
		}
		try {
			return new JSONObject(obj.toString());
		}
		catch(JSONException e) {
			Log.e(TAG, "Failed to convert Gson object: " + e.getMessage());
			return null;
		}
	}

	/**
	 * A Gson copy, or null for a null input or unconvertible content.
	 */
	public static JsonObject convertJSONObject(JSONObject obj) {
		if(obj == null) {
			return null;
		}
		try {
			JsonElement e = JsonParser.parseString(obj.toString());
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		}
		catch(RuntimeException e) {
			Log.e(TAG, "Failed to convert JSONObject: " + e.getMessage());
			return null;
		}
	}

	/**
	 * A plain Java value for a cursor cell: String, Long/Double, Boolean, null; objects and arrays
	 * as their JSON text.
	 */
	public static Object getAsObject(JsonElement e) {
		if(e == null || e.isJsonNull()) {
			return null;
		}
		if(e.isJsonPrimitive()) {
			JsonPrimitive p = e.getAsJsonPrimitive();
			if(p.isBoolean()) {
				return p.getAsBoolean();
			}
			if(p.isNumber()) {
				Number n = p.getAsNumber();
				double d = n.doubleValue();
				if(d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0E18) {
					return n.longValue();
				}
				return d;
			}
			return p.getAsString();
		}
		return e.toString();
	}

	private static JsonElement get(JsonObject obj, String key) {
		if(obj == null || key == null) {
			return null;
		}
		JsonElement e = obj.get(key);
		return e == null || e.isJsonNull() ? null : e;
	}

	private static JsonPrimitive getPrimitive(JsonObject obj, String key) {
		JsonElement e = get(obj, key);
		return e != null && e.isJsonPrimitive() ? e.getAsJsonPrimitive() : null;
	}
}
