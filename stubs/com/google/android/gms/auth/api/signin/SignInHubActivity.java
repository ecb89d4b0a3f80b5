// Stand-in for Google Sign-In's account chooser activity: returns a device Google account (AccountManager type "com.google").
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started by {@link GoogleSignInClient#getSignInIntent()}. With no Google account on the device it returns
 * RESULT_CANCELED (status 12501); with one it returns it; with several it shows a simple chooser (cancelling it
 * returns RESULT_CANCELED). RESULT_OK carries the account for {@link GoogleSignIn#getSignedInAccountFromIntent}.
 * Declare it in the manifest (not exported; a translucent theme suits it).
 */
public class SignInHubActivity extends Activity {

	private AlertDialog chooser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Account[] accounts = GoogleSignIn.deviceAccounts(this);
		if (accounts.length == 0) {
			cancel();
			return;
		}
		if (accounts.length == 1) {
			choose(accounts[0]);
			return;
		}

		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		chooser = new AlertDialog.Builder(this)
				.setTitle("Choose an account")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						choose(accounts[which]);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel();
					}
				})
				.create();
		chooser.show();
	}

	@Override
	protected void onDestroy() {
		if (chooser != null && chooser.isShowing()) {
			chooser.dismiss();
		}
		super.onDestroy();
	}

	private void choose(Account device) {
		GoogleSignInOptions options = GoogleSignIn.optionsFromIntent(getIntent());
		GoogleSignInAccount account = GoogleSignIn.buildAccount(this, device, options);
		GoogleSignIn.remember(this, device.name, options);
		setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, GoogleSignIn.toBundle(account)));
		finish();
	}

	private void cancel() {
		setResult(RESULT_CANCELED, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
		finish();
	}
}
