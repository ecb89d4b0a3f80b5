// Stand-in for the Facebook SDK's AppEventsLogger: app activation is only logged (no analytics are sent).
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {

	private AppEventsLogger() {
	}

	public static void activateApp(Application application) {
		Log.d("AppEventsLogger", "activateApp: " + application.getPackageName() + " (stand-in: no events are sent)");
	}
}
