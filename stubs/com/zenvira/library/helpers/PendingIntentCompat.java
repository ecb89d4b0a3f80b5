// Replacement for the maker's library class com.zenvira.library.helpers.PendingIntentCompat, written from its callers.
package com.zenvira.library.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * PendingIntent factories that add FLAG_IMMUTABLE where the platform has it (API 23+; required
 * from API 31).
 */
public final class PendingIntentCompat {

	private PendingIntentCompat() {
	}

	public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return PendingIntent.getActivity(context, requestCode, intent, flags);
	}
}
