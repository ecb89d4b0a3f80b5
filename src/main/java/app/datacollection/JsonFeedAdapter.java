/*
 * Shows JSON items as cards, mixes in native ad rows through NativeAdHelper, and draws an action
 * row under the selected item. PagedAdapter supplies the paging. After each page, addUniqueItems
 * rebuilds the item list with ad entries through the helper. View types below 10 inflate feed
 * cards and all other types go to the helper. The host sets an action type and a selected
 * position. Tapping the action button marks its label as used, so that label shows blank from then
 * on, and reports the tap to the item listener.
 */
package app.datacollection;

import com.zenvira.whitenoise.market.R;
import ads.mediation.NativeAdHelper;

import app.marketdata.MarketJsonParser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.MagicTextView;
import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.whitenoise.market.WebClient.AvatarView;
import com.zenvira.whitenoise.market.WebClient.WebImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class JsonFeedAdapter extends PagedAdapter<JSONObject> {
    // Action labels that were clicked once; they are not shown again.
    private static final Map<CharSequence, Boolean> clickedLabels = new HashMap<>();
    /**
     * Card size applied to each feed card in onBindViewHolder; it is null until setItemHeight
     * runs.
     */
    protected LinearLayout.LayoutParams itemLayoutParams;
    private OnItemClickListener itemClickListener;
    private OnActionClickListener actionClickListener;
    protected RecyclerView recyclerView;
    /**
     * 0 hides the action row. 1, 2 and 3 choose the add, chevron and download labels in
     * bindActionRow, and 3 also marks taps as download actions.
     */
    private int actionType = 0;
    /**
     * Data position whose action row is shown; -1 means none.
     */
    private int selectedPosition = -1;
    private boolean adsEnabled = true;
    private final Drawable defaultImage = new ColorDrawable(Color.TRANSPARENT);
    /**
     * Decides where ad rows go and creates and binds their holders; setNativeAdEnabled configures
     * it.
     */
    private final NativeAdHelper adManager;

    public interface OnActionClickListener {
        void onActionClick(FeedViewHolder holder, int actionId);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, boolean isDownloadAction, int position);
    }

    /**
     * Field initializers run after super(view), so mRootView is already set when they look up
     * views; the constructor body then finds the rest. Views missing from the layout stay null.
     */
    public class FeedViewHolder extends BaseRecyclerAdapter.ViewHolder {
        public Button actionButton;
        public ViewGroup actionContainer;
        public ImageView actionIcon;
        public TextView actionLabel;
        public AvatarView avatarView;
        public TextView countView;
        public TextView dateView;
        public ViewGroup headerContainer = this.mRootView.findViewById(R.id.feed_item_header);
        public ViewGroup cardContainer = this.mRootView.findViewById(R.id.feed_item_card);
        public ViewGroup infoContainer = this.mRootView.findViewById(R.id.feed_item_info);
        public ViewGroup clickArea = this.mRootView.findViewById(R.id.item_clickarea);
        public MagicTextView titleView = this.mRootView.findViewById(R.id.feed_title);
        public TextView subtitleView = this.mRootView.findViewById(R.id.feed_item_subtitle);
        public WebImageView imageView = this.mRootView.findViewById(R.id.feed_item_image);
        public ViewGroup childrenContainer = this.mRootView.findViewById(R.id.feed_item_children);
        public ViewGroup footerContainer = this.mRootView.findViewById(R.id.feed_item_footer);
        public ImageView footerIcon = this.mRootView.findViewById(R.id.feed_footer_icon);
        public TextView footerLabel = this.mRootView.findViewById(R.id.feed_footer_label);
        public ViewGroup badgeContainer = this.mRootView.findViewById(R.id.feed_badge);
        public ImageView badgeIcon = this.mRootView.findViewById(R.id.feed_badge_icon);
        public TextView badgeText = this.mRootView.findViewById(R.id.feed_badge_text);
        public ViewGroup statusContainer = this.mRootView.findViewById(R.id.feed_status);
        public ImageView statusIcon = this.mRootView.findViewById(R.id.feed_status_icon);
        public TextView statusText = this.mRootView.findViewById(R.id.feed_status_label);
        public TextView messageView = this.mRootView.findViewById(R.id.feed_item_label);
        public ProgressBar progressBar = this.mRootView.findViewById(R.id.feed_item_progress);
        public String labelText = "";

        protected FeedViewHolder(View view) {
            super(view);
            this.avatarView = this.mRootView.findViewById(R.id.account_avatar);
            this.dateView = this.mRootView.findViewById(R.id.feed_item_date);
            this.countView = this.mRootView.findViewById(R.id.feed_item_count);
            this.actionButton = this.mRootView.findViewById(R.id.feed_action_btn);
            this.actionIcon = this.mRootView.findViewById(R.id.feed_action_icon);
            this.actionContainer = this.mRootView.findViewById(R.id.feed_action_container);
            this.actionLabel = this.mRootView.findViewById(R.id.feed_action_label);
            // Tapping the click area swaps the label for a spinner and asks for the next page;
            // showLabel swaps them back.
            this.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedViewHolder.this.showProgress();
                    JsonFeedAdapter.this.requestNextPage();
                }
            });
        }

        public void showLabel() {
            // Label and spinner swap places without leaving a gap.
            this.messageView.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.GONE);
        }

        public void showProgress() {
            this.messageView.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the button's current label as used and blanks it. Because the map is static, later
     * binds in any adapter instance show no text for that label. The listener is told the tap was
     * a download when the action type is 3.
     */
    private void onRowClicked(FeedViewHolder holder, int position, View v) {
        if (holder.actionLabel != null) {
            CharSequence text = holder.actionLabel.getText();
            if (text != null && text.length() > 0) {
                clickedLabels.put(text, true);
                holder.actionLabel.setText("");
            }
        }
        OnItemClickListener onItemClickListener = this.itemClickListener;
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(v, getActionType() == 3, position);
        }
    }

    private void onChildClicked(FeedViewHolder holder, View v) {
        OnActionClickListener onActionClickListener = this.actionClickListener;
        if (onActionClickListener != null) {
            onActionClickListener.onActionClick(holder, v.getId());
        }
    }

    /**
     * Only direct children of the children container get a listener, which reports the child's
     * view id to the action listener; nested views get none.
     */
    protected void bindChildClicks(final FeedViewHolder holder) {
        if (holder != null && holder.childrenContainer != null) {
            for (int i = 0; i < holder.childrenContainer.getChildCount(); i++) {
                View child = holder.childrenContainer.getChildAt(i);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        JsonFeedAdapter.this.onChildClicked(holder, view);
                    }
                });
            }
        }
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public Drawable getDefaultImage() {
        return this.defaultImage;
    }

    public int getActionType() {
        return this.actionType;
    }

    /**
     * True only for a non-empty label present in clickedLabels with a non-null value; a null or
     * empty label never counts.
     */
    protected boolean wasLabelClicked(String label) {
        if (label != null) {
            return (label.length() == 0 || !clickedLabels.containsKey(label) || clickedLabels.get(label) == null) ? false : true;
        }
        return false;
    }

    public boolean isAdsEnabled() {
        return this.adsEnabled;
    }

    public JsonFeedAdapter(Context context, PageLoader loader) {
        super(context, loader);
        this.adManager = new NativeAdHelper(context);
    }

    /**
     * Takes 9/16 of the short screen side, at least 180 px, and raises it to a third of the long
     * side if that is larger. For 1080x1920: 1080/16 is 67, times 9 gives 603; 1920/3 is 640, so
     * the result is 640. Integer division truncates each step. No context or an unknown size gives
     * 0, which setItemHeight turns into 180 dp.
     */
    protected int computeAdHeight() {
        if (this.mContext == null) {
            return 0;
        }
        Point screenSize = Utils.getScreenSize(this.mContext);
        int width = screenSize.x;
        int height = screenSize.y;
        if (width > 0 && height > 0) {
            int minDim = Math.min(width, height);
            int maxDim = Math.max(width, height);
            int adHeight = (minDim / 16) * 9;
            if (adHeight < 180) {
                adHeight = 180;
            }
            int minHeight = maxDim / 3;
            if (minHeight >= adHeight) {
                return minHeight;
            }
            return adHeight;
        }
        return 0;
    }

    /**
     * Only the selected row is rebound, since only that row shows an action row.
     */
    public void setActionType(int action) {
        this.actionType = action;
        notifyItemChanged(this.selectedPosition);
    }

    /**
     * Both the old and the new row are rebound, so the old action row hides and the new one
     * appears; negative positions are skipped.
     */
    public void setSelectedPosition(int position) {
        int lastSelectedPosition = this.selectedPosition;
        this.selectedPosition = position;
        if (lastSelectedPosition >= 0) {
            notifyItemChanged(lastSelectedPosition);
        }
        if (this.selectedPosition >= 0) {
            notifyItemChanged(this.selectedPosition);
        }
    }

    /**
     * Enabling only configures the helper, with a unit id from resources, pool size 3 and interval
     * 20; ad entries join the list at the next page. Disabling clears the helper, strips ad
     * entries from the items and hands the rest to replaceItems. That restarts the loaded count at
     * one page, or at zero if nothing remains.
     */
    public void setNativeAdEnabled(boolean active) {
        if (active) {
            this.adManager.setAdUnitId(this.mContext.getString(R.string.app_native));
            this.adManager.setPoolSize(3);
            this.adManager.setInterval(20);
            return;
        }
        this.adManager.clearAds();
        this.adManager.setInterval(-1);
        this.adManager.setPoolSize(-1);
        List<JSONObject> allItems = this.adManager.removeAds(this.items);
        replaceItems(allItems);
    }

    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    protected void setItemHeight(int height) {
        if (height <= 0) {
            height = (int) Utils.getPixelsForDensity(this.mContext, 180.0f);
        }
        // Full width. A height of zero or less falls back to 180 dp.
        this.itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        // Every row is rebound so the cards pick up the new size.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnActionClickListener(OnActionClickListener listener) {
        this.actionClickListener = listener;
    }

    /**
     * Ids come from content, not position. Ad items hash their uid, or the index as text when uid
     * is missing; other items hash their sound path. A null item falls back to the base id.
     */
    @Override
    public long getItemId(int i) {
        JSONObject obj = getItem(i);
        if (obj == null) {
            return super.getItemId(i);
        }
        String key;
        if (NativeAdHelper.isAdItem(obj)) {
            String uid = MarketJsonParser.getString(obj, "uid");
            if (uid != null) {
                key = uid;
            } else {
                key = "" + i;
            }
            return key.hashCode();
        }
        return MarketJsonParser.getSoundPath(obj).hashCode();
    }

    @Override
    public int getItemViewType(int i) {
        int type = this.adManager.getItemViewType(i, getItems());
        // -10: no ad at this position, so it is a regular item
        return type == -10 ? 1 : type;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        int adHeight = computeAdHeight();
        setItemHeight(adHeight);
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
        setItemHeight(0);
    }

    @Override
    protected void addUniqueItems(List<JSONObject> data) {
        super.addUniqueItems(data);
        this.items = (ArrayList) this.adManager.insertAds(this.items);
    }

    /**
     * The action row is hidden unless the bound position is the selected one, its item has a
     * non-empty preview URL and an action type is set. The click listener is dropped when hiding,
     * so a reused holder cannot fire for an old item. Unknown action types show an empty label and
     * icon 0.
     */
    protected void bindActionRow(final FeedViewHolder holder, int itemPosition) {
        String label;
        int iconId;
        if (holder == null) {
            return;
        }
        final int dataPosition = toDataPosition(itemPosition);
        JSONObject object = getItem(dataPosition);
        if (object == null) {
            // INVISIBLE keeps the row's space so cards keep their height; the button itself is
            // GONE.
            holder.actionContainer.setVisibility(View.INVISIBLE);
            holder.actionButton.setVisibility(View.GONE);
            holder.actionButton.setOnClickListener(null);
            return;
        }
        String url = MarketJsonParser.getPreviewUrl(object);
        boolean canShowActionRow = (url == null || url.length() <= 0) ? false : true;
        int action = getActionType();
        if (dataPosition != getSelectedPosition() || !canShowActionRow || action == 0) {
            holder.actionContainer.setVisibility(View.INVISIBLE);
            holder.actionButton.setVisibility(View.GONE);
            holder.actionButton.setOnClickListener(null);
            return;
        }
        if (action != 1) {
            if (action != 2) {
                if (action != 3) {
                    label = "";
                    iconId = 0;
                } else {
                    label = this.mContext.getString(R.string.button_download);
                    iconId = R.drawable.ic_download;
                }
            } else {
                label = this.mContext.getString(R.string.button_chevron);
                iconId = R.drawable.ic_left;
            }
        } else {
            label = this.mContext.getString(R.string.button_add);
            iconId = R.drawable.ic_plus;
        }
        // A label that was tapped before shows blank here too.
        boolean clicked = wasLabelClicked(label);
        holder.actionLabel.setText(clicked ? "" : label);
        holder.actionIcon.setImageResource(iconId);
        holder.actionContainer.setVisibility(View.VISIBLE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                JsonFeedAdapter.this.onRowClicked(holder, dataPosition, view);
            }
        });
    }

    @Override
    public void onBindViewHolder(BaseRecyclerAdapter.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        if (viewHolder instanceof NativeAdHelper.AdViewHolder) {
            NativeAdHelper.AdViewHolder adHolder = (NativeAdHelper.AdViewHolder) viewHolder;
            this.adManager.bindAd(adHolder, position);
        } else if (viewHolder instanceof FeedViewHolder) {
            FeedViewHolder holder = (FeedViewHolder) viewHolder;
            bindChildClicks(holder);
            LinearLayout.LayoutParams layoutParams = this.itemLayoutParams;
            if (layoutParams != null) {
                holder.cardContainer.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public BaseRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType < 10) {
            View view = LayoutInflater.from(this.mContext).inflate(R.layout.feed_item_card, parent, false);
            FeedViewHolder holder = new FeedViewHolder(view);
            holder.imageView.setDefaultImageDrawable(getDefaultImage());
            return holder;
        }
        return this.adManager.createViewHolder(parent, viewType);
    }
}
