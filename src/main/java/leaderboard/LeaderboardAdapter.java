/*
 * Binds paged leaderboard user JSON objects into rows that show an avatar with a role badge, a
 * name, one stat's icon and value, and a follow button. The stat shown is chosen by statType,
 * which LeaderboardFragment sets, and each row reads its icon and formatted value through that
 * fragment's static helpers. Follow state is read and toggled through MarketFlags with kind 3. The
 * button icon shows the toggle result at once and is re-read from stored state once the callback
 * reports success.
 */
package leaderboard;

import com.zenvira.whitenoise.market.R;
import app.datacollection.PageLoader;
import app.datacollection.PagedAdapter;
import app.market.MarketUtils;
import app.marketdata.MarketJsonParser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.whitenoise.market.WebClient.AvatarView;
import com.zenvira.whitenoise.market.WebClient.MarketFlags;

import org.json.JSONObject;

public class LeaderboardAdapter extends PagedAdapter<JSONObject> {

    /**
     * Per adapter, so a setStatType call changes only the stat shown by this fragment's rows.
     */
    private int statType = 0;

    /**
     * The fragment passes itself as the PageLoader, so page requests go back to its requestData.
     */
    public LeaderboardAdapter(Context context, PageLoader pageLoader) {
        super(context, pageLoader);
    }

    /**
     * Ids must stay the same across reloads because the fragment turns on stable ids: a null (not
     * yet loaded) item at position 7 gets id 7, and a loaded item gets the hash of its userId
     * string.
     */
    @Override
    public long getItemId(int position) {
        JSONObject obj = getItem(position);
        if (obj == null) {
            return position;
        } else {
            return MarketJsonParser.getString(obj, "userId").hashCode();
        }
    }

    private void toggleFollow(final String uid, final JSONObject json, View v) {
        // A null or empty uid does nothing: there is no toggle, no callback and no change to the
        // icon.
        if (uid == null || uid.length() == 0) return;
        // The icon shows toggleFavorite's immediate result; the callback re-reads the stored
        // state, and only when the post succeeded.
        boolean isFollowing = MarketFlags.getInstance(mContext).toggleFavorite(3, json, success -> onFollowLoaded(v, json, success));
        setFollowIcon(v, isFollowing);
    }

    /**
     * A null json leaves the icon as it was bound before.
     */
    private void loadFollowState(View v, JSONObject json) {
        if (json == null) return;
        boolean isFollowing = MarketFlags.getInstance(mContext).isFavorite(3, json);
        setFollowIcon(v, isFollowing);
    }

    /**
     * Only an ImageButton is updated; any other view type is ignored.
     */
    private void setFollowIcon(View v, boolean isFollowing) {
        if (v instanceof ImageButton) {
            ((ImageButton)v).setImageDrawable(MarketFlags.getInstance(mContext).getPlainIcon(isFollowing));
        }
    }

    /**
     * On failure nothing is re-read, so the icon keeps the value toggleFavorite returned.
     */
    private void onFollowLoaded(View v, JSONObject json, boolean success) {
        if (success) {
            loadFollowState(v, json);
        }
    }

    /**
     * This does not notify observers, so rows already bound keep the old stat until they are
     * rebound; the fragment follows this call with reloadData.
     */
    public void setStatType(int type) {
        statType = type;
    }

    @Override
    public BaseRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_leaderboard_user, parent, false);
        return new UserViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BaseRecyclerAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        UserViewHolder h = (UserViewHolder) holder;
        JSONObject obj = getItem(position);
        // A null item hides the row but keeps its holder for later reuse.
        if (obj == null) {
            h.mRootView.setVisibility(View.GONE);
        } else {
            // Setting VISIBLE again is needed because a recycled holder may have been hidden by an
            // earlier null item.
            h.mRootView.setVisibility(View.VISIBLE);

            String profileUrl = MarketJsonParser.getString(obj, "avatarUrl");
            String name = MarketJsonParser.getString(obj, "displayName");
            String userId = MarketJsonParser.getString(obj, "userId");
            h.nameView.setText(name);
            h.iconView.setImageDrawable(LeaderboardFragment.getCategoryIcon(mContext, statType));
            h.valueView.setText(LeaderboardFragment.getCategoryValue(obj, statType));
            MarketUtils.setProfileClickListener(h.mRootView, userId);
            h.avatarView.setAvatarUrl(profileUrl);
            // A resource id of 0 means no role, so the badge is hidden.
            int iconRes = MarketJsonParser.getUserRoleIconRes(obj);
            h.avatarView.setShowBadge(iconRes != 0);
            h.avatarView.setBadgeImageResource(iconRes);
            loadFollowState(h.followButton, obj);
            // The listener is replaced on each bind and captures this row's userId and obj, so a
            // recycled view never toggles the user it showed before.
            h.followButton.setOnClickListener(v -> toggleFollow(userId, obj, v));
        }

    }

    /**
     * Looks up the row's child views once so that binding does not search the layout again.
     */
    private static class UserViewHolder extends BaseRecyclerAdapter.ViewHolder {

        AvatarView avatarView;
        TextView nameView;
        ImageView iconView;
        TextView valueView;
        ImageButton followButton;

        UserViewHolder(View v) {
            super(v);
            avatarView = v.findViewById(R.id.avatarView);
            nameView = v.findViewById(R.id.nameView);
            iconView = v.findViewById(R.id.iconView);
            valueView = v.findViewById(R.id.valueView);
            followButton = v.findViewById(R.id.followButton);
        }
    }

}
