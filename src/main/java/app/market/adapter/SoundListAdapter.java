/*
 * Binds sound items into the JSON feed adapter's rows, turning positions past the loaded data into
 * a load-more row. Real rows get a title, a comment badge, and a hearts count and favorite icon
 * from the shared MarketFlags state, whose count is used over the item's own stat when it has one.
 * When a row's uid has no flag yet, binding asks MarketFlags to fetch it from the server.
 */
package app.market.adapter;

import com.zenvira.whitenoise.market.R;
import app.market.MarketUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.whitenoise.market.WebClient.MarketFlags;

import app.datacollection.JsonFeedAdapter;
import app.datacollection.PageLoader;

import app.marketdata.MarketJsonParser;

import org.json.JSONObject;

public class SoundListAdapter extends JsonFeedAdapter {

    public SoundListAdapter(Context context, PageLoader loader) {
        super(context, loader);
    }

    @Override
    public void onBindViewHolder(BaseRecyclerAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        if (holder instanceof FeedViewHolder) {
            FeedViewHolder vh = (FeedViewHolder) holder;
            // The action row is bound with the raw adapter position, before it is mapped to a data
            // position below.
            bindActionRow(vh, position);

            position = toDataPosition(position);
            JSONObject item = getItem(position);

            if (item == null || position >= getDataCount()) {
                // Clearing labelText keeps the load-more row from matching any uid when the
                // fragment looks for visible rows to refresh.
                vh.labelText = "";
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
            vh.childrenContainer.setVisibility(isAdsEnabled() ? View.VISIBLE : View.GONE);
            vh.clickArea.setVisibility(View.GONE);
            // The resolved uid stored here keys the flag lookups below and the fragment's search
            // for rows to refresh.
            vh.labelText = MarketJsonParser.getResolvedUid(item);
            String imageUrl = MarketJsonParser.getImageUrl(item);

            String titleText = MarketJsonParser.getLabelOrSoundLabel(item);
            // The title size is reset and set back to 20dp with a 12 minimum on each bind, so a
            // recycled view starts from the same size for every title.
            vh.titleView.resetTextSize();
            vh.titleView.setMinTextSize(12.0f);
            vh.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            vh.titleView.setText(titleText);
            vh.subtitleView.setText("");
            vh.subtitleView.setVisibility(View.INVISIBLE);

            MarketFlags marketFlags = MarketFlags.getInstance(mContext);
            long heartsCount;
            // A count held by MarketFlags takes precedence over the hearts stat stored in the
            // item.
            if (marketFlags.hasCount(vh.labelText)) {
                heartsCount = marketFlags.getCount(vh.labelText);
            } else {
                heartsCount = MarketJsonParser.getHeartsStat(item);
            }
            vh.footerLabel.setText(MarketUtils.formatCountDecimal(heartsCount, 1));

            boolean isHearted = marketFlags.isFavorite(1, item);
            Drawable icon = marketFlags.getPlainIcon(isHearted);
            vh.footerIcon.setImageDrawable(icon);
            // Server flags are requested only when hasFlag is false for this uid.
            if (marketFlags.hasFlag(vh.labelText) == false) {
                marketFlags.fetchServerFlags(vh.labelText);
            }

            long commentCount = MarketJsonParser.getCommentsCount(item);
            vh.badgeText.setText(MarketUtils.formatCountDecimal(commentCount, 1));
            vh.infoContainer.setVisibility(View.INVISIBLE);

            vh.imageView.setImageWebUrl(imageUrl);
        }
    }
}
