// Stand-in for the Facebook SDK's CallbackManager: routes activity results to the SDK's registered callbacks.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

	/** True when the result belonged to a registered SDK request (e.g. a login). */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {

		private Factory() {
		}

		public static CallbackManager create() {
			return new CallbackManagerImpl();
		}
	}
}
