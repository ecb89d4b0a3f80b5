// Stand-in for Google Sign-In's GoogleSignInStatusCodes: the ApiException codes of a failed sign-in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInStatusCodes {

	/** No remembered sign-in: the user must sign in through the sign-in intent (a CommonStatusCodes value). */
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int SIGN_IN_FAILED = 12500;
	public static final int SIGN_IN_CANCELLED = 12501;

	private GoogleSignInStatusCodes() {
	}
}
