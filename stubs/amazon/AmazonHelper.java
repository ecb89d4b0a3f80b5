// Stand-in for the maker's Amazon Publisher Services wrapper, written from its callers: Amazon is enabled only once the APS SDK is initialized.
package amazon;

import android.content.Context;
import android.os.Bundle;

import com.amazon.device.ads.AdRegistration;

public class AmazonHelper {

	private AmazonHelper() {
	}

	/**
	 * True when Amazon bidding can be used for banners with this config. The APS SDK stand-in is
	 * never initialized, so this is false.
	 */
	public static boolean isEnabled(Context context, Bundle config) {
		return context != null && config != null && AdRegistration.isInitialized();
	}
}
