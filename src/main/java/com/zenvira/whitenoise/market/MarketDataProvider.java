/*
 * Content provider that serves market data to other apps. A query returns the session profile or
 * the stored login profile as a single-row cursor, or the .wna files in the shared/ data folder as
 * one row per file with a readable content URI. delete removes one such file, given by its plain
 * name; insert, update and getType do nothing and return null or 0. UriMatcher routes each URI to
 * its handler, and separate locks serialize access to the login singletons and to the shared file
 * list.
 */
package com.zenvira.whitenoise.market;

import app.market.MarketUtils;

import app.marketdata.LoginDataManager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zenvira.library.CoreApp;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.ProfileData;

import com.google.gson.JsonObject;
import com.google.gson.JsonElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MarketDataProvider extends ContentProvider {

	private static final int PID_PROFILE = 1;
	private static final int PID_LOGINPROFILE = 2;
	private static final int PID_FILES = 3;
	private static final int PID_DELETE = 4;
	
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.zenvira.whitenoise.market.provider", "data/profile", PID_PROFILE);
		uriMatcher.addURI("com.zenvira.whitenoise.market.provider", "data/login", PID_LOGINPROFILE);
		uriMatcher.addURI("com.zenvira.whitenoise.market.provider", "downloads", PID_FILES);
		uriMatcher.addURI("com.zenvira.whitenoise.market.provider", "delete/*", PID_DELETE);
	}
	
	/**
	 * filesLock guards sharedFiles, while clientLock and configLock serialize calls into the login
	 * manager and the login data manager.
	 */
	private final Object filesLock = new Object();
	private final List<File> sharedFiles = new ArrayList<File>();
	private final Object clientLock = new Object();
	private final Object configLock = new Object();
	
	private LoginDataManager getLoginDataManager() {
		synchronized(configLock) {
			return LoginDataManager.getInstance(CoreApp.getApp());
		}
	}
	
	private ProfileData getSession() {
		synchronized(clientLock) {
			return LoginManager.getInstance(CoreApp.getApp()).getSession();
		}
	}
	
	/**
	 * Rescans shared/ on every call and replaces the list contents. Each call returns its own
	 * copy, taken under the lock, so the next call cannot clear it.
	 */
	private List<File> listSharedFiles() {
		synchronized(filesLock) {
			String path = MarketUtils.getDataFilePath("shared/");
			File dir = new File(path);
			File[] files = dir.listFiles((file,name) -> isWnaFile(file,name));
			sharedFiles.clear();
			if(files != null) {
				sharedFiles.addAll(Arrays.asList(files));
			}
			return new ArrayList<File>(sharedFiles);
		}
	}

	private Cursor buildJsonCursor(JsonObject profile) {
		
		// Each JSON key becomes a column and its value a cell of one row. For example,
		// {"name":"rain","uploads":3} yields the columns name and uploads and a single row holding
		// their converted values.
		Set<Map.Entry<String,JsonElement>> entries = profile.entrySet();
		String[] projection = new String[entries.size()];
		Object[] values = new Object[entries.size()];
		
		int i = 0;
		for(Map.Entry<String,JsonElement> e : entries) {
			// Keeps the index within the arrays, which are sized from the entry count.
			if(i >= entries.size()) break;
			projection[i] = e.getKey();
			values[i] = GsonHelper.getAsObject(e.getValue());
			i++;
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		cursor.addRow(values);
		return cursor;
	}

	private void grantUriAccess(Uri uri) {
		Context context = CoreApp.getApp();
		// Read access to each file URI is granted to four fixed packages, so they can open the
		// files listed in the cursor.
		context.grantUriPermission("com.zenvira.whitenoise.pro",uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.grantUriPermission("com.zenvira.whitenoise.full",uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.grantUriPermission("com.zenvira.whitenoise.lite",uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.grantUriPermission("com.zenvira.whitenoise.baby",uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	private static boolean isWnaFile(File file,String name) {
		// Matches names ending in lower-case "wna" or upper-case "WNA"; a mixed-case ending such
		// as "Wna" is not listed.
		return name.endsWith("wna") || name.endsWith("WNA");
	}
	
	private Cursor buildFileCursor(List<File> files) {
		
		Context context = CoreApp.getApp();
		// Must match the authority of a declared FileProvider, or getUriForFile throws.
		String authority = context.getPackageName() + ".fileprovider";
		
		// size is in bytes and date in milliseconds since the epoch, both read from File. An empty
		// or missing folder gives the columns with no rows.
		String[] columns = new String[] { "uri", "name", "size", "date" };
		MatrixCursor cursor = new MatrixCursor(columns);
		
		final int numFiles = files.size();
		
		for(int j=0;j<numFiles;j++) {
			File file = files.get(j);
			String name = file.getName();
			long size = file.length();
			long date = file.lastModified();
			Uri uri = FileProvider.getUriForFile(context,authority,file);
			grantUriAccess(uri);
			
			cursor.newRow().add("uri", String.valueOf(uri)).add("name", name).add("size", size).add("date", date);
		}
		
		return cursor;
		
	}
	
	private Cursor buildObjectCursor(JSONObject profile) {
		return buildJsonCursor(GsonHelper.convertJSONObject(profile));
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		int match = uriMatcher.match(uri);
		if(match == PID_DELETE) {
			// For example, "delete/rain.wna" removes shared/rain.wna and returns 1. A segment that
			// decodes to "../rain.wna" fails the name check and returns 0, as does a missing file
			// or a failed removal.
			String file = uri.getLastPathSegment();
			if(file != null && file.length() != 0) {
				
				// Only a plain name, so the file stays inside shared/.
				if(!(file.endsWith("wna") || file.endsWith("WNA")) || !new File(file).getName().equals(file)) {
					return 0;
				}
				
				String local = MarketUtils.getDataFilePath("shared/") + file;
				if(!Utils.fileExists(local)) {
					return 0;
				}
				if(Utils.fileRemove(local)) {
					return 1;
				}
			}
		}
		
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// An unmatched URI returns null, and the two profile cases read through the synchronized
		// getters above.
		int match = uriMatcher.match(uri);
		if(match == PID_PROFILE) {
			return buildObjectCursor(getSession().getProfile());
		}
		else if(match == PID_LOGINPROFILE) {
			return buildJsonCursor(getLoginDataManager().getProfile());
		}
		else if(match == PID_FILES) {
			// The folder is rescanned on every query, so new or deleted files show up at once.
			return buildFileCursor(listSharedFiles());
		}
		else {
			return null;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
