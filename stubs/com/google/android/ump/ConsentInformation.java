// Stand-in for the UMP SDK's ConsentInformation: the consent state; the stand-in answers "not required, can request ads", or "required" under the EEA debug geography until consent is given.
package com.google.android.ump;

import android.app.Activity;

import androidx.annotation.NonNull;

public interface ConsentInformation {

	/**
	 * The UMP consent status values.
	 */
	@interface ConsentStatus {
		int UNKNOWN = 0;
		int NOT_REQUIRED = 1;
		int REQUIRED = 2;
		int OBTAINED = 3;
	}

	enum PrivacyOptionsRequirementStatus {
		NOT_REQUIRED,
		REQUIRED,
		UNKNOWN
	}

	interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(@NonNull FormError formError);
	}

	/**
	 * Asks for the consent state of this user; the answer comes later on the main looper.
	 */
	void requestConsentInfoUpdate(@NonNull Activity activity, @NonNull ConsentRequestParameters params, @NonNull OnConsentInfoUpdateSuccessListener onSuccess, @NonNull OnConsentInfoUpdateFailureListener onFailure);

	/**
	 * True once the consent status is NOT_REQUIRED or OBTAINED (kept across launches).
	 */
	boolean canRequestAds();

	int getConsentStatus();

	@NonNull
	PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();
}
