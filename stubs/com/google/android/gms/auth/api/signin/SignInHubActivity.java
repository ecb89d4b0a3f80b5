// Stand-in for Google Sign-In's account chooser activity: returns a device Google account (AccountManager type "com.google").
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.Intent;

import signin.DeviceAccounts;

/**
 * Started by {@link GoogleSignInClient#getSignInIntent()}. With no Google account on the device it returns
 * RESULT_CANCELED (status 12501); with one it returns it; with several it shows a simple chooser (cancelling it
 * returns RESULT_CANCELED). RESULT_OK carries the account for {@link GoogleSignIn#getSignedInAccountFromIntent}.
 * Declare it in the manifest (not exported; a translucent theme suits it).
 */
public class SignInHubActivity extends DeviceAccounts.ChooserActivity {

	public SignInHubActivity() {
		super(GoogleSignIn.ACCOUNT_TYPE, "Choose an account");
	}

	@Override
	protected void choose(Account device) {
		GoogleSignInOptions options = GoogleSignIn.optionsFromIntent(getIntent());
		GoogleSignInAccount account = GoogleSignIn.buildAccount(this, device, options);
		GoogleSignIn.remember(this, device.name, options);
		setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, GoogleSignIn.toBundle(account)));
		finish();
	}

	@Override
	protected void cancel() {
		setResult(RESULT_CANCELED, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
		finish();
	}
}
