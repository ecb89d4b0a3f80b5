package gb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.market.MarketUtils;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.activity.EmailLoginActivity;

/**
 * The sign-in choices of LoginActivity: Facebook, Google and Guest log in through LoginManager,
 * Email opens EmailLoginActivity. A login that succeeds closes the activity with RESULT_OK.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, LoginManager.LoginListener {

	/**
	 * Request code of EmailLoginActivity, which answers 3001 when the user backs out and 3002 when
	 * it is done (logged in, or told to verify the address first).
	 */
	static final int REQUEST_EMAIL_LOGIN = 3000;

	private boolean showGuest = true;

	public LoginFragment() {
	}

	/**
	 * Hides the Guest button when false (a guest asked to sign in with a full account).
	 */
	public void setShowGuest(boolean showGuest) {
		this.showGuest = showGuest;
		updateButtons(getView());
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		view.findViewById(R.id.facebookButton).setOnClickListener(this);
		view.findViewById(R.id.googleButton).setOnClickListener(this);
		view.findViewById(R.id.emailButton).setOnClickListener(this);
		view.findViewById(R.id.guestButton).setOnClickListener(this);
		updateButtons(view);
		return view;
	}

	/**
	 * Email and Google are offered under the same rule as the app's login messages
	 * (LoginFeedback): not when URIs are granted to other apps and only with Play services.
	 */
	private void updateButtons(View view) {
		if (view == null) {
			return;
		}

		boolean playLogins = !MarketUtils.shouldGrantUriPermission() && MarketUtils.isGooglePlayAvailable();
		view.findViewById(R.id.googleButton).setVisibility(playLogins ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.emailButton).setVisibility(playLogins ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.guestButton).setVisibility(showGuest ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		// The logins start their own screens from the activity, so their results reach
		// LoginActivity.onActivityResult, which hands them to this fragment.
		LoginManager manager = LoginManager.getInstance(activity);
		int id = v.getId();
		if (id == R.id.facebookButton) {
			manager.login(activity, "facebook");
		} else if (id == R.id.googleButton) {
			manager.login(activity, "google");
		} else if (id == R.id.guestButton) {
			manager.login(activity, "guest");
		} else if (id == R.id.emailButton) {
			activity.startActivityForResult(new Intent(activity, EmailLoginActivity.class), REQUEST_EMAIL_LOGIN);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_EMAIL_LOGIN) {
			// The email screen logs in itself; a pending verification leaves the choices open.
			if (resultCode == 3002) {
				finishIfLoggedIn();
			}
			return;
		}

		// Google (1000) and Facebook sign-in results
		Activity activity = getActivity();
		if (activity != null) {
			LoginManager.getInstance(activity).onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		LoginManager.getInstance(requireContext()).addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		LoginManager.getInstance(requireContext()).removeListener(this);
	}

	private void finishIfLoggedIn() {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		if (LoginManager.getInstance(activity).isLoggedIn()) {
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}
	}

	@Override
	public void onLoginSuccess() {
		finishIfLoggedIn();
	}

	@Override
	public void onLoginStatus(int status) {
		finishIfLoggedIn();
	}

	@Override
	public void onLoginError(int status, String error) {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		String[] msg = MarketUtils.getErrorMessages(activity, status, error);
		Utils.showAlert(activity, msg[0], msg[1]);
	}
}
