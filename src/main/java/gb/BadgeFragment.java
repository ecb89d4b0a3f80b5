/*
 * Shows the whole badge table from BadgeData in a grid whose column count follows the screen
 * width, and dims the badges the user has not earned. onCreateView builds the adapter from the
 * comma-separated "earned" argument, fills it with the badges BadgeData already holds, then asks
 * BadgeData to reload; onBadgesLoaded feeds the reloaded list to the same adapter. The adapter
 * field exists only between onCreateView and onDestroyView, so load results and taps that arrive
 * while there is no view are dropped. A tap passes the tapped badge's JSON to BadgeData to show
 * its description.
 */
package gb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.marketdata.MarketJsonParser;

import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.BadgeData;
import com.zenvira.whitenoise.market.WebClient.WebImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Grid of every badge of BadgeData (BadgeActivity). The badges whose ids are in the "earned"
 * list are shown in full, the others dimmed; a tap shows the badge's description.
 */
public class BadgeFragment extends Fragment implements BadgeData.BadgeListCallback, BaseRecyclerAdapter.OnItemClickListener {

	private BadgeAdapter adapter;

	/**
	 * @param earned the user's badge ids, comma separated (the "badges" field of a user)
	 */
	public static BadgeFragment newInstance(String earned) {
		Bundle args = new Bundle();
		args.putString("earned", earned);
		BadgeFragment fragment = new BadgeFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_badge, container, false);

		// Missing arguments or a missing key both give an empty string.
		String earned = getArguments() != null ? getArguments().getString("earned", "") : "";
		adapter = new BadgeAdapter(inflater.getContext(), earned);
		adapter.setOnItemClickListener(this);

		RecyclerView grid = view.findViewById(R.id.badgeGrid);
		grid.setLayoutManager(new GridLayoutManager(inflater.getContext(), getColumnCount(inflater.getContext())));
		grid.setAdapter(adapter);

		// The badges already loaded show at once; the reload brings the latest table.
		adapter.setBadges(BadgeData.getInstance().getBadges());
		BadgeData.getInstance().loadBadges(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that a reload finishing after the view is gone does not touch a dead grid;
		// onBadgesLoaded and onItemClicked skip their work while it is null.
		adapter = null;
	}

	/**
	 * Cells are 100dp wide: a 1080px screen at density 3 gives 3 columns, never fewer than 1.
	 */
	private static int getColumnCount(Context context) {
		int cellPixels = (int) Utils.getPixelsForDensity(context, 100.0f);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Guards the division below, where a zero cell width would throw ArithmeticException; the
		// grid then uses 3 columns.
		if (cellPixels <= 0) {
			return 3;
		}
		// A 240px-wide screen at density 3 gives 240 / 300 = 0 columns, which is raised to 1.
		return Math.max(1, metrics.widthPixels / cellPixels);
	}

	@Override
	public void onBadgesLoaded(List<JSONObject> badges) {
		if (adapter != null) {
			adapter.setBadges(badges);
		}
	}

	@Override
	public void onItemClicked(View view, int position) {
		if (adapter != null) {
			BadgeData.getInstance().showBadgeInfo(getActivity(), adapter.getItem(position));
		}
	}

	private static class BadgeAdapter extends BaseRecyclerAdapter {

		private final List<JSONObject> badges = new ArrayList<>();
		private final Set<String> earnedIds = new HashSet<>();
		private final String earned;

		BadgeAdapter(Context context, String earned) {
			super(context);
			this.earned = earned == null ? "" : earned;
		}

		/**
		 * Takes the badge table and marks the earned badges by the rule of BadgeData.getUserBadges.
		 */
		@SuppressLint("NotifyDataSetChanged")
		void setBadges(List<JSONObject> list) {
			badges.clear();
			if (list != null) {
				badges.addAll(list);
			}

			// Wraps the earned string in a user object with a "badges" field so
			// BadgeData.getUserBadges can pick out the earned badges. Only their "Id" values are
			// kept, and binding checks each badge's Id against this set.
			JSONObject user = new JSONObject();
			MarketJsonParser.putString(user, "badges", earned);
			earnedIds.clear();
			for (JSONObject badge : BadgeData.getInstance().getUserBadges(user)) {
				earnedIds.add(MarketJsonParser.getString(badge, "Id"));
			}
			// The whole list is replaced, so the grid gets a full refresh rather than per-item
			// notifications.
			notifyDataSetChanged();
		}

		@Override
		public JSONObject getItem(int position) {
			// An out-of-range position gives null instead of throwing, so a tap on a stale
			// position hands null to showBadgeInfo.
			if (position < 0 || position >= badges.size()) {
				return null;
			}
			return badges.get(position);
		}

		@Override
		public int getItemCount() {
			return badges.size();
		}

		@NonNull
		@Override
		public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(mContext).inflate(R.layout.item_badge, parent, false);
			return new BadgeViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);

			JSONObject badge = getItem(position);
			BadgeViewHolder badgeHolder = (BadgeViewHolder) holder;
			boolean isEarned = earnedIds.contains(MarketJsonParser.getString(badge, "Id"));

			// A badge without an image shows the generic badge.
			Drawable fallback = BadgeData.getInstance().getFallbackDrawable(mContext);
			badgeHolder.imageView.setImageFlags(1);
			badgeHolder.imageView.setDefaultImageDrawable(fallback);
			badgeHolder.imageView.setImageWebUrl(MarketJsonParser.getString(badge, "ImageUrl"));
			badgeHolder.labelView.setText(MarketJsonParser.getString(badge, "Label"));
			// Unearned badges are drawn at 35% opacity. The alpha is set on every bind because a
			// recycled holder keeps the value from the badge it showed before.
			holder.mRootView.setAlpha(isEarned ? 1.0f : 0.35f);
		}
	}

	private static class BadgeViewHolder extends BaseRecyclerAdapter.ViewHolder {

		final WebImageView imageView;
		final TextView labelView;

		BadgeViewHolder(@NonNull View view) {
			super(view);
			imageView = view.findViewById(R.id.badgeImage);
			labelView = view.findViewById(R.id.badgeLabel);
		}
	}
}
