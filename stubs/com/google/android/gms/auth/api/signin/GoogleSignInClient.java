// Stand-in for Google Sign-In's GoogleSignInClient: sign-in intent, silent sign-in and sign-out over device Google accounts.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

	private final Context appContext;
	private final GoogleSignInOptions options;

	GoogleSignInClient(Context context, GoogleSignInOptions options) {
		Context app = context.getApplicationContext();
		this.appContext = app != null ? app : context;
		this.options = options;
	}

	/** An explicit intent for {@link SignInHubActivity}; start it for result and pass the result to GoogleSignIn. */
	@NonNull
	public Intent getSignInIntent() {
		return GoogleSignIn.optionsToIntent(new Intent(appContext, SignInHubActivity.class), options);
	}

	/**
	 * Signs in again with the remembered account while it is still on the device; otherwise fails with
	 * ApiException {@link GoogleSignInStatusCodes#SIGN_IN_REQUIRED}.
	 */
	@NonNull
	public Task<GoogleSignInAccount> silentSignIn() {
		String name = GoogleSignIn.rememberedAccountName(appContext);
		if (name != null) {
			for (Account device : GoogleSignIn.deviceAccounts(appContext)) {
				if (name.equals(device.name)) {
					GoogleSignIn.remember(appContext, name, options);
					return Tasks.forResult(GoogleSignIn.buildAccount(appContext, device, options));
				}
			}
		}
		return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED, "Sign in required")));
	}

	/** Forgets the signed-in account. */
	@NonNull
	public Task<Void> signOut() {
		GoogleSignIn.forget(appContext);
		return Tasks.forResult(null);
	}

	/** Forgets the signed-in account (the stand-in keeps no grants beyond it). */
	@NonNull
	public Task<Void> revokeAccess() {
		GoogleSignIn.forget(appContext);
		return Tasks.forResult(null);
	}
}
