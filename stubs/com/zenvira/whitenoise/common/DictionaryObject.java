// Replacement for the maker's library class com.zenvira.whitenoise.common.DictionaryObject, written from its callers.
package com.zenvira.whitenoise.common;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

/**
 * A typed view over a property-list dictionary (dd-plist's NSDictionary).
 */
public class DictionaryObject {

	protected final NSDictionary dictionary;

	public DictionaryObject(NSDictionary dictionary) {
		this.dictionary = dictionary != null ? dictionary : new NSDictionary();
	}

	/** The dictionary this object reads (not a copy). */
	public NSDictionary getDictionary() {
		return dictionary;
	}

	/**
	 * The value under a key as a string (a number is written out), or null when the dictionary or
	 * the key is missing or holds something else.
	 */
	public static String getStringForKey(NSDictionary dict, String key) {
		if (dict == null || key == null) {
			return null;
		}
		return asString(dict.objectForKey(key));
	}

	/** The value under a key as a float (a numeric string is parsed), or def. */
	public float getFloatForKey(String key, float def) {
		NSObject value = dictionary.objectForKey(key);
		if (value instanceof NSNumber) {
			return ((NSNumber) value).floatValue();
		}
		if (value instanceof NSString) {
			try {
				return Float.parseFloat(((NSString) value).getContent().trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	/** The value under a key as an int (a numeric string is parsed), or def. */
	protected int intForKey(String key, int def) {
		NSObject value = dictionary.objectForKey(key);
		if (value instanceof NSNumber) {
			return ((NSNumber) value).intValue();
		}
		if (value instanceof NSString) {
			try {
				return Integer.parseInt(((NSString) value).getContent().trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	/** The value under a key as a string, or def when missing. */
	protected String stringForKey(String key, String def) {
		String value = asString(dictionary.objectForKey(key));
		return value != null ? value : def;
	}

	private static String asString(NSObject value) {
		if (value instanceof NSString) {
			return ((NSString) value).getContent();
		}
		if (value instanceof NSNumber) {
			NSNumber number = (NSNumber) value;
			if (number.isInteger()) {
				return String.valueOf(number.longValue());
			}
			if (number.isBoolean()) {
				return String.valueOf(number.boolValue());
			}
			return String.valueOf(number.doubleValue());
		}
		return null;
	}
}
