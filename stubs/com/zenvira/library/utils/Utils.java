// Replacement for the maker's library class com.zenvira.library.utils.Utils, written from its callers.
package com.zenvira.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Browser;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * General helpers: files and directories, device and package facts, URLs, alerts and toasts.
 * Methods marked "any thread" may be called off the main thread; alerts and toasts post to the
 * main thread themselves.
 */
public final class Utils {

	private static final String TAG = "Utils";

	/** The companion player apps, by edition. */
	private static final String PKG_PRO = "com.zenvira.whitenoise.pro";
	private static final String PKG_FULL = "com.zenvira.whitenoise.full";
	private static final String PKG_FREE = "com.zenvira.whitenoise.lite";
	private static final String PKG_BABY = "com.zenvira.whitenoise.baby";

	/** Base of the market web site, with a trailing slash. */
	private static final String MARKET_URL = "https://market.example/app/";
	private static final String STORE_DETAILS_URL = "https://play.google.com/store/apps/details?id=";
	private static final String FEEDBACK_EMAIL = "support@vendor.example";

	/** Private preferences file that keeps the install GUID. */
	private static final String GUID_PREFS = "library_device";
	private static final String GUID_KEY = "guid";

	private static final Object guidLock = new Object();
	private static volatile String guid;

	private Utils() {
	}

	// ---------------------------------------------------------------------------------------
	// Identity and hashing

