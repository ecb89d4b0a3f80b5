/*
 * Handles the result of the account-termination request started by
 * UserSettingsFragment.deleteAccount. Both outcomes first close the fragment's progress dialog
 * through its package-level static helpers. Success then shows a confirmation alert and logs the
 * user out. Failure logs the server message and shows the fragment's error alert, which offers a
 * problem report.
 */
package app.settings;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import org.json.JSONObject;

class DeleteAccountCallback implements MarketClient.ResponseCallback {
    /**
     * The fragment that started the deletion; its private dialog methods are reached only through
     * its static helpers.
     */
    final UserSettingsFragment fragment;

    DeleteAccountCallback(UserSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(JSONObject json) {
        Log.d("UserSettingsFragment", "User successfully deleted.");

        UserSettingsFragment.dismissDeleteProgress(this.fragment);

        String alertTitle = this.fragment.getString(R.string.delete_account_success_title);
        String alertMessage = this.fragment.getString(R.string.delete_account_success_message);
        Utils.showAlert(this.fragment.getActivity(), alertTitle, alertMessage);

        // Logout runs after the success alert has been requested, using the same activity.
        LoginManager.getInstance(fragment.getActivity()).logout();
    }

    @Override
    public void onError(MarketClient.ApiException exception) {
        Log.e("UserSettingsFragment", "Failed to delete user: " + exception.getErrorMessage());
        UserSettingsFragment.dismissDeleteProgress(this.fragment);
        UserSettingsFragment.notifyDeleteFailed(this.fragment);
    }
}
