/*
 * Wraps the UMP consent SDK: requestConsentInfo refreshes the stored consent state,
 * loadConsentForm then shows the SDK form when the SDK says one is needed, and canRequestAds and
 * isPrivacyOptionsRequired read the stored result. showConsentDialog is a separate in-app
 * Accept/Decline dialog that records in the default preference store that it was shown and reports
 * through the same ConsentFormCallback codes. requestConsentInfo and loadConsentForm catch SDK
 * exceptions and still call their callback, so a caller waiting on them continues. The static
 * consentDialog field is the only shared state and keeps at most one fallback dialog open at a
 * time.
 */
package ads.mediation;

import com.zenvira.whitenoise.market.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.zenvira.library.Log;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;

import java.util.Locale;

public class ConsentUtils {

    /**
     * Called when the consent info request finishes, whether it succeeded, failed or threw; the
     * callback is not told which of these happened.
     */
    public interface ConsentInfoCallback {
        void onConsentInfoDone();
    }

    public interface ConsentFormCallback {
        void onConsentFormResult(int result); // 0 = Declined, 1 = Accepted, 2 = Error
    }

    /**
     * Non-null only while the fallback dialog is on screen. Either button, or the destroy of the
     * activity showing it, clears it, which is what lets showConsentDialog open a new one.
     */
    private static AlertDialog consentDialog;

    /**
     * Fails open: if the SDK throws, ads are treated as allowed.
     */
    public static boolean canRequestAds(Context context) {
        try {
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
            return consentInformation.canRequestAds();
        } catch (Exception ex) {
            Log.exception("ConsentUtils", "Failed to query if ads can be requested:", ex);
        }
        return true;
    }

    /**
     * Debug geography is applied only when service_consent_debug is set in the app's named
     * preferences; if reading them throws, the request is built without debug settings.
     */
    private static ConsentRequestParameters buildConsentRequest(Context context) {
        ConsentRequestParameters.Builder params = new ConsentRequestParameters.Builder();
        try {
            PreferenceStore prefs = PreferenceStore.withName(context, Utils.getPrefsName(context));
            if (prefs.getBool("service_consent_debug", false)) {
                ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(context)
                        .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                        .build();

                params.setConsentDebugSettings(debugSettings);
            }
        } catch (Exception ex) {
            Log.e("ConsentUtils", "Failed to build consent request params:", ex);
        }
        return params.build();
    }

    /**
     * Fails closed: any exception reads as no privacy options entry point being needed.
     */
    public static boolean isPrivacyOptionsRequired(Context context) {
        try {
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
            return (consentInformation.getPrivacyOptionsRequirementStatus() ==
                    ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);
        } catch (Exception ex) {
            Log.exception("ConsentUtils", "Failed to query if privacy options is required:", ex);
        }
        return false;
    }

    private static void onConsentInfoUpdated(ConsentInfoCallback callback) {
        Log.i("ConsentUtils", "Consent: Consent info update completed successfully.");
        if (callback != null) callback.onConsentInfoDone();
    }

    /**
     * Failure still calls onConsentInfoDone, so a caller moves on to the form step the same way as
     * after success.
     */
    private static void onConsentInfoUpdateFailed(@Nullable ConsentInfoCallback callback, FormError formError) {
        Log.e("ConsentUtils", String.format("Consent: Failed to get consent info update: %s: %s", formError.getErrorCode(), formError.getMessage()));
        if (callback != null) callback.onConsentInfoDone();
    }

    /**
     * A null formError means the SDK flow finished, including when no form was required, and is
     * reported as 1 whatever the user chose in the form; any error is reported as 2.
     */
    private static void onConsentFormDismissed(@Nullable ConsentFormCallback callback, @Nullable FormError formError) {
        if (formError != null) {
            Log.e("ConsentUtils", String.format(Locale.US, "Consent: Form dismissed with error: %d: %s", formError.getErrorCode(), formError.getMessage()));
            if (callback != null) callback.onConsentFormResult(2);
            return;
        }

        Log.i("ConsentUtils", "Consent: Consent gathered successfully.");
        if (callback != null) callback.onConsentFormResult(1);
    }

