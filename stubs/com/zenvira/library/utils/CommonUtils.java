// Replacement for the maker's library class com.zenvira.library.utils.CommonUtils, written from its callers.
package com.zenvira.library.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers: colored, clickable links inside spannable text.
 */
public final class CommonUtils {

	/**
	 * Called when a link made by {@link #parseAndFormatURLs} is tapped.
	 */
	public interface URLClickedListener {
		/**
		 * @param url the link's URL (web links found without a scheme get "http://")
		 * @param text the link as it appears in the text
		 */
		void onURLClicked(String url, String text);
	}

	/** Links with a scheme: "http://...", "https://...", or an app scheme like "app://sound/x". */
	private static final Pattern SCHEME_LINK = Pattern.compile("\\b[a-zA-Z][a-zA-Z0-9+.\\-]*://[^\\s<>\"]+");
	/** Web links without a scheme. */
	private static final Pattern WWW_LINK = Pattern.compile("\\bwww\\.[^\\s<>\"]+", Pattern.CASE_INSENSITIVE);
	/** Trailing punctuation that ends a sentence rather than the link. */
	private static final String TRAILING = ".,;:!?)]}'\"";

	private CommonUtils() {
	}

	/**
	 * Finds the links in sb, colors them and makes them clickable (calling listener). sb is changed
	 * in place and returned. With allowWebLinks false only app links (a scheme other than http or
	 * https) are made clickable; with true web links are too, including "www." ones.
	 */
	public static SpannableStringBuilder parseAndFormatURLs(SpannableStringBuilder sb, boolean allowWebLinks, int color, URLClickedListener listener) {
		if(sb == null) {
			return null;
		}
		String text = sb.toString();
		boolean[] used = new boolean[text.length()];

		Matcher m = SCHEME_LINK.matcher(text);
		while(m.find()) {
			int start = m.start();
			int end = trimEnd(text, start, m.end());
			String link = text.substring(start, end);
			String scheme = link.substring(0, link.indexOf(':')).toLowerCase(java.util.Locale.US);
			boolean web = scheme.equals("http") || scheme.equals("https");
			if(web && !allowWebLinks) {
				continue;
			}
			addLink(sb, start, end, link, link, color, listener);
			mark(used, start, end);
		}

		if(allowWebLinks) {
			m = WWW_LINK.matcher(text);
			while(m.find()) {
				int start = m.start();
				if(used[start]) {
					continue;
				}
				int end = trimEnd(text, start, m.end());
				String link = text.substring(start, end);
				addLink(sb, start, end, "http://" + link, link, color, listener);
				mark(used, start, end);
			}
		}
		return sb;
	}

	/**
	 * Colors the first occurrence of text at or after searchFrom and attaches span to it. Nothing
	 * happens when it is not found.
	 */
	public static void setClickable(SpannableStringBuilder sb, String text, int searchFrom, int color, ClickableSpan span) {
		if(sb == null || text == null || text.length() == 0) {
			return;
		}
		int start = sb.toString().indexOf(text, Math.max(0, searchFrom));
		if(start < 0) {
			return;
		}
		int end = start + text.length();
		if(span != null) {
			sb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Set after the clickable span so this color is drawn over its link color.
		sb.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private static void addLink(SpannableStringBuilder sb, int start, int end, final String url, final String shown, final int color, final URLClickedListener listener) {
		sb.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				if(listener != null) {
					listener.onURLClicked(url, shown);
				}
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(color);
			}
		}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private static int trimEnd(String text, int start, int end) {
		while(end > start + 1 && TRAILING.indexOf(text.charAt(end - 1)) >= 0) {
			// Keep a closing parenthesis that belongs to the link, e.g. ".../Sound_(rain)".
			char c = text.charAt(end - 1);
			if(c == ')' && text.substring(start, end).indexOf('(') >= 0) {
				break;
			}
			end--;
		}
		return end;
	}

	private static void mark(boolean[] used, int start, int end) {
		for(int i = start; i < end && i < used.length; i++) {
			used[i] = true;
		}
	}
}
