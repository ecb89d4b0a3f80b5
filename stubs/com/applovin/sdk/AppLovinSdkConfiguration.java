// Stand-in for the AppLovin SDK's AppLovinSdkConfiguration: the configuration the SDK got at initialization.
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {

	enum ConsentDialogState {
		UNKNOWN,
		APPLIES,
		DOES_NOT_APPLY
	}

	/**
	 * UNKNOWN until the SDK is initialized; then whether the user is in a region where the consent
	 * dialog applies (never, in the stand-in).
	 */
	ConsentDialogState getConsentDialogState();
}
