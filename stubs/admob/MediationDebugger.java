// Stand-in for the maker's AdMob setup and mediation debugger wrapper, written from its callers: gathers consent when asked (ConsentUtils), initializes nothing, reports done.
package admob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ads.mediation.ConsentUtils;

import com.applovin.sdk.AppLovinSdk;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;

import java.util.Locale;

/**
 * Starts the Google Mobile Ads side of mediation and opens the mediation debugger. With the ad
 * SDK stand-ins there are no networks to start: initialize gathers consent if asked to, then
 * reports completion.
 */
public class MediationDebugger {

	private static final String TAG = "MediationDebugger";
	private static final String VERSION = "stand-in";

	private static boolean initialized = false;
	private static String testUnitId;

	private MediationDebugger() {
	}

	public static String getVersion() {
		return VERSION;
	}

	/**
	 * @param testUnitId  an ad unit the debugger can test with (may be null or empty).
	 * @param autoConsent whether consent is gathered as part of initialization: the consent info is
	 *                    requested and the consent form shown if required (ConsentUtils) before the SDK
	 *                    starts; needs an Activity (the context, else the top activity).
	 * @param onDone      run on the main looper once initialization has finished (may be null).
	 */
	public static void initialize(Context context, String testUnitId, boolean autoConsent, Runnable onDone) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		MediationDebugger.testUnitId = testUnitId;
		Log.i(TAG, "Initializing Google Mobile Ads (stand-in) autoConsent: " + autoConsent);
		Activity activity = context instanceof Activity ? (Activity) context : AppContext.getTopActivity();
		if (autoConsent && activity != null) {
			ConsentUtils.requestConsentInfo(activity, () -> ConsentUtils.loadConsentForm(activity, result -> start(onDone)));
		} else {
			start(onDone);
		}
	}

	private static void start(Runnable onDone) {
		new Handler(Looper.getMainLooper()).post(() -> {
			initialized = true;
			if (onDone != null) {
				onDone.run();
			}
		});
	}

	/**
	 * Shows what the debugger knows: SDK versions, the test unit and that no ad network is
	 * available.
	 */
	public static void show(Activity activity) {
		if (activity == null || activity.isFinishing()) {
			Log.w(TAG, "Cannot show the mediation debugger without an active activity.");
			return;
		}
		String message = String.format(Locale.US, "Google Mobile Ads: %s (%s)\nAppLovin: %s\nTest unit: %s\n\nNo ad networks are available: every ad request ends in no fill.",
				VERSION, initialized ? "initialized" : "not initialized", AppLovinSdk.VERSION, testUnitId != null && testUnitId.length() > 0 ? testUnitId : "none");
		new AlertDialog.Builder(activity)
				.setTitle("Mediation Debugger")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
