package app.market;

import android.app.Activity;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.WebClient.LoginManager;

import app.market.adapter.SoundDetailsFragment;

public class LoginFeedback {

	public static String TAG = "LoginUtils";

    /**
     * Shows one alert for the manager's current login state. Being logged in is checked before any
     * status code. pendingAction only changes the wording of the cancel message.
     */
    public static void showLoginResult(final Activity activity, int pendingAction){

        // Result code of login
        final LoginManager manager = LoginManager.getInstance(activity);
        // Handled codes are 0 for cancel, 1 for a Google IO error and 2 for another Google error.
        // Any other code logs the user out.
        final int status = manager.getStatusCode();

        // Are we logged in?
        boolean isLoggedIn = manager.isLoggedIn();
        if(isLoggedIn){

            // User is logged in
            final String user = manager.getDisplayName();
            String msg = "Thanks for logging into the White Noise Market, " + user + ". You now have full access to download sounds, post comments, and send hearts.";

            if(manager.isGuest()){
                // Email and Google are offered only when shouldGrantUriPermission is false and
                // Google Play is available. Otherwise only Facebook is named.
                if(!MarketUtils.shouldGrantUriPermission() && MarketUtils.isGooglePlayAvailable()){
                    msg = "You have logged in with a limited guest account. Downloads are restricted per day and you cannot leave comments or send hearts.\n\n" +
                            "You can login with Email, Facebook, or Google at anytime for full access.";
                } else {
                    msg = "You have logged in with a limited guest account. Downloads are restricted per day and you cannot leave comments or send hearts.\n\n" +
                            "You can login with Facebook at anytime for full access.";
                }
            }

            String title = "Hi!";
            // getDisplayName must not be null here, since equals is called on it.
            if(!user.equals("Guest")) title = "Hi, " + user + "!";
            Utils.showAlert(activity, title, msg);
            Log.d(TAG, "Login User Using " + manager.getLoginTypeLabel());

        } else if(status == 0){

            // User canceled login
            String msg = "Login with Facebook or Guest to download sounds.";
            if(!MarketUtils.shouldGrantUriPermission() && MarketUtils.isGooglePlayAvailable()){
                msg = "Login with Email, Google, Facebook, or Guest to download sounds.";
            }
            // A guest, or a pending heart or comment, gets the message about comments and hearts
            // instead of the one about downloads.
            if(manager.isGuest() || pendingAction == SoundDetailsFragment.Action.ACTION_HEART || pendingAction == SoundDetailsFragment.Action.ACTION_COMMENT){
                msg = "Need to login with Facebook to leave comments or send hearts.";
                if(!MarketUtils.shouldGrantUriPermission() && MarketUtils.isGooglePlayAvailable()){
                    msg = "Need to login with Email, Google, or Facebook to leave comments or send hearts.";
                }
            }

            Utils.showAlert(activity, "Oops!", msg);
            Log.d(TAG, "Login User Cancel");


        } else if(status == 1){
            Log.d(TAG, "Login Google Login IO Exception " + manager.getLoginTypeLabel());
            Utils.showAlert(activity, "Oops!", "Login Google IO Error.\nTry Again Later.\n" + manager.getLoginTypeLabel());

        } else if(status == 2) {
            Utils.showAlert(activity, "Oops!", "Login Google Error.\nTry Again Later.\n" + manager.getLoginTypeLabel());
            Log.d(TAG, "Login Google Login Exception " + manager.getLoginTypeLabel());

        } else {
            Log.d(TAG, "Unknown login error with status code: " + status);
            // The stored profile is written to the log and the session logged out before the
            // generic alert is shown.
            manager.logProfile();
            manager.logout(false);
            Utils.showAlert(activity, "Oops!", "There was an error with login. Please try again.");
        }

    }

}
