// Replacement for the maker's library class com.zenvira.library.utils.ColorUtils, written from its callers.
package com.zenvira.library.utils;

import android.graphics.Color;

/**
 * Color constants and parsing.
 */
public final class ColorUtils {

	/** The link and highlight color. */
	public static final int LIGHT_BLUE = 0xFF33B5E5;

	private ColorUtils() {
	}

	/**
	 * Parses "#rrggbb" or "#aarrggbb" (also color names Color.parseColor knows); black when the
	 * text is not a color.
	 */
	public static int hexToColor(String hex) {
		if(hex == null) {
			return Color.BLACK;
		}
		String s = hex.trim();
		if(s.length() > 0 && s.charAt(0) != '#' && s.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
			s = "#" + s;
		}
		try {
			return Color.parseColor(s);
		}
		catch(IllegalArgumentException e) {
			return Color.BLACK;
		}
	}
}
