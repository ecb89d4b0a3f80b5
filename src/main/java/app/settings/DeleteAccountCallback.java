package app.settings;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import org.json.JSONObject;

class DeleteAccountCallback implements MarketClient.ResponseCallback {
    final UserSettingsFragment fragment;

    DeleteAccountCallback(UserSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(JSONObject json) {
        Log.d("UserSettingsFragment", "User successfully deleted.");

        // The progress dialog is closed before the result alert is shown, and logout runs after
        // the alert is shown.
        UserSettingsFragment.dismissDeleteProgress(this.fragment);

        String alertTitle = this.fragment.getString(2131951990);
        String alertMessage = this.fragment.getString(2131951989);
        Utils.showAlert(this.fragment.getActivity(), alertTitle, alertMessage);

        LoginManager.getInstance(fragment.getActivity()).logout();
    }

    @Override
    public void onError(MarketClient.ApiException exception) {
        Log.e("UserSettingsFragment", "Failed to delete user: " + exception.getErrorMessage());
        // Same order as success: close the progress, then show the failure alert, which offers a
        // problem report.
        UserSettingsFragment.dismissDeleteProgress(this.fragment);
        UserSettingsFragment.notifyDeleteFailed(this.fragment);
    }
}
