// Stand-in for the Amazon Publisher Services SDK's AdRegistration: reports a version; the SDK is never initialized here.
package com.amazon.device.ads;

public class AdRegistration {

	private AdRegistration() {
	}

	public static String getVersion() {
		return "aps-stand-in";
	}

	/**
	 * The stand-in has no app key and is never initialized.
	 */
	public static boolean isInitialized() {
		return false;
	}
}
