// Stand-in for the maker's Facebook Audience Network wrapper, written from its callers: no network to start, only a version.
package facebook;

import com.zenvira.library.Log;

public class FacebookHelper {

	private static final String TAG = "FacebookHelper";
	private static boolean initialized = false;

	private FacebookHelper() {
	}

	public static String getVersion() {
		return "stand-in";
	}

	/**
	 * Starts the audience network adapter once; later calls do nothing.
	 */
	public static synchronized void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		Log.i(TAG, "Audience network (stand-in) initialized: no ads are served.");
	}
}
