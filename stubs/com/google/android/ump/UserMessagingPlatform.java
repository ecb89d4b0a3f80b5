// Stand-in for the UMP SDK's UserMessagingPlatform: consent is required only under the EEA debug geography, and its form, which has no screen here, answers at once as consent given.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Entry point of the consent SDK. The stand-in's consent information answers, after an update,
 * "consent not required, privacy options not required": ads can be requested and no form is
 * shown. With the EEA debug geography it answers "consent required" (or "obtained" once given)
 * and "privacy options required". The status is kept in preferences across launches, as the SDK
 * keeps it.
 */
public final class UserMessagingPlatform {

	private static ConsentInformation consentInformation;

	private UserMessagingPlatform() {
	}

	@NonNull
	public static synchronized ConsentInformation getConsentInformation(@NonNull Context context) {
		if (consentInformation == null) {
			consentInformation = new StoredConsentInformation(context.getApplicationContext());
		}
		return consentInformation;
	}

	/**
	 * Shows the consent form only when consent is required and not yet obtained; the stand-in's
	 * form is answered at once as consent given. The listener is called, later on the main looper,
	 * with no error.
	 */
	public static void loadAndShowConsentFormIfRequired(@NonNull Activity activity, @NonNull ConsentForm.OnConsentFormDismissedListener listener) {
		final StoredConsentInformation info = (StoredConsentInformation) getConsentInformation(activity);
		new Handler(Looper.getMainLooper()).post(() -> {
			info.giveConsentIfRequired();
			listener.onConsentFormDismissed(null);
		});
	}

	/**
	 * The privacy options form exists only where privacy options are required (the EEA debug
	 * geography); elsewhere the listener gets an error. The listener is called later on the main
	 * looper.
	 */
	public static void showPrivacyOptionsForm(@NonNull Activity activity, @NonNull ConsentForm.OnConsentFormDismissedListener listener) {
		final ConsentInformation info = getConsentInformation(activity);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (info.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
				listener.onConsentFormDismissed(new FormError(FormError.ErrorCode.INVALID_OPERATION, "Privacy options form is not required."));
			} else {
				listener.onConsentFormDismissed(null);
			}
		});
	}

	/**
	 * Consent information kept in a preferences file. Before the first update the status is
	 * UNKNOWN; an update answers NOT_REQUIRED, or under the EEA debug geography REQUIRED until
	 * consent is OBTAINED.
	 */
	private static final class StoredConsentInformation implements ConsentInformation {

		private static final String PREFS_NAME = "ump_stand_in";
		private static final String KEY_CONSENT_STATUS = "consent_status";
		private static final String KEY_PRIVACY_OPTIONS = "privacy_options_requirement_status";

		private final SharedPreferences prefs;
		private final Handler mainHandler = new Handler(Looper.getMainLooper());

		StoredConsentInformation(Context context) {
			this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}

		@Override
		public void requestConsentInfoUpdate(@NonNull Activity activity, @NonNull ConsentRequestParameters params, @NonNull OnConsentInfoUpdateSuccessListener onSuccess, @NonNull OnConsentInfoUpdateFailureListener onFailure) {
			boolean eea = params.consentDebugSettings != null
					&& params.consentDebugSettings.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
			mainHandler.post(() -> {
				int status = !eea ? ConsentStatus.NOT_REQUIRED
						: getConsentStatus() == ConsentStatus.OBTAINED ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
				prefs.edit()
						.putInt(KEY_CONSENT_STATUS, status)
						.putString(KEY_PRIVACY_OPTIONS, (eea ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED).name())
						.apply();
				onSuccess.onConsentInfoUpdateSuccess();
			});
		}

		/** What the stand-in's consent form does: a required consent becomes OBTAINED. */
		void giveConsentIfRequired() {
			if (getConsentStatus() == ConsentStatus.REQUIRED) {
				prefs.edit().putInt(KEY_CONSENT_STATUS, ConsentStatus.OBTAINED).apply();
			}
		}

		@Override
		public boolean canRequestAds() {
			int status = getConsentStatus();
			return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
		}

		@Override
		public int getConsentStatus() {
			return prefs.getInt(KEY_CONSENT_STATUS, ConsentStatus.UNKNOWN);
		}

		@NonNull
		@Override
		public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
			String value = prefs.getString(KEY_PRIVACY_OPTIONS, PrivacyOptionsRequirementStatus.UNKNOWN.name());
			try {
				return PrivacyOptionsRequirementStatus.valueOf(value);
			} catch (IllegalArgumentException ex) {
				return PrivacyOptionsRequirementStatus.UNKNOWN;
			}
		}
	}
}
