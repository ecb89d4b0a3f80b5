/*
 * Splash screen that gates start-up on the kill switch. Services are initialized and the app is
 * marked ready only when the switch callback reports success as false. A locked app is shown the
 * upgrade prompt each time the screen starts.
 */
package com.zenvira.whitenoise.market;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.zenvira.library.KillSwitch;
import com.zenvira.library.views.SplashActivity;

@SuppressLint("CustomSplashScreen")
public class MarketSplashActivity extends SplashActivity {

	private void onKillSwitchResult(boolean finished,boolean success) {
		// On success the app stays not ready, the finished message is shown and initServices is
		// skipped.
		if(success) {
			setProgressText(getString(R.string.str_killswitch_finished_action));
			setAppReady(false);
		}
		else {
			setProgressText(getString(R.string.init_service));
			BaseMarketApp.getInstance().initServices();
			setAppReady(true);
		}
	}
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Not ready from the start, so only the kill switch callback can mark the app ready.
		setAppReady(false);
		
		super.onCreate(savedInstanceState);
		
		setProgressText(getString(R.string.init_service));
		
		KillSwitch switcher = KillSwitch.shared();
		switcher.engage(this, (finished,success) -> onKillSwitchResult(finished,success));
	}

	@Override
	protected void onStart() {
		super.onStart();

		KillSwitch ks = KillSwitch.shared();
		if(ks.isAppLocked()) {
			ks.showUpgrade(this,null);
		}
	}
	
	
	
}
