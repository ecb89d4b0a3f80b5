// Replacement for the maker's library class com.zenvira.library.BackgroundTask, written from its callers.
package com.zenvira.library;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a background thread with callbacks around it.
 */
public final class BackgroundTask {

	private static final String TAG = "BackgroundTask";

	/**
	 * onTaskStarting runs on the calling thread just before the work is handed off;
	 * onTaskCompleted runs on the main thread after the work has finished (also when it threw).
	 */
	public interface Callback {
		void onTaskStarting();

		void onTaskCompleted();
	}

	private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "BackgroundTask");
		t.setDaemon(true);
		return t;
	});

	private BackgroundTask() {
	}

	public static void run(final Runnable work, final Callback callback) {
		if(callback != null) {
			callback.onTaskStarting();
		}
		executor.execute(() -> {
			try {
				if(work != null) {
					work.run();
				}
			}
			catch(RuntimeException e) {
				Log.exception(TAG, "Background task failed: ", e);
			}
			finally {
				if(callback != null) {
					new Handler(Looper.getMainLooper()).post(callback::onTaskCompleted);
				}
			}
		});
	}
}
