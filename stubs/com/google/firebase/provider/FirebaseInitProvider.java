// Stand-in for Firebase's FirebaseInitProvider: initializes the default FirebaseApp when the process starts.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.FirebaseApp;

/** Declared in the manifest (authority "${applicationId}.firebaseinitprovider", not exported); serves no data. */
public class FirebaseInitProvider extends ContentProvider {

	/**
	 * This stub does not override attachInfo, unlike Firebase's provider, which throws
	 * IllegalStateException there when the declared authority is
	 * com.google.firebase.firebaseinitprovider.
	 */
	@Override
	public boolean onCreate() {
		if (getContext() != null) {
			FirebaseApp.initializeApp(getContext());
		}
		return false;
	}

	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
			@Nullable String[] selectionArgs, @Nullable String sortOrder) {
		return null;
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri) {
		return null;
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
		return null;
	}

	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
			@Nullable String[] selectionArgs) {
		return 0;
	}
}
