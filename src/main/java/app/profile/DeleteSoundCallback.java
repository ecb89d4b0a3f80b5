/*
 * Handles the reply to a delete request sent from the profile's sound menu. On success it reloads
 * the list from offset 0 even if the fragment is no longer added, and then shows the success
 * toast. Failure shows its toast, and both toasts appear only while the fragment is added.
 */
package app.profile;

import android.app.Activity;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import org.json.JSONObject;

class DeleteSoundCallback implements MarketClient.ActionCallback {
    DeleteSoundCallback(ProfileFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // The reload runs before the isAdded check, so the list is refreshed even when no toast
        // can be shown.
        fragment.reloadData(0);
        if (fragment.isAdded()) {
            Utils.showShortToast(activity, fragment.getString(R.string.text_deletesound_success));
        }
    }

    @Override
    public void onError(MarketClient.ApiException error) {
        if (fragment.isAdded()) {
            Utils.showShortToast(activity, fragment.getString(R.string.text_deletesound_failed));
        }
    }

    final ProfileFragment fragment;
    final Activity activity;
}
