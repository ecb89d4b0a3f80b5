// Replacement for the maker's library class com.zenvira.library.Log, written from its callers.
package com.zenvira.library;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static logging facade. Every call goes to android.util.Log and to each added {@link Logger}
 * (e.g. the file logger). Safe to call from any thread.
 */
public final class Log {

	/**
	 * A sink that receives every log line after it has gone to android.util.Log.
	 */
	public interface Logger {
		/**
		 * @param priority an android.util.Log priority (VERBOSE .. ERROR)
		 * @param tr the attached throwable, or null
		 */
		void log(int priority, String tag, String msg, Throwable tr);
	}

	private static final CopyOnWriteArrayList<Logger> loggers = new CopyOnWriteArrayList<>();

	private Log() {
	}

	/**
	 * Adds a sink; adding the same instance twice has no effect.
	 */
	public static void addLogger(Logger logger) {
		if(logger != null) {
			loggers.addIfAbsent(logger);
		}
	}

	public static void v(String tag, String msg) {
		write(android.util.Log.VERBOSE, tag, msg, null);
	}

	public static void d(String tag, String msg) {
		write(android.util.Log.DEBUG, tag, msg, null);
	}

	public static void i(String tag, String msg) {
		write(android.util.Log.INFO, tag, msg, null);
	}

	public static void w(String tag, String msg) {
		write(android.util.Log.WARN, tag, msg, null);
	}

	public static void e(String tag, String msg) {
		write(android.util.Log.ERROR, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		write(android.util.Log.ERROR, tag, msg, tr);
	}

	/**
	 * Logs an error with the throwable's message and stack trace; a null throwable logs the
	 * message alone.
	 */
	public static void exception(String tag, String msg, Throwable tr) {
		String text = msg != null ? msg : "";
		if(tr != null) {
			text = text + tr;
		}
		write(android.util.Log.ERROR, tag, text, tr);
	}

	private static void write(int priority, String tag, String msg, Throwable tr) {
		String t = tag != null ? tag : "";
		String m = msg != null ? msg : "null";
		if(tr != null) {
			android.util.Log.println(priority, t, m + '\n' + android.util.Log.getStackTraceString(tr));
		}
		else {
			android.util.Log.println(priority, t, m);
		}
		for(Logger logger : loggers) {
			try {
				logger.log(priority, t, m, tr);
			}
			catch(RuntimeException ignored) {
				// A failing sink must never break the caller.
			}
		}
	}
}
