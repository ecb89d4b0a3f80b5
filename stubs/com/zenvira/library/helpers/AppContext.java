// Replacement for the maker's library class com.zenvira.library.helpers.AppContext, written from its callers.
package com.zenvira.library.helpers;

import android.app.Activity;
import android.app.Application;

import com.zenvira.library.CoreApp;

import ads.mediation.AdController;
import ads.mediation.NoOpAdController;

/**
 * Process-wide access to the application, the top activity and the shared ad controller.
 */
public final class AppContext {

	private static volatile AdController adController;

	private AppContext() {
	}

	/**
	 * The application, or null before it has been constructed.
	 */
	public static Application getApp() {
		return CoreApp.getApp();
	}

	/**
	 * The last resumed activity that is still alive, or null.
	 */
	public static Activity getTopActivity() {
		CoreApp app = CoreApp.getApp();
		return app != null ? app.getTopActivity() : null;
	}

	/**
	 * The controller set by the app, or the no-op controller until one is set. Never null.
	 */
	public static AdController getAdController() {
		AdController controller = adController;
		return controller != null ? controller : NoOpAdController.getInstance();
	}

	/**
	 * Sets the shared controller; null goes back to the no-op controller.
	 */
	public static void setAdController(AdController controller) {
		adController = controller;
	}
}
