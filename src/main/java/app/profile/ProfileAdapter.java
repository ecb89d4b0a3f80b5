/*
 * Feeds a list of sound items into a recycler list, with a fixed profile header at adapter
 * position 0 and every data row shifted down by one. The header reads its stats and links from the
 * profile set by setProfile. It builds a row of badge tiles sized to the row's width, and it holds
 * a segment control whose choice sets the sort key. Sorting works on a copy, profiles, that is
 * rebuilt from the base class item list whenever the sort key changes or a new page is merged, and
 * getItem reads only that copy. Rows with no backing item act as the load or retry row.
 */
package app.profile;

import com.zenvira.whitenoise.market.R;
import app.market.MarketUtils;

import app.marketdata.MarketJsonParser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zenvira.library.Log;
import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.CommonUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.MagicTextView;
import com.zenvira.library.views.SegmentControl;
import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.whitenoise.market.WebClient.AvatarView;
import com.zenvira.whitenoise.market.WebClient.WebImageView;
import com.zenvira.whitenoise.market.WebClient.BadgeData;
import com.zenvira.whitenoise.market.WebClient.MarketFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.datacollection.JsonFeedAdapter;

import app.datacollection.PageLoader;

import org.json.JSONObject;

public class ProfileAdapter extends JsonFeedAdapter {

    /**
     * Sorted copy of the base class items, rebuilt by sortProfiles; while it is null, getItem
     * returns null for every position.
     */
    private List<JSONObject> profiles;
    /**
     * Profile object shown in the header and used for badge lookups; replaced by setProfile, which
     * rebinds every row.
     */
    private JSONObject profile;
    /**
     * Holds one of the sort constants below; it starts at 0 (NOTYPE), so the first sort keeps feed
     * order.
     */
    private int sortType;
    /**
     * Optional outside listener, called after the adapter has already re-sorted.
     */
    private SegmentControl.SegmentChangeListener segmentListener;

    /**
     * Fallback drawable given to every badge tile; fetched once in the constructor.
     */
    private final Drawable defaultAvatar;

    public ProfileAdapter(Context context, PageLoader loader) {
        super(context, loader);

        // Save a reference to the default avatar and fallback images
        final BadgeData data = BadgeData.getInstance();
        defaultAvatar = data.getFallbackDrawable(context);
    }

    private int getPaddingPx() {
        // Padding of 4 dp converted to pixels for the current screen density.
        return (int) Utils.getPixelsForDensity(mContext, 4);
    }

    private int getThumbSizePx() {
        // Edge of one badge tile, 50 dp in pixels; getColumnCount also uses it as the column
        // width.
        return (int) Utils.getPixelsForDensity(mContext, 50);
    }

    /**
     * Builds the trailing "+N" tile; tapping it opens the full badge list for the current profile.
     */
    private TextView createCountTile(ViewGroup parent, int count) {
        int sizePx = getThumbSizePx();
        // The count tile is 10 px smaller than an avatar tile, so a 150 px tile gives a 140 px
        // square count tile.
        sizePx -= 10;
        int paddingPx = getPaddingPx();

        TextView v = new TextView(parent.getContext());
        v.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        v.setGravity(Gravity.CENTER);
        v.setTextColor(Color.WHITE);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Locale.US keeps the format fixed whatever the device locale; a count of 7 yields "+7".
        v.setText(String.format(Locale.US, "+%s", String.valueOf(count)));
        v.setBackground(ContextCompat.getDrawable(parent.getContext(), R.drawable.light_circle_background));
        v.setClickable(true);
        v.setOnClickListener(this::openBadges);

        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sizePx, sizePx);
        lp.gravity = Gravity.CENTER;
        v.setLayoutParams(lp);

