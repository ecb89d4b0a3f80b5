/*
 * Lets the user edit three profile fields and saves them with one server post per changed field.
 * SETTINGS, FIELDS and EDIT_IDS are parallel arrays: index i ties a setting name to the user JSON
 * key it starts from and to its EditText. The user JSON travels as a string argument, and getUser
 * parses it again both to fill the fields and to compare them on save. save() counts the posts it
 * sends in pendingPosts, onPosted counts them down, and saveFailed records whether any post
 * failed.
 */
package gb;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.marketdata.MarketJsonParser;

import com.google.gson.JsonObject;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import org.json.JSONObject;

/**
 * Edits the user's name, description and website (ProfileEditActivity). Save posts each changed
 * field as a user setting (UserName, UserDescription, UserWebsite, as the account settings do)
 * and reports onProfileSaved once all are accepted; Cancel reports onProfileCancelled.
 */
public class ProfileEditFragment extends Fragment {

	public interface Listener {
		void onProfileSaved();

		void onProfileCancelled();
	}

	/**
	 * Must keep the same length and order as FIELDS and EDIT_IDS, because every loop indexes all
	 * three with the same i.
	 */
	private static final String[] SETTINGS = {"UserName", "UserDescription", "UserWebsite"};
	private static final String[] FIELDS = {"displayName", "userDescription", "userWebsite"};
	private static final int[] EDIT_IDS = {R.id.nameEditText, R.id.descriptionEditText, R.id.websiteEditText};

	private Listener listener;
	/**
	 * Counts posts that have been sent but not yet answered. While it is above zero, save()
	 * returns at once, so a second tap cannot start a second round of posts.
	 */
	private int pendingPosts = 0;
	private boolean saveFailed = false;

	public static ProfileEditFragment newInstance(JSONObject user) {
		Bundle args = new Bundle();
		args.putString("user", user != null ? user.toString() : "{}");
		ProfileEditFragment fragment = new ProfileEditFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	private JSONObject getUser() {
		try {
			// requireArguments throws when no arguments are set; the catch turns that case, like
			// bad JSON, into an empty object.
			return new JSONObject(requireArguments().getString("user", "{}"));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_edit, container, false);

		// After a recreation the EditTexts restore the text the user typed, so the fields are
		// filled from the user only on first creation.
		if (savedInstanceState == null) {
			JSONObject user = getUser();
			for (int i = 0; i < FIELDS.length; i++) {
				((EditText) view.findViewById(EDIT_IDS[i])).setText(MarketJsonParser.getString(user, FIELDS[i]));
			}
		}

		view.findViewById(R.id.saveButton).setOnClickListener(v -> save());
		view.findViewById(R.id.cancelButton).setOnClickListener(v -> {
			if (listener != null) {
				listener.onProfileCancelled();
			}
		});
		return view;
	}

	private void save() {
		View view = getView();
		Activity activity = getActivity();
		if (view == null || activity == null || pendingPosts > 0) {
			return;
		}

		// Settings are posted only for a full account (MarketClient ignores others).
		if (!LoginManager.getInstance(activity).isServerSession()) {
			Utils.showAlert(activity, getString(R.string.text_error_login_title), getString(R.string.text_error_login_message));
			return;
		}

		saveFailed = false;
		JSONObject user = getUser();
		MarketClient client = MarketClient.getInstance(activity);
		for (int i = 0; i < SETTINGS.length; i++) {
			String value = ((EditText) view.findViewById(EDIT_IDS[i])).getText().toString().trim();
			// The entered value is trimmed before the comparison, so "Ann " typed over a stored
			// "Ann" counts as unchanged and sends no post.
			if (value.equals(MarketJsonParser.getString(user, FIELDS[i]))) {
				continue;
			}

			JsonObject setting = new JsonObject();
			setting.addProperty("Name", SETTINGS[i]);
			setting.addProperty("Value", value);
			// Each changed field adds one pending post; onPosted removes it on both success and
			// error.
			pendingPosts++;
			client.postUserSettings(setting, new MarketClient.ActionCallback() {
				@Override
				public void onSuccess(@NonNull JSONObject response) {
					onPosted(null);
				}

				@Override
				public void onError(@NonNull MarketClient.ApiException error) {
					onPosted(error);
				}
			});
		}

		// Nothing changed: done at once.
		if (pendingPosts == 0 && listener != null) {
			listener.onProfileSaved();
		}
	}

	/**
	 * The first error is shown and keeps the screen open; the last post reports saved when all
	 * were accepted.
	 */
	private void onPosted(MarketClient.ApiException error) {
		// Decremented before the activity check so that the count still reaches zero after the
		// fragment detaches and a later save can run.
		pendingPosts--;
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		if (error != null) {
			if (!saveFailed) {
				Utils.showAlert(activity, getString(R.string.edit_profile), error.getErrorMessage());
			}
			// Suppose two fields changed and the first post fails: the alert shows once, and when
			// the second post succeeds it finds saveFailed set, so onProfileSaved is not called.
			saveFailed = true;
		} else if (pendingPosts == 0 && !saveFailed && listener != null) {
			listener.onProfileSaved();
		}
	}
}