	/**
	 * A random GUID made once per install and kept in private preferences (any thread).
	 */
	public static String TMSOFTGUID() {
		String value = guid;
		if(value != null) {
			return value;
		}
		synchronized(guidLock) {
			if(guid != null) {
				return guid;
			}
			Context context = CoreApp.getApp();
			SharedPreferences prefs = context != null ? context.getSharedPreferences(GUID_PREFS, Context.MODE_PRIVATE) : null;
			value = prefs != null ? prefs.getString(GUID_KEY, null) : null;
			if(value == null || value.length() == 0) {
				value = UUID.randomUUID().toString().toUpperCase(Locale.US);
				if(prefs != null) {
					prefs.edit().putString(GUID_KEY, value).commit();
				}
				else {
					// No application yet: use it for this run only, it is not cached.
					return value;
				}
			}
			guid = value;
			return value;
		}
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes; "" for null (any thread).
	 */
	public static String getMD5Hash(String text) {
		if(text == null) {
			return "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for(byte b : digest) {
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		}
		catch(NoSuchAlgorithmException e) {
			Log.e(TAG, "MD5 unavailable: " + e.getMessage());
			return "";
		}
	}

	// ---------------------------------------------------------------------------------------
	// Strings

	/**
	 * Appends value, preceded by "," when sb is not empty.
	 */
	public static void addParam(String value, StringBuilder sb) {
		addParam(value, ",", sb);
	}

	/**
	 * Appends value, preceded by separator when sb is not empty.
	 */
	public static void addParam(String value, String separator, StringBuilder sb) {
		if(sb == null || value == null) {
			return;
		}
		if(sb.length() > 0 && separator != null) {
			sb.append(separator);
		}
		sb.append(value);
	}

	/**
	 * "{key=value, ...}" for logs; "null" for a null bundle.
	 */
	public static String bundleToString(Bundle bundle) {
		if(bundle == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("{");
		for(String key : bundle.keySet()) {
			if(sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(key).append('=').append(bundle.get(key));
		}
		return sb.append('}').toString();
	}

	/**
	 * The string with its first letter upper-cased.
	 */
	public static String capitalizeString(String s) {
		if(s == null || s.length() == 0) {
			return s;
		}
		return s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
	}

	public static String safeString(String s) {
		return s != null ? s : "";
	}

	public static boolean isValidEmail(String email) {
		return email != null && email.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/**
	 * The current UTC time as yyyy-MM-dd'T'HH:mm:ss'Z'.
	 */
	public static String getGMTDateString() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	// ---------------------------------------------------------------------------------------
	// Files and directories (any thread)

	/**
	 * Copies the stream into destPath (parent directories are made). The stream is not closed.
	 */
	public static boolean copyStream(InputStream in, String destPath) {
		if(in == null || destPath == null) {
			return false;
		}
		File dest = new File(destPath);
		File parent = dest.getParentFile();
		if(parent != null && !parent.exists() && !parent.mkdirs()) {
			Log.e(TAG, "Failed to create directory: " + parent);
			return false;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[16 * 1024];
			int n;
			while((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.flush();
			return true;
		}
		catch(IOException e) {
			Log.e(TAG, "Failed to copy stream to " + destPath + ": " + e.getMessage());
			tryCloseHandle(out);
			out = null;
			dest.delete();
			return false;
		}
		finally {
			tryCloseHandle(out);
		}
	}

	public static boolean fileExists(String path) {
		return path != null && path.length() > 0 && new File(path).exists();
	}

	/**
	 * Deletes a file, or a directory with everything in it. True when something was removed.
	 */
	public static boolean fileRemove(String path) {
		if(path == null || path.length() == 0) {
			return false;
		}
		File file = new File(path);
		if(!file.exists()) {
			return false;
		}
		return deleteRecursive(file);
	}

	/**
	 * Deletes a directory and everything in it. True when it is gone afterwards.
	 */
	public static boolean fileRemoveDirectory(String path) {
		if(path == null || path.length() == 0) {
			return false;
		}
		File dir = new File(path);
		if(!dir.exists()) {
			return true;
		}
		return deleteRecursive(dir);
	}

	private static boolean deleteRecursive(File file) {
		if(file.isDirectory()) {
			File[] children = file.listFiles();
			if(children != null) {
				for(File child : children) {
					deleteRecursive(child);
				}
			}
		}
		return file.delete();
	}

	/**
	 * Null-safe close that swallows errors; closing twice is harmless.
	 */
	public static void tryCloseHandle(Closeable handle) {
		if(handle == null) {
			return;
		}
		try {
			handle.close();
		}
		catch(IOException | RuntimeException e) {
			Log.d(TAG, "Failed to close handle: " + e.getMessage());
		}
	}

	/**
	 * The app's cache directory (absolute path, no trailing separator).
	 */
	public static String getCacheDir(Context context) {
		return appContext(context).getCacheDir().getAbsolutePath();
	}

	/**
	 * {@code <cache dir>/<sub>/<file>}; the directory is created. An empty sub is the cache dir.
	 */
	public static String getCacheDirWithFile(Context context, String sub, String file) {
		return dirWithFile(appContext(context).getCacheDir(), sub, file);
	}

	/**
	 * The app's internal files directory.
	 */
	public static String getDataDir(Context context) {
		return appContext(context).getFilesDir().getAbsolutePath();
	}

	/**
	 * {@code <data dir>/<file>}.
	 */
	public static String getDataDirWithFile(Context context, String file) {
		return dirWithFile(appContext(context).getFilesDir(), null, file);
	}

	/**
	 * Base directory for downloaded and shared content: the app's external files directory when
	 * external storage is usable, otherwise its internal files directory.
	 */
	public static String getPreferredDataDir(Context context) {
		Context ctx = appContext(context);
		File dir = null;
		if(isExternalStorageAvailable()) {
			dir = ctx.getExternalFilesDir(null);
		}
		if(dir == null) {
			dir = ctx.getFilesDir();
		}
		if(!dir.exists() && !dir.mkdirs()) {
			Log.w(TAG, "Failed to create data directory: " + dir);
		}
		return dir.getAbsolutePath();
	}

	/**
	 * {@code <preferred data dir>/<sub>/<file>}; the directory is created. With a null or empty
	 * file the result is the directory ending with a separator.
	 */
	public static String getPreferredDataDirWithFile(Context context, String sub, String file) {
		return dirWithFile(new File(getPreferredDataDir(context)), sub, file);
	}

	private static String dirWithFile(File base, String sub, String file) {
		File dir = (sub == null || sub.length() == 0) ? base : new File(base, sub);
		if(!dir.exists() && !dir.mkdirs()) {
			Log.w(TAG, "Failed to create directory: " + dir);
		}
		String path = dir.getAbsolutePath();
		if(!path.endsWith(File.separator)) {
			path += File.separator;
		}
		if(file != null) {
			path += file;
		}
		return path;
	}

	/**
	 * Bytes available to the app at path; 0 when unknown.
	 */
	public static long getFreeSpaceAtPath(String path) {
		if(path == null || path.length() == 0) {
			return 0;
		}
		try {
			StatFs stat = new StatFs(path);
			return stat.getAvailableBytes();
		}
		catch(IllegalArgumentException e) {
			return new File(path).getUsableSpace();
		}
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// ---------------------------------------------------------------------------------------
	// Preferences

	/**
	 * {@code <package>_preferences}, the default preferences file.
	 */
	public static String getPrefsName(Context context) {
		return appContext(context).getPackageName() + "_preferences";
	}

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return appContext(context).getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
	}

	// ---------------------------------------------------------------------------------------
	// App, package and device facts

	/**
	 * The application label.
	 */
	public static String getAppName(Context context) {
		Context ctx = appContext(context);
		ApplicationInfo info = ctx.getApplicationInfo();
		CharSequence label = ctx.getPackageManager().getApplicationLabel(info);
		return label != null ? label.toString() : ctx.getPackageName();
	}

	/**
	 * versionName of this app; "" when unknown.
	 */
	public static String getAppVersion(Context context) {
		Context ctx = appContext(context);
		PackageInfo info = getPackageInfo(ctx, ctx.getPackageName());
		return info != null && info.versionName != null ? info.versionName : "";
	}

	/**
	 * The store page of this app.
	 */
	public static String getAppURL(Context context) {
		return STORE_DETAILS_URL + appContext(context).getPackageName();
	}

	/**
	 * The page the upgrade banner opens: this app's store page.
	 */
	public static String getAppUpgradeUrl(Context context) {
		return getAppURL(context);
	}

	/**
	 * The market web site's base URL, ending with "/".
	 */
	public static String getMarketUrl() {
		return MARKET_URL;
	}

	/**
	 * The installed package's info, or null when it is not installed.
	 */
	public static PackageInfo getPackageInfo(Context context, String packageName) {
		if(packageName == null) {
			return null;
		}
		try {
			return appContext(context).getPackageManager().getPackageInfo(packageName, 0);
		}
		catch(PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isWhiteNoiseProInstalled(Context context) {
		return getPackageInfo(context, PKG_PRO) != null;
	}

	public static boolean isWhiteNoiseFullInstalled(Context context) {
		return getPackageInfo(context, PKG_FULL) != null;
	}

	public static boolean isWhiteNoiseFreeInstalled(Context context) {
		return getPackageInfo(context, PKG_FREE) != null;
	}

	public static boolean isWhiteNoiseBabyInstalled(Context context) {
		return getPackageInfo(context, PKG_BABY) != null;
	}

	/**
	 * Grants the Uri permission to each installed companion app.
	 */
	public static void grantUriPermissionToInstalledApps(Context context, Uri uri, int flags) {
		Context ctx = appContext(context);
		for(String pkg : new String[] { PKG_PRO, PKG_FULL, PKG_FREE, PKG_BABY }) {
			if(getPackageInfo(ctx, pkg) != null) {
				try {
					ctx.grantUriPermission(pkg, uri, flags);
				}
				catch(RuntimeException e) {
					Log.w(TAG, "Failed to grant uri permission to " + pkg + ": " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Settings.Secure.ANDROID_ID; "" when unavailable.
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(appContext(context).getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : "";
	}

	public static String getDeviceInformationAsString() {
		return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")"
				+ " Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}

	// ---------------------------------------------------------------------------------------
	// Display

	/**
	 * dp to pixels for the context's display (the system's when context is null).
	 */
	public static float getPixelsForDensity(Context context, float dp) {
		Resources res = context != null ? context.getResources() : Resources.getSystem();
		return dp * res.getDisplayMetrics().density;
	}

	/**
	 * getResources().getIdentifier(name, type, package); 0 when not found.
	 */
	public static int getResourceIdentifier(Context context, String name, String type) {
		if(context == null || name == null) {
			return 0;
		}
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * The display size in pixels.
	 */
	public static Point getScreenSize(Context context) {
		Resources res = context != null ? context.getResources() : Resources.getSystem();
		DisplayMetrics dm = res.getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	// ---------------------------------------------------------------------------------------
	// Intents

	/**
	 * Sends a local (in-process) broadcast with the action and optional extras.
	 */
	public static void notifyApp(Context context, String action, Bundle extras) {
		if(action == null) {
			return;
		}
		Intent intent = new Intent(action);
		if(extras != null) {
			intent.putExtras(extras);
		}
		LocalBroadcastManager.getInstance(appContext(context)).sendBroadcast(intent);
	}

	/**
	 * Opens the URL with ACTION_VIEW (a new task from a non-Activity context).
	 */
	public static void openURL(Context context, String url) {
		openURL(context, url, false, null, null);
	}

	/**
	 * Opens the URL with ACTION_VIEW. With sendHeaders, the browser is asked (Browser.EXTRA_HEADERS)
	 * to send the given Referer and User-Agent; null or empty values are left out.
	 */
	public static void openURL(Context context, String url, boolean sendHeaders, String referer, String userAgent) {
		if(url == null || url.length() == 0) {
			return;
		}
		Context ctx = context != null ? context : CoreApp.getApp();
		if(ctx == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
		if(!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if(sendHeaders) {
			Bundle headers = new Bundle();
			if(!TextUtils.isEmpty(referer)) {
				headers.putString("Referer", referer);
			}
			if(!TextUtils.isEmpty(userAgent)) {
				headers.putString("User-Agent", userAgent);
			}
			if(!headers.isEmpty()) {
				intent.putExtra(Browser.EXTRA_HEADERS, headers);
			}
		}
		try {
			ctx.startActivity(intent);
		}
		catch(ActivityNotFoundException | SecurityException e) {
			Log.e(TAG, "No activity to open url: " + url);
			showShortToast(ctx, "No application can open this link.");
		}
	}

	/**
	 * Composes a feedback email to support.
	 */
	public static void sendFeedback(Activity activity) {
		if(activity == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { FEEDBACK_EMAIL });
		intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for " + getAppName(activity) + " " + getAppVersion(activity) + " on Android");
		intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n---------------\n" + getDeviceInformationAsString() + "\n");
		try {
			activity.startActivity(Intent.createChooser(intent, "Send Feedback"));
		}
		catch(ActivityNotFoundException e) {
			showShortToast(activity, "No email application is available.");
		}
	}

	/**
	 * Composes a problem-report email with the log files (shared/log.txt, shared/log2.txt)
	 * attached through the {@code <package>.fileprovider} FileProvider.
	 */
	public static void sendProblemReport(Activity activity) {
		if(activity == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { FEEDBACK_EMAIL });
		intent.putExtra(Intent.EXTRA_SUBJECT, "Problem with " + getAppName(activity) + " " + getAppVersion(activity) + " on Android");
		intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n---------------\n" + getDeviceInformationAsString() + "\n");

		ArrayList<Uri> uris = new ArrayList<>();
		String dir = getPreferredDataDirWithFile(activity, "shared", "");
		for(String name : new String[] { "log.txt", "log2.txt" }) {
			File file = new File(dir, name);
			if(file.exists() && file.canRead()) {
				try {
					uris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
				}
				catch(RuntimeException e) {
					Log.w(TAG, "Cannot attach " + file + ": " + e.getMessage());
				}
			}
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivity(Intent.createChooser(intent, "Report Problem"));
		}
		catch(ActivityNotFoundException e) {
			showShortToast(activity, "No email application is available.");
		}
	}

	/**
	 * Opens the system's notification settings for this app.
	 */
	public static void showAppNotificationSettings(Activity activity) {
		Context ctx = activity != null ? activity : CoreApp.getApp();
		if(ctx == null) {
			return;
		}
		Intent intent;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
		}
		else {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.getPackageName(), null));
		}
		if(!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			ctx.startActivity(intent);
		}
		catch(ActivityNotFoundException e) {
			Log.e(TAG, "No notification settings screen: " + e.getMessage());
		}
	}

	// ---------------------------------------------------------------------------------------
	// Alerts and toasts (any thread, any context)

	/**
	 * An OK dialog with the message.
	 */
	public static void showAlert(Context context, String message) {
		showAlert(context, null, message);
	}

	/**
	 * An OK dialog with the title (none when empty) and message. Shown on the given activity, else
	 * on the top activity; with no usable activity the message is shown as a long toast.
	 */
	public static void showAlert(Context context, String title, String message) {
		runOnMain(() -> {
			Activity activity = usableActivity(context);
			if(activity == null) {
				activity = usableActivity(AppContext.getTopActivity());
			}
			if(activity == null) {
				String text = TextUtils.isEmpty(title) ? message : title + "\n" + message;
				showToast(context, text, Toast.LENGTH_LONG);
				return;
			}
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				if(!TextUtils.isEmpty(title)) {
					builder.setTitle(title);
				}
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.create().show();
			}
			catch(RuntimeException e) {
				Log.e(TAG, "Failed to show alert: " + e.getMessage());
			}
		});
	}

	public static void showShortToast(Context context, String message) {
		runOnMain(() -> showToast(context, message, Toast.LENGTH_SHORT));
	}

	public static void showLongToast(Context context, String message) {
		runOnMain(() -> showToast(context, message, Toast.LENGTH_LONG));
	}

	private static void showToast(Context context, String message, int duration) {
		Context ctx = context != null ? context.getApplicationContext() : CoreApp.getApp();
		if(ctx == null) {
			Log.w(TAG, "No context for toast: " + message);
			return;
		}
		Toast.makeText(ctx, message != null ? message : "", duration).show();
	}

	private static Activity usableActivity(Context context) {
		if(context instanceof Activity) {
			Activity activity = (Activity) context;
			if(!activity.isFinishing() && !activity.isDestroyed()) {
				return activity;
			}
		}
		return null;
	}

	private static void runOnMain(Runnable r) {
		if(Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		}
		else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	/**
	 * The context, or the application when it is null.
	 */
	private static Context appContext(Context context) {
		if(context != null) {
			return context;
		}
		Context app = CoreApp.getApp();
		if(app == null) {
			throw new IllegalStateException("No context available");
		}
		return app;
	}
}