    /**
     * Marks ads_max_consent_shown in the default store, then reports 1; clearing consentDialog
     * last is what lets showConsentDialog open another dialog.
     */
    private static void onConsentDialogAccepted(Context context, @Nullable ConsentFormCallback callback, DialogInterface dialog, int which) {
        PreferenceStore prefs = PreferenceStore.defaultStore(context);
        prefs.putBool("ads_max_consent_shown", true);

        if (callback != null) callback.onConsentFormResult(1);
        dialog.dismiss();

        consentDialog = null;
    }

    /**
     * Same steps as accepting but reports 0; the dialog counts as shown either way.
     */
    private static void onConsentDialogDeclined(Context context, @Nullable ConsentFormCallback callback, DialogInterface dialog, int which) {
        PreferenceStore prefs = PreferenceStore.defaultStore(context);
        prefs.putBool("ads_max_consent_shown", true);

        if (callback != null) callback.onConsentFormResult(0);
        dialog.dismiss();

        consentDialog = null;
    }

    /**
     * Errors are only logged; the caller gets no result.
     */
    private static void onPrivacyOptionsError(@Nullable FormError formError) {
        if (formError != null) Log.e("ConsentUtils", "Consent: Error showing privacy options: " + formError.getMessage());
    }

    /**
     * The SDK delivers success or failure later through the two lambdas; only an exception thrown
     * synchronously calls back directly from here.
     */
    public static void requestConsentInfo(Activity context, @Nullable ConsentInfoCallback callback) {
        Log.d("ConsentUtils", "Consent: Requesting consent info update.");

        try {
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
            consentInformation.requestConsentInfoUpdate(
                    context,
                    buildConsentRequest(context),
                    () -> onConsentInfoUpdated(callback),
                    formError -> onConsentInfoUpdateFailed(callback, formError)
            );
        } catch (Exception ex) {
            Log.exception("ConsentUtils", "Failed to refresh consent: ", ex);
            if (callback != null) callback.onConsentInfoDone();
        }
    }

    /**
     * The SDK decides whether a form is required; if none is, the dismissal listener fires with no
     * error and the result is 1. A synchronous exception reports 2.
     */
    public static void loadConsentForm(Activity context, @Nullable ConsentFormCallback callback) {
        try {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    context,
                    formError -> onConsentFormDismissed(callback, formError)
            );
        } catch (Exception ex) {
            Log.exception("ConsentUtils", "Failed to show consent dialog: ", ex);
            if (callback != null) callback.onConsentFormResult(2);
        }
    }

    public static void showConsentDialog(Context context, @Nullable ConsentFormCallback callback) {
        // A second call while the dialog is open returns without calling back, so the new callback
        // never fires.
        if (consentDialog != null) {
            return;
        }

        // AlertDialog needs an Activity window; any other context is refused without calling back.
        if (!(context instanceof Activity)) {
            Log.e("ConsentUtils", "ERROR: Consent Dialog must be shown from an Activity context.");
            return;
        }

        // Not cancelable, so the dialog closes only through a button or with its activity, the only
        // paths that clear consentDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.consent_dialog_title)
                .setMessage(R.string.consent_dialog_message)
                .setPositiveButton(R.string.consent_dialog_accept, (dialog, which) -> onConsentDialogAccepted(context, callback, dialog, which))
                .setNegativeButton(R.string.consent_dialog_decline, (dialog, which) -> onConsentDialogDeclined(context, callback, dialog, which))
                .setCancelable(false);

        // Kept in a local so the destroy observer clears consentDialog only while it still points
        // to this dialog, not to one opened later.
        final AlertDialog shown = builder.create();
        consentDialog = shown;
        // Without a LifecycleOwner there is no destroy cleanup, so consentDialog stays set until a
        // button is pressed.
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY && consentDialog == shown) {
                    shown.dismiss();
                    consentDialog = null;
                }
            });
        }
        consentDialog.show();
    }

    /**
     * Opens the SDK privacy options form; errors from the form or from the call are only logged.
     */
    public static void showPrivacyOptions(Activity context) {
        try {
            UserMessagingPlatform.showPrivacyOptionsForm(
                    context,
                    formError -> onPrivacyOptionsError(formError)
            );
        } catch (Exception ex) {
            Log.exception("ConsentUtils", "Failed to show privacy options:", ex);
        }
    }

}
