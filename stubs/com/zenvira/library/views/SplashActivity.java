// Replacement for the maker's library class com.zenvira.library.views.SplashActivity, written from its callers.
package com.zenvira.library.views;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launch screen: shows the app icon, a spinner and a status line until the app is ready, then
 * starts {@code <package>.MainActivity} with the launch intent's data and extras (plus
 * "calling_package") and finishes. While not ready it stays up.
 */
public class SplashActivity extends AppCompatActivity {

	private static final String TAG = "SplashActivity";

	/** Extra put on the forwarded intent: the package that launched the splash ("" if unknown). */
	private static final String EXTRA_CALLING_PACKAGE = "calling_package";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean appReady = true;
	private boolean created = false;
	private boolean resumed = false;
	private boolean launched = false;
	private String progressText = "";
	private TextView progressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(buildContentView());
		created = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		proceedIfReady();
	}

	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

	/**
	 * A plain field set, safe from any thread and before onCreate. Once true the next screen is
	 * opened as soon as the splash is in the foreground; false keeps the splash up.
	 */
	protected void setAppReady(boolean ready) {
		this.appReady = ready;
		if (ready && created) {
			mainHandler.post(this::proceedIfReady);
		}
	}

	/**
	 * Sets the status line under the spinner.
	 */
	protected void setProgressText(String text) {
		final String value = text != null ? text : "";
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(() -> setProgressText(value));
			return;
		}
		progressText = value;
		if (progressView != null) {
			progressView.setText(value);
		}
	}

	private ViewGroup buildContentView() {
		float density = getResources().getDisplayMetrics().density;
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setBackgroundColor(Color.BLACK);
		int pad = (int) (24 * density);
		root.setPadding(pad, pad, pad, pad);

		int iconRes = getApplicationInfo().icon;
		if (iconRes != 0) {
			ImageView icon = new ImageView(this);
			try {
				icon.setImageResource(iconRes);
				int size = (int) (96 * density);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
				lp.bottomMargin = (int) (24 * density);
				root.addView(icon, lp);
			} catch (RuntimeException e) {
				Log.w(TAG, "No launcher icon to show: " + e.getMessage());
			}
		}

		ProgressBar spinner = new ProgressBar(this);
		spinner.setIndeterminate(true);
		root.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		progressView = new TextView(this);
		progressView.setTextColor(Color.WHITE);
		progressView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		progressView.setGravity(Gravity.CENTER);
		progressView.setText(progressText);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = (int) (16 * density);
		root.addView(progressView, lp);
		return root;
	}

	private void proceedIfReady() {
		if (!appReady || !created || !resumed || launched || isFinishing() || isDestroyed()) {
			return;
		}
		launched = true;
		try {
			startActivity(buildNextIntent());
		} catch (RuntimeException e) {
			Log.e(TAG, "Failed to start the main activity: " + e.getMessage());
		}
		finish();
	}

	/**
	 * The explicit intent for {@code <package>.MainActivity}, carrying the launch intent's data and
	 * extras and the launching package.
	 */
	private Intent buildNextIntent() {
		String className = getPackageName() + ".MainActivity";
		Intent next;
		try {
			next = new Intent(this, Class.forName(className));
		} catch (ClassNotFoundException e) {
			next = new Intent();
			next.setClassName(this, className);
		}

		Intent launch = getIntent();
		if (launch != null) {
			Uri data = launch.getData();
			if (data != null) {
				next.setDataAndType(data, launch.getType());
			}
			Bundle extras = launch.getExtras();
			if (extras != null) {
				next.putExtras(extras);
			}
		}
		next.putExtra(EXTRA_CALLING_PACKAGE, findCallingPackage());
		return next;
	}

	/**
	 * The caller of a for-result start, else the referrer app; "" when unknown or ourselves.
	 */
	private String findCallingPackage() {
		String pkg = getCallingPackage();
		if (pkg == null) {
			Uri referrer = getReferrer();
			if (referrer != null && "android-app".equals(referrer.getScheme())) {
				pkg = referrer.getHost();
			}
		}
		if (pkg == null || pkg.equals(getPackageName())) {
			return "";
		}
		return pkg;
	}
}
