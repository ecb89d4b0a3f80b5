package db;

import android.app.Activity;

import app.market.SoundListStore;
import app.marketdata.MarketJsonParser;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import java.io.File;

import org.json.JSONObject;

/**
 * Download of a sound item handed over as JSON (activity/CustomAdActivity's positive button).
 */
public class Uploads {

	/**
	 * Queues the sound's download, as the details screen does. A copy already on the device is
	 * recorded as downloaded at once; otherwise TransferManager reports the download when it ends.
	 */
	public static void downloadItem(Activity activity, JSONObject sound) {
		if (activity == null || sound == null) {
			return;
		}

		MarketClient client = MarketClient.getInstance(activity);
		File localCacheFile = client.downloadSound(sound, "sound", -1);
		if (localCacheFile != null) {
			Log.d("Uploads", "Found download in cache.");
			SoundListStore.addSuccessfulDownload(sound);
		} else {
			TMAnalytics.logEvent("download", "sound", MarketJsonParser.getLabelOrSoundLabel(sound));
		}
	}
}