        return v;
    }

    /**
     * Builds one square badge tile that loads the badge's "ImageUrl" and shows that badge's info
     * when tapped.
     */
    private WebImageView createAvatarTile(ViewGroup parent, JSONObject badge) {
        int sizePx = getThumbSizePx();
        int paddingPx = getPaddingPx();

        WebImageView v = new WebImageView(parent.getContext());
        v.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        v.setImageFlags(1);
        v.setDefaultImageDrawable(defaultAvatar);
        v.setClickable(true);
        v.setOnClickListener(view -> onAvatarClicked(badge, view));

        final String imageUrl = MarketJsonParser.getString(badge, "ImageUrl");
        v.setImageWebUrl(imageUrl);

        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sizePx, sizePx);
        lp.gravity = Gravity.CENTER;
        v.setLayoutParams(lp);

        return v;
    }

    private void openBadges(View view) {
        // Reads the profile field at click time, so it uses whatever profile was last set and not
        // the one present when the tile was built.
        MarketUtils.showBadges(mContext, this.profile);
    }

    private void onAvatarClicked(JSONObject badge, View view) {
        BadgeData.getInstance().showBadgeInfo(mContext, badge);
    }

    /**
     * Rebuilds only when the row's bounds really change, so a relayout that keeps the same bounds,
     * such as one set off by the rebuild itself, does not rebuild the row again.
     */
    private void onLayoutChanged(ProfileHeaderHolder headerHolder, View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (top != oldTop || bottom != oldBottom || left != oldLeft || right != oldRight) {
            // Update the row with the new size if it changes
            updateThumbnailRow(headerHolder);
        }
    }

    /**
     * Maps the tapped button's view id to a sort key; any other id falls back to NOTYPE, which
     * restores feed order. trackType plays no part in sorting and is only passed on to the outer
     * listener.
     */
    private void onSegmentSelected(View button, int trackType) {
        int viewId = button.getId();

        int sortType = NOTYPE;
        if (viewId == R.id.button_downloads) {
            sortType = DOWNLOADS;
        } else if (viewId == R.id.button_hearts) {
            sortType = HEARTS;
        } else if (viewId == R.id.button_comments) {
            sortType = COMMENTS;
        } else if (viewId == R.id.button_minutes) {
            sortType = MINUTES;
        }

        // Sort the tracks
        setSortType(sortType);

        // Runs after setSortType, so the outer listener sees the adapter already re-sorted.
        if (segmentListener != null) {
            segmentListener.onSegmentChanged(button, trackType);
        }
    }

    /**
     * Sort keys; onCreateViewHolder also passes the current key to the segment control as its
     * selected index.
     */
    private static final int NOTYPE = 0;
    private static final int HEARTS = 1;
    private static final int COMMENTS = 2;
    private static final int DOWNLOADS = 3;
    private static final int MINUTES = 4;

    /**
     * Comparator for a descending sort on the chosen stat, since a2 is compared to a1. With hearts
     * of 5 and 12, the item with 12 comes first. NOTYPE and unknown keys return 0 for every pair,
     * and Collections.sort is stable, so feed order is kept.
     */
    private int compareProfiles(JSONObject item1, JSONObject item2) {
        int comp = 0;
        if (sortType == NOTYPE) {
            // do nothing
        } else if (sortType == HEARTS) {
            Long a1 = MarketJsonParser.getHeartsStat(item1);
            Long a2 = MarketJsonParser.getHeartsStat(item2);
            comp = a2.compareTo(a1);
        } else if (sortType == COMMENTS) {
            Long a1 = MarketJsonParser.getCommentsCount(item1);
            Long a2 = MarketJsonParser.getCommentsCount(item2);
            comp = a2.compareTo(a1);
        } else if (sortType == DOWNLOADS) {
            Long a1 = MarketJsonParser.getDownloads(item1);
            Long a2 = MarketJsonParser.getDownloads(item2);
            comp = a2.compareTo(a1);
        } else if (sortType == MINUTES) {
            Long a1 = MarketJsonParser.getMinutes(item1);
            Long a2 = MarketJsonParser.getMinutes(item2);
            comp = a2.compareTo(a1);
        } else {
            Log.e("ProfileAdapter", "Unknown sort type: " + sortType);
        }
        return comp;
    }

    /**
     * Counts how many whole tiles fit across the row; integer division drops the remainder, so 520
     * px over 150 px tiles gives 3. A row that has not been laid out yet has width 0 and gives 0.
     */
    private int getColumnCount(ViewGroup parent) {
        if (parent == null) {
            return 0;
        }

        final int iconSize = getThumbSizePx();
        // Guards the division below against a zero tile size.
        if (iconSize == 0) return 0;

        final int availableWidth = parent.getWidth();
        return availableWidth / iconSize;
    }

    /**
     * Rebuilds the badge row from scratch on every header bind and on every size change of the
     * row.
     */
    private void updateThumbnailRow(ProfileHeaderHolder headerHolder) {
        if (headerHolder == null) {
            return;
        }

        final BadgeData instance = BadgeData.getInstance();
        final List<JSONObject> userBadges = instance.getUserBadges(profile);

        // With no badges the row is hidden and takes no space.
        if (userBadges.size() == 0) {
            headerHolder.thumbnailRow.setVisibility(View.GONE);
        } else {
            headerHolder.thumbnailRow.setVisibility(View.VISIBLE);
            // Clears earlier tiles; without this each rebind would add another inner row.
            headerHolder.thumbnailRow.removeAllViews();

            // Determine how many avatar tiles we can view across the view
            final int columnCount = getColumnCount(headerHolder.thumbnailRow);

            // Determine if we will need to reduce the number of tiles
            // to make room for a tile to hold the extra number of required tiles
            int itemCount = userBadges.size();
            // With 8 badges and 5 columns, extra is 3, so 4 avatars are shown plus a "+4" tile,
            // filling 5 slots and counting the 4 badges left out. When every badge fits, extra is
            // 0 or less and no count tile is added. Before the row has a width, no avatar tiles
            // are added, only the count tile, and the layout listener rebuilds the row once the
            // width is known.
            int extra = itemCount - columnCount;
            if (extra >= 1) {
                // Free up 1 avatar tile for the count tile
                itemCount = columnCount - 1;
                // One extra for the count tile
                extra += 1;
            }

            // Create the tiles
            LinearLayout parent = new LinearLayout(headerHolder.thumbnailRow.getContext());
            // The inner row copies the width and height of the outer row's layout params.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(headerHolder.thumbnailRow.getLayoutParams());
            parent.setOrientation(LinearLayout.HORIZONTAL);
            parent.setLayoutParams(lp);

            headerHolder.thumbnailRow.addView(parent);

            // Shows the first itemCount badges in the order getUserBadges returns them.
            for (int i = 0; i < itemCount; i++) {
                WebImageView v = createAvatarTile(parent, userBadges.get(i));
                parent.addView(v);
            }

            // Add the count tile if required
            if (extra >= 1) {
                TextView tv = createCountTile(parent, extra);
                parent.addView(tv);
            }
        }
    }

    /**
     * Sorts a new list, so the base class list keeps its feed order and can be re-sorted later
     * under another key.
     */
    private List<JSONObject> sortProfiles(List<JSONObject> profiles) {
        final List<JSONObject> sortedProfiles  = new ArrayList<>(profiles.size());
        sortedProfiles.addAll(profiles);

        // Sort based on the selected track type
        Collections.sort(sortedProfiles, this::compareProfiles);

        return sortedProfiles;
    }

    @Override
    public JSONObject getItem(int position) {
        // Takes a data position, not an adapter position; any position out of range gives null,
        // which onBindViewHolder shows as the load or retry row.
        if (profiles == null) return null;
        if (position < 0) return null;
        if (position >= profiles.size()) return null;
        return profiles.get(position);
    }

    @Override
    public int getItemCount() {
        // One extra row for the header.
        return super.getItemCount() + 1;
    }

    @Override
    public long getItemId(int position) {
        // The header always gets the same fixed id.
        if (getItemViewType(position) == TYPE_HEADER) {
            return -1362237225;
        }
        // Rows with no item, such as the load row, fall back to the base class id.
        final JSONObject item = getItem(toDataPosition(position));
        if (item == null) {
            return super.getItemId(position);
        }

        // Generate a unique item id based on the content url
        final String sitem = MarketJsonParser.getSoundPath(item);
        // Data rows use the hash of the sound path as their id, so two items with the same path
        // share an id.
        return sitem.hashCode();
    }

    @Override
    protected int computeAdHeight() {

        // Ad rows are 180 dp tall in pixels.
        return (int)Utils.getPixelsForDensity(mContext, 180);
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header; every other position asks the base class for the type,
        // using its data position.
        if (position == 0) {
            return TYPE_HEADER;
        }

        return super.getItemViewType(toDataPosition(position));
    }

    /**
     * The listener is called from onSegmentSelected after the list has been re-sorted.
     */
    public void setSegmentChangeListener(SegmentControl.SegmentChangeListener listener) {
        this.segmentListener = listener;
    }

    @Override
    public int toDataPosition(int itemPosition) {
        // The base class mapping runs first, then one is taken off for the header. If the base
        // class maps position 3 to 3, the result is 2. Position 0 gives -1, which getItem rejects.
        int position = super.toDataPosition(itemPosition);
        if (itemPosition == 0) return -1;
        return position - 1;
    }

    /**
     * Re-sorts and refreshes only when the key changes, so tapping the selected segment again does
     * not redraw the list. The loading item is updated on every call and is shown only in feed
     * order (NOTYPE).
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setSortType(int sortType) {
        if (this.sortType != sortType) {
            this.sortType = sortType;
            // Always sorts the base class's current items, so pages that have already loaded are
            // kept.
            this.profiles = sortProfiles(getItems());
            notifyDataSetChanged();
        }

        // Show progress spinner if we are not sorting the feed.
        setShowLoadingItem(this.sortType == NOTYPE);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setProfile(JSONObject profile) {
        // A full refresh is needed because the header and every badge tile read this field when
        // they are bound.
        this.profile = profile;
        notifyDataSetChanged();
    }

    @Override
    protected void addUniqueItems(List<JSONObject> items) {
        // After the base class merges a new page, the sorted copy is rebuilt so the new items take
        // their place under the current key. Without this, getItem would not see them.
        super.addUniqueItems(items);
        this.profiles = sortProfiles(getItems());
    }

    @Override
    public void onBindViewHolder(BaseRecyclerAdapter.ViewHolder holder, int position) {
        // The base class binds first, then the header or track row fields are filled in here.
        super.onBindViewHolder(holder, position);

        if (holder instanceof ProfileHeaderHolder) {
            final ProfileHeaderHolder headerHolder = (ProfileHeaderHolder) holder;
            // The header root is disabled, so the header row does not respond as a clickable item.
            headerHolder.mRootView.setEnabled(false);
            headerHolder.mRootView.setClickable(false);
            headerHolder.mRootView.setFocusable(false);

            // Fixed header
            final String imageUrl = MarketJsonParser.getString(profile, "avatarUrl");
            final String desc = MarketJsonParser.getString(profile, "userDescription");
            final String website = MarketJsonParser.getString(profile, "userWebsite");
            final long zen = MarketJsonParser.getUserStatLong(profile, "zen");
            final long comments = MarketJsonParser.getUserStatLong(profile, "comments");
            final long hearts = MarketJsonParser.getUserStatLong(profile, "hearts");
            final long downloads = MarketJsonParser.getUserStatLong(profile, "downloads");
            final long myUploads = MarketJsonParser.getUserStatLong(profile, "myUploads");
            final long minutesTotal = MarketJsonParser.getUserStatLong(profile, "minutes");

            // Update the badges
            updateThumbnailRow(headerHolder);

            int count = getDataCount();
            // The segment control is shown only with more than one data item, since sorting fewer
            // than two has no effect.
            headerHolder.segmentControl.setVisibility(count > 1 ? View.VISIBLE : View.GONE);

            // An empty description hides the view and clears it, so no older text is left behind.
            if (desc.length() == 0) {
                headerHolder.descriptionView.setVisibility(View.GONE);
                headerHolder.descriptionView.setText("");
            } else {
                headerHolder.descriptionView.setVisibility(View.VISIBLE);
                headerHolder.descriptionView.setText(desc);
            }

            if (website.length() == 0) {
                headerHolder.websiteView.setVisibility(View.GONE);
                headerHolder.websiteView.setText("");
            } else {
                // Shows the site without its scheme. The click handler restores an http prefix,
                // tries the app's own intent handling first, and opens the URL with Utils.openURL
                // only when handleIntentUri returns false.
                String webUrl = MarketUtils.stripUrlScheme(website);
                final SpannableStringBuilder webText = new SpannableStringBuilder(webUrl);
                final int color = ColorUtils.LIGHT_BLUE;
                final ClickableSpan span = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        final String weburl = MarketUtils.ensureHttpPrefix(webUrl);
                        if (!MarketUtils.handleIntentUri(mContext, weburl, null)) {
                            Utils.openURL(mContext, weburl);
                        }
                    }
                };
                // Makes the whole displayed text, from offset 0, a light blue clickable span.
                CommonUtils.setClickable(webText, webUrl, 0, color, span);

                headerHolder.websiteView.setVisibility(View.VISIBLE);
                headerHolder.websiteView.setText(webText);
                // LinkMovementMethod lets the TextView pass taps to the ClickableSpan.
                headerHolder.websiteView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            headerHolder.zenCountView.setText(MarketUtils.formatNumber(zen));
            headerHolder.uploadsCountView.setText(MarketUtils.formatNumber(myUploads));
            // The label is singular only for exactly one upload; 0 and 2 both read "Sounds".
            headerHolder.uploadsLabel.setText(myUploads == 1 ? "Sound" : "Sounds");
            headerHolder.commentsCountView.setText(MarketUtils.formatCountDecimal(comments, 1));
            headerHolder.heartsCountView.setText(MarketUtils.formatCountDecimal(hearts, 1));
            headerHolder.downloadsCountView.setText(MarketUtils.formatCountDecimal(downloads, 1));
            headerHolder.minutesCountView.setText(MarketUtils.formatCountDecimal(minutesTotal, 1));

            headerHolder.avatarView.setAvatarUrl(imageUrl);

            int resId = MarketJsonParser.getUserRoleIconRes(profile);
            // A role icon id of 0 means no role, so the avatar badge is hidden.
            headerHolder.avatarView.setShowBadge(resId != 0);
            headerHolder.avatarView.setBadgeImageResource(resId);

        } else if (holder instanceof TrackViewHolder) {
            final TrackViewHolder trackHolder = (TrackViewHolder) holder;

            // The action row is bound for every track row, the load row included.
            bindActionRow(trackHolder, position);

            final JSONObject item = getItem(toDataPosition(position));
            // With no item behind this position, the row becomes the load prompt: it shows the
            // progress bar while a page is loading and the prompt text otherwise. Tapping it goes
            // to onRetryClicked.
            if (item == null) {
                trackHolder.labelText = "";

                trackHolder.contentGroup.setVisibility(View.GONE);
                trackHolder.actionGroup.setVisibility(View.GONE);
                trackHolder.refreshGroup.setVisibility(View.VISIBLE);

                trackHolder.statusText2.setText(R.string.load_prompt);
                if (isLoading()) {
                    trackHolder.showProgress();
                } else {
                    trackHolder.showLabel();
                }
            } else {
                trackHolder.contentGroup.setVisibility(View.VISIBLE);
                // The action group is shown only when ads are enabled.
                trackHolder.actionGroup.setVisibility(isAdsEnabled() ? View.VISIBLE : View.GONE);
                trackHolder.refreshGroup.setVisibility(View.GONE);

                final String uid = MarketJsonParser.getResolvedUid(item);
                final String imageUrl = MarketJsonParser.getImageUrl(item);
                final String title = MarketJsonParser.getLabelOrSoundLabel(item);
                // labelText holds the item's uid, and it is empty for the load row.
                trackHolder.labelText = uid;
                // Holders are reused for other titles, so the size settings are applied again on
                // each bind.
                trackHolder.titleView2.resetTextSize();
                trackHolder.titleView2.setMinTextSize(12);
                trackHolder.titleView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                trackHolder.titleView2.setText(title);

                final MarketFlags flags = MarketFlags.getInstance(mContext);
                long playCount = 0;
                // Uses the count stored under this uid by MarketFlags when there is one; otherwise
                // the item's hearts stat is shown.
                if (flags.hasCount(uid)) {
                    playCount = flags.getCount(uid);
                } else {
                    playCount = MarketJsonParser.getHeartsStat(item);
                }
                trackHolder.playCountView.setText(MarketUtils.formatCountDecimal(playCount, 1));

                final boolean isFav = flags.isFavorite(1, item);
                trackHolder.playIcon.setImageDrawable(flags.getPlainIcon(isFav));

                // When hasFlag is true for this uid, its server flags are fetched.
                if (flags.hasFlag(uid)) {
                    flags.fetchServerFlags(uid);
                }

                // The likes view shows the comment count, and the top and bottom rows show
                // downloads and minutes, matching the four sort keys.
                final long likesCount = MarketJsonParser.getCommentsCount(item);
                trackHolder.likeCountView.setText(MarketUtils.formatCountDecimal(likesCount, 1));

                final long topCount = MarketJsonParser.getDownloads(item);
                final long bottomCount = MarketJsonParser.getMinutes(item);
                trackHolder.topCount.setText(MarketUtils.formatCountDecimal(topCount, 1));
                trackHolder.bottomCount.setText(MarketUtils.formatCountDecimal(bottomCount, 1));

                trackHolder.avatarView2.setDefaultImageDrawable(getDefaultImage());
                trackHolder.avatarView2.setImageWebUrl(imageUrl);
            }
        }
    }

    @Override
    public BaseRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_profile_header, parent, false);
            final ProfileHeaderHolder holder = new ProfileHeaderHolder(view);

            // When the row size changes make sure
            // we update the contents of the row
            holder.thumbnailRow.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChanged(holder, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

            final int selectionColor = ContextCompat.getColor(mContext, android.R.color.holo_blue_dark);
            holder.segmentControl.setNormalColor(Color.WHITE);
            holder.segmentControl.setSelectionColor(selectionColor);
            // The control starts on the segment index equal to the current sort key.
            holder.segmentControl.setSelectedIndex(sortType);
            holder.segmentControl.setOnSegmentChangedListener((b, i) -> onSegmentSelected(b, i));

            return holder;
        }
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_item_tablet, parent, false);
            return new TrackViewHolder(view);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * Holds the header views, looked up once when the header is created.
     */
    private static class ProfileHeaderHolder extends BaseRecyclerAdapter.ViewHolder {

        AvatarView avatarView;
        TextView websiteView;
        TextView descriptionView;
        TextView zenCountView;
        TextView uploadsCountView;
        TextView uploadsLabel;
        TextView heartsCountView;
        TextView commentsCountView;
        TextView downloadsCountView;
        TextView minutesCountView;
        LinearLayout thumbnailRow;
        com.zenvira.library.views.SegmentControl segmentControl;

        ProfileHeaderHolder(@NonNull View itemView) {
            super(itemView);

            // Fixed header
            avatarView = itemView.findViewById(R.id.avatar_image_view);
            websiteView = itemView.findViewById(R.id.website_view);
            descriptionView = itemView.findViewById(R.id.description_view);
            zenCountView = itemView.findViewById(R.id.zen_count_view);
            uploadsCountView = itemView.findViewById(R.id.uploads_count_view);
            uploadsLabel = itemView.findViewById(R.id.uploads_label_view);
            heartsCountView = itemView.findViewById(R.id.hearts_count_view);
            commentsCountView = itemView.findViewById(R.id.comments_count_view);
            downloadsCountView = itemView.findViewById(R.id.downloads_count_view);
            minutesCountView = itemView.findViewById(R.id.minutes_count_view);
            thumbnailRow = itemView.findViewById(R.id.thumbnail_row_layout);
            segmentControl = itemView.findViewById(R.id.segment_control);
        }
    }

    /**
     * Holder for one sound row, which also serves as the load or retry row through showLabel and
     * showProgress.
     */
    public class TrackViewHolder extends FeedViewHolder {

        public MagicTextView titleView2;
        public WebImageView avatarView2;
        public ImageView coverImage;
        public ViewGroup actionGroup;
        public ViewGroup contentGroup;
        public ViewGroup refreshGroup;

        public ViewGroup statsGroup;
        public ImageView playIcon;
        public TextView playCountView;
        public ViewGroup likesGroup;
        public ImageView likeIcon;
        public TextView likeCountView;
        public ViewGroup commentsGroup;
        public ImageView commentIcon;
        public TextView commentCountView;

        public TextView topCount;
        public ViewGroup topRow;
        public ViewGroup bottomRow;
        public TextView bottomCount;

        // Progress layout
        public TextView statusText2;
        public ProgressBar progressBar2;

        TrackViewHolder(@NonNull View itemView) {
            super(itemView);

            // The counts are looked up inside their own rows, because their ids are the same ones
            // the header uses for its count views.
            topRow = itemView.findViewById(R.id.camera_icon_layout_1);
            bottomRow = itemView.findViewById(R.id.camera_icon_layout_2);
            topCount = topRow.findViewById(R.id.downloads_count_view);
            bottomCount = bottomRow.findViewById(R.id.minutes_count_view);

            contentGroup = mRootView.findViewById(R.id.content_group);
            refreshGroup = mRootView.findViewById(R.id.refresh_button);
            titleView2 = mRootView.findViewById(R.id.title_view2);
            avatarView2 = mRootView.findViewById(R.id.item_image_view);
            coverImage = mRootView.findViewById(R.id.adv_image_view);
            actionGroup = mRootView.findViewById(R.id.item_action_group);

            statsGroup = mRootView.findViewById(R.id.stats_group);
            playIcon = mRootView.findViewById(R.id.plays_icon);
            playCountView = mRootView.findViewById(R.id.plays_count_view);
            likesGroup = mRootView.findViewById(R.id.likes_group);
            likeIcon = mRootView.findViewById(R.id.likes_icon);
            likeCountView = mRootView.findViewById(R.id.likes_count_view);
            commentsGroup = mRootView.findViewById(R.id.comments_group);
            commentIcon = mRootView.findViewById(R.id.comments_icon);
            commentCountView = mRootView.findViewById(R.id.comment_count_text);

            statusText2 = mRootView.findViewById(R.id.status_text);
            progressBar2 = mRootView.findViewById(R.id.progress_bar);

            // A retry tap shows the progress bar at once and asks for the next page.
            refreshGroup.setOnClickListener(this::onRetryClicked);
        }

        private void onRetryClicked(View view) {
            showProgress();
            requestNextPage();
        }

        @Override
        public void showLabel() {
            // Shows the prompt text and hides the progress bar.
            statusText2.setVisibility(View.VISIBLE);
            progressBar2.setVisibility(View.GONE);
        }

        @Override
        public void showProgress() {
            // Hides the prompt text and shows the progress bar.
            statusText2.setVisibility(View.GONE);
            progressBar2.setVisibility(View.VISIBLE);
        }
    }

}
