// Replacement for the maker's library class com.zenvira.library.views.AppChooserActivity, written from its callers.
package com.zenvira.library.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick which app opens an intent, leaving out some packages. Only the static
 * {@link #showChooserForIntent} is used: it lists the matching apps in a dialog.
 */
public final class AppChooserActivity {

	private static final String TAG = "AppChooserActivity";

	private AppChooserActivity() {
	}

	/**
	 * Opens the intent with an app that handles it, other than the excluded packages: with the only
	 * one directly, else through a chooser dialog. When nothing handles the intent, its "alt_data"
	 * Uri (if any) is tried in place of the data.
	 *
	 * @return false when no app can open it (the user is told).
	 */
	public static boolean showChooserForIntent(Activity activity, Intent intent, ArrayList<String> excludedPackages) {
		if (activity == null || intent == null) {
			return false;
		}

		Intent target = intent;
		List<ResolveInfo> apps = findApps(activity, target, excludedPackages);
		if (apps.isEmpty()) {
			Uri alt = intent.getParcelableExtra("alt_data");
			if (alt != null) {
				target = new Intent(intent);
				target.setDataAndType(alt, intent.getType());
				apps = findApps(activity, target, excludedPackages);
			}
		}

		if (apps.isEmpty()) {
			Toast.makeText(activity, "No app found to open this file.", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (apps.size() == 1) {
			return launch(activity, target, apps.get(0));
		}

		final Intent chosenIntent = target;
		final List<ResolveInfo> choices = apps;
		final PackageManager pm = activity.getPackageManager();
		ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(activity, 0, choices) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return buildRow(activity, pm, getItem(position), convertView);
			}
		};
		new AlertDialog.Builder(activity)
				.setTitle("Open with")
				.setAdapter(adapter, (dialog, which) -> launch(activity, chosenIntent, choices.get(which)))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		return true;
	}

	private static List<ResolveInfo> findApps(Activity activity, Intent intent, List<String> excluded) {
		List<ResolveInfo> result = new ArrayList<>();
		List<ResolveInfo> found = activity.getPackageManager().queryIntentActivities(intent, 0);
		if (found == null) {
			return result;
		}
		for (ResolveInfo info : found) {
			if (info.activityInfo == null) {
				continue;
			}
			if (excluded != null && excluded.contains(info.activityInfo.packageName)) {
				continue;
			}
			result.add(info);
		}
		return result;
	}

	private static boolean launch(Activity activity, Intent intent, ResolveInfo info) {
		Intent explicit = new Intent(intent);
		explicit.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		try {
			activity.startActivity(explicit);
			return true;
		} catch (ActivityNotFoundException | SecurityException e) {
			Log.e(TAG, "Failed to open " + info.activityInfo.packageName + ": " + e.getMessage());
			Toast.makeText(activity, "Unable to open the selected app.", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	private static View buildRow(Activity activity, PackageManager pm, ResolveInfo info, View convertView) {
		LinearLayout row;
		ImageView icon;
		TextView label;
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics());
		if (convertView instanceof LinearLayout) {
			row = (LinearLayout) convertView;
			icon = (ImageView) row.getChildAt(0);
			label = (TextView) row.getChildAt(1);
		}
		else {
			row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad * 2, pad, pad * 2, pad);
			icon = new ImageView(activity);
			row.addView(icon, new LinearLayout.LayoutParams(pad * 4, pad * 4));
			label = new TextView(activity);
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			label.setPadding(pad, 0, 0, 0);
			row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		icon.setImageDrawable(info.loadIcon(pm));
		label.setText(info.loadLabel(pm));
		return row;
	}
}
