/*
 * Binds one row of the comment feed: the base adapter binds first, then the row is either the
 * load-more row, which shows progress while a page is loading and a label otherwise, or a comment
 * card filled from the item's json through MarketJsonParser. Both branches set the visibility of
 * the card, children and click area, because view holders are reused across both kinds of row.
 */
package app.chatter;

import com.zenvira.whitenoise.market.R;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.whitenoise.market.WebClient.MarketFlags;

import app.datacollection.JsonFeedAdapter;
import app.datacollection.PageLoader;
import app.market.MarketUtils;
import app.marketdata.MarketJsonParser;

import org.json.JSONObject;

/**
 * Fills JsonFeedAdapter's feed card with a comment: the commenter's avatar, the message as the
 * title, "name on sound" below it and the time in the header, and the comment's hearts in the
 * footer.
 */
public class ChatterAdapter extends JsonFeedAdapter {

	public ChatterAdapter(Context context, PageLoader loader) {
		super(context, loader);
	}

	@Override
	public void onBindViewHolder(BaseRecyclerAdapter.ViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		// Holders of other types keep only the base binding.
		if (!(holder instanceof FeedViewHolder)) return;

		FeedViewHolder vh = (FeedViewHolder) holder;
		// The action row gets the adapter position; only afterwards is it turned into a data
		// position.
		bindActionRow(vh, position);

		position = toDataPosition(position);
		JSONObject item = getItem(position);
		// A null item or a position at or past the data count marks the trailing load-more row.
		if (item == null || position >= getDataCount()) {
			// the load-more row
			vh.cardContainer.setVisibility(View.GONE);
			vh.childrenContainer.setVisibility(View.GONE);
			vh.clickArea.setVisibility(View.VISIBLE);
			vh.messageView.setText(R.string.label_load_more_list);
			if (isLoading()) {
				vh.showProgress();
			} else {
				vh.showLabel();
			}
			return;
		}

		vh.cardContainer.setVisibility(View.VISIBLE);
		vh.childrenContainer.setVisibility(View.GONE);
		vh.clickArea.setVisibility(View.GONE);

		vh.avatarView.setVisibility(View.VISIBLE);
		vh.avatarView.setAvatarUrl(MarketJsonParser.getAvatarUrl(item));
		int badge = MarketJsonParser.getUserRoleIconRes(item);
		// A role icon of 0 hides the badge.
		vh.avatarView.setShowBadge(badge != 0);
		vh.avatarView.setBadgeImageResource(badge);
		MarketUtils.setProfileClickListener(vh.avatarView, MarketJsonParser.getUserUidRaw(item));
		vh.infoContainer.setVisibility(View.VISIBLE);
		vh.dateView.setText(MarketJsonParser.getRelTime(item));
		vh.countView.setVisibility(View.GONE);

		// The title's size is reset and set again on every bind, so a size left by a recycled row
		// does not carry over.
		vh.titleView.resetTextSize();
		vh.titleView.setMinTextSize(12.0f);
		vh.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		vh.titleView.setText(MarketJsonParser.getMessage(item));
		vh.subtitleView.setText(MarketJsonParser.getDisplayName(item) + " on " + MarketJsonParser.getSoundLabel(item));
		vh.subtitleView.setVisibility(View.VISIBLE);

		MarketFlags flags = MarketFlags.getInstance(mContext);
		vh.footerLabel.setText(MarketUtils.formatCountDecimal(MarketJsonParser.getHearts(item), 1));
		vh.footerIcon.setImageDrawable(flags.getPlainIcon(MarketJsonParser.isUserHeart(item)));
		vh.badgeContainer.setVisibility(View.GONE);

		vh.imageView.setImageWebUrl(MarketJsonParser.resolveImageUrl(MarketJsonParser.getSoundImageUrl(item), 0));
	}
}
