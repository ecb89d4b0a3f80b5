// Replacement for the maker's library class com.zenvira.library.utils.StorageUtils, written from its callers.
package com.zenvira.library.utils;

import android.app.Activity;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistryOwner;
import androidx.activity.result.contract.ActivityResultContracts;

import com.zenvira.library.Log;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Storage helpers.
 */
public final class StorageUtils {

	private static final String TAG = "StorageUtils";
	private static final AtomicInteger nextKey = new AtomicInteger();

	/**
	 * Result of {@link #showLocatePicker}; called on the main thread.
	 */
	public interface StoragePickerResult {
		/** A folder was picked; treeUri is a document tree Uri. */
		void onPickerLocationSelected(Uri treeUri);

		/** The picker was closed without a choice or could not be shown. */
		void onPickerCancelled();
	}

	private StorageUtils() {
	}

	/**
	 * Lets the user pick a folder with the system's document-tree picker. The result is received
	 * through the activity's ActivityResultRegistry, so the activity needs no result handling.
	 */
	public static void showLocatePicker(Activity activity, final StoragePickerResult result) {
		if(!(activity instanceof ActivityResultRegistryOwner) || activity.isFinishing()) {
			Log.e(TAG, "Cannot show the folder picker from " + activity);
			if(result != null) {
				result.onPickerCancelled();
			}
			return;
		}
		String key = "StorageUtils.locate." + nextKey.incrementAndGet();
		final AtomicReference<ActivityResultLauncher<Uri>> holder = new AtomicReference<>();
		holder.set(((ActivityResultRegistryOwner) activity).getActivityResultRegistry().register(key,
				new ActivityResultContracts.OpenDocumentTree(), uri -> {
					ActivityResultLauncher<Uri> launcher = holder.get();
					if(launcher != null) {
						launcher.unregister();
					}
					if(result == null) {
						return;
					}
					if(uri != null) {
						result.onPickerLocationSelected(uri);
					}
					else {
						result.onPickerCancelled();
					}
				}));
		try {
			holder.get().launch(null);
		}
		catch(RuntimeException e) {
			Log.e(TAG, "Failed to launch the folder picker: " + e.getMessage());
			holder.get().unregister();
			if(result != null) {
				result.onPickerCancelled();
			}
		}
	}
}
