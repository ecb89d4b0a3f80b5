// Stand-in for the maker's AppLovin MAX wrapper, written from its callers: gathers consent when asked (ConsentUtils), initializes the AppLovin SDK stand-in and keeps the consent answer.
package applovin;

import android.app.Activity;
import android.content.Context;

import ads.mediation.ConsentUtils;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;

public class MaxHelper {

	private static final String TAG = "MaxHelper";

	private MaxHelper() {
	}

	public static String getVersion() {
		return AppLovinSdk.VERSION;
	}

	/**
	 * @param autoConsent whether consent is gathered as part of initialization: the consent info is
	 *                    requested and the consent form shown if required (ConsentUtils) before the SDK
	 *                    starts; needs an Activity (the context, else the top activity).
	 * @param onDone      run on the main looper once the SDK is initialized (may be null).
	 */
	public static void initialize(Context context, boolean autoConsent, Runnable onDone) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		Log.i(TAG, "Initializing AppLovin SDK autoConsent: " + autoConsent);
		Activity activity = context instanceof Activity ? (Activity) context : AppContext.getTopActivity();
		if (autoConsent && activity != null) {
			ConsentUtils.requestConsentInfo(activity, () -> ConsentUtils.loadConsentForm(activity, result -> start(context, onDone)));
		} else {
			start(context, onDone);
		}
	}

	private static void start(Context context, Runnable onDone) {
		AppLovinSdk.getInstance(context).initializeSdk(config -> {
			Log.i(TAG, "AppLovin SDK initialized, consent dialog state: " + config.getConsentDialogState());
			if (onDone != null) {
				onDone.run();
			}
		});
	}

	public static void setUserConsent(Context context, boolean consent) {
		if (context == null) {
			return;
		}
		AppLovinPrivacySettings.setHasUserConsent(consent, context);
	}
}
