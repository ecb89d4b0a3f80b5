// Stand-in for the UMP SDK's ConsentForm: only its dismissed-listener interface, which the app uses.
package com.google.android.ump;

import androidx.annotation.Nullable;

public interface ConsentForm {

	interface OnConsentFormDismissedListener {
		/**
		 * @param formError null when the form closed (or was not needed) without error.
		 */
		void onConsentFormDismissed(@Nullable FormError formError);
	}
}
