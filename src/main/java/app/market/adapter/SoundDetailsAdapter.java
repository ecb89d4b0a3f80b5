/*
 * Feeds a list view that shows one sound's detail page. Position 0 is a header row with artwork,
 * title, preview button, count buttons and download progress. Position 1 is an info row with a
 * description holding link, location and tag spans, a poster line and store buttons. Every later
 * position is a comment row. The first two rows both read headerItem, while comment rows read
 * items offset by getHeaderCount, so getItem, getItemViewType and findPosition all rely on that
 * offset of two. getView picks a bind method by view type, and each bind method inflates its
 * layout and attaches listeners only when no recycled view is given, then forwards taps to one of
 * three optional listener interfaces.
 */
package app.market.adapter;

import app.market.MarketUtils;
import app.marketdata.MarketJsonParser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvira.library.Log;
import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.CommonUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.LogoButton;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.AvatarView;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.MarketFlags;
import com.zenvira.whitenoise.market.WebClient.WebImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SoundDetailsAdapter extends BaseAdapter {

    /**
     * Tag for the debug line logged when a link inside a comment is tapped.
     */
    private static final String TAG = "SoundDetailsAdapter";

    private final Context context;

    /**
     * Sound object bound by both the header row and the info row. canDeleteComment also reads its
     * user uid to recognise the sound's poster.
     */
    private JSONObject headerItem;
    /**
     * Comment objects shown from position getHeaderCount onward, in list order. indexOfItem
     * searches it by comment uid to resolve reply targets.
     */
    private final ArrayList<JSONObject> items;

    /**
     * Picks the preview button drawable in bindHeaderRow. Values 0, 1 and 2 each map to a
     * drawable, and any other value leaves whatever image the view already had.
     */
    private int iconMode = 0;
    /**
     * Read by both top rows. A value of 1 shows the header progress bar and disables the info
     * download button. A value of 2 labels that button as open rather than download, and any other
     * value shows the download label.
     */
    private int downloadState = 0;
    /**
     * Value written into the header progress bar, which is shown only while downloadState is 1.
     */
    private int downloadProgress = 0;

    /**
     * Receives comment row actions and links tapped inside comment text. While it is null those
     * taps do nothing.
     */
    @Nullable
    private OptionListener optionListener;
    /**
     * Receives info row button taps plus tag, link and location taps from the description text.
     */
    @Nullable
    private SoundClickListener clickListener;
    /**
     * Receives header row taps. dispatchHeaderClick returns at once while it is null.
     */
    @Nullable
    private ActionListener actionListener;

    public SoundDetailsAdapter(@NonNull Context context) {
        this.context = context;
        // Starts as an empty object, so getItem never hands the first two rows null before
        // setHeaderItem is called.
        this.headerItem = new JSONObject();
        items = new ArrayList<>();
    }

    // Number of indent lines drawn in front of a reply
    private float getSeparatorCount(@NonNull JSONObject comment, int position) {
        String reply = MarketJsonParser.getReplyUid(comment);

        // A comment with a non-empty reply uid gets one indent line.
        boolean repliesWithin = (reply != null && reply.length() > 0);
        int count = repliesWithin ? 1 : 0;

        // A second line is added when the comment being replied to is itself a reply. For example,
        // if A is top level, B replies to A and C replies to B, then A gets 0, B gets 1 and C gets
        // 2. Deeper chains still stop at two, and a reply whose target is not in items gets one.
        if (count > 0 && position > 0) {
            int index = indexOfItem(reply);
            if (index >= 0 && index < items.size()) {
                JSONObject next = items.get(index);
                if (next == null) return count;

                String nextReply = MarketJsonParser.getReplyUid(next);
                if (nextReply != null && nextReply.length() > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Decides whether a comment row shows its delete button. A null item or a logged-out user gets
     * false, and admins and moderators get true. Otherwise the current user must have posted
     * either the sound (uid read from headerItem) or the comment, and both uid checks ignore case.
     */
    private boolean canDeleteComment(JSONObject item) {
        if (item == null) {
            return false;
        }

        LoginManager login = LoginManager.getInstance(context);
        if (!login.isLoggedIn()) {
            return false;
        }

        if (login.isAdmin() || login.isModerator()) {
            return true;
        }

        String current = login.getUserId();
        String user = MarketJsonParser.getUserUidRaw(item);

        // The sound's poster may delete any comment under it, whoever wrote the comment.
        if (current.equalsIgnoreCase(MarketJsonParser.getUserUid(headerItem))) {
            return true;
        }

        if (current.equalsIgnoreCase(user)) {
            return true;
        }

        return false;
    }

    /**
     * Builds one vertical indent line for a reply: 1 dp converted to pixels wide, full parent
     * height and dark gray, with inset used as the left margin in pixels. bindSoundRow passes (i +
     * 1) * 16 dp, so two lines sit at 16 dp and 32 dp.
     */
    @NonNull
    private View createDivider(int inset) {
        View view = new View(context);
        view.setBackgroundColor(0xFF303030);

        int width = (int) Utils.getPixelsForDensity(context, 1.0f);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = inset;

        view.setLayoutParams(params);
        return view;
    }

    /**
     * Binds one comment row: author name in bold before the message, heart count and heart state,
     * avatar with role badge, relative time, reply indent lines and delete visibility.
     */
    @NonNull
    private View bindSoundRow(int position, View convertView, ViewGroup parent) {
        // Click listeners are attached only when a view is inflated. They read the holder's ids
        // when the tap happens, so the ids below must be reset on every bind or a recycled row
        // would report the previous comment.
        if (convertView == null) {

            final LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.adapter_cell_sound_row, parent, false);

            // setTag keeps the holder with the view, so later binds of the recycled view reuse it
            // instead of looking the children up again.
            final SoundViewHolder holder = new SoundViewHolder(convertView);
            convertView.setTag(holder);

            final View.OnClickListener click = v -> dispatchSoundClick(holder, v);
            holder.favoriteButton.setOnClickListener(click);
            holder.deleteButton.setOnClickListener(click);
            holder.replyButton.setOnClickListener(click);
        }

        final SoundViewHolder holder = (SoundViewHolder) convertView.getTag();

        final JSONObject item = (JSONObject) getItem(position);
        holder.commentUid = MarketJsonParser.getCommentUid(item);
        holder.soundUid = MarketJsonParser.getSoundUid(item);
        holder.userUid = MarketJsonParser.getUserUidRaw(item);

        // The sound path is the MarketFlags key for both the locally held heart count and the
        // local heart flag.
        String flagKey = MarketJsonParser.getSoundPath(item);

        final MarketFlags flags = MarketFlags.getInstance(context);

        // A count held in MarketFlags for this key takes precedence over the hearts field from the
        // JSON.
        long hearts = flags.hasCount(flagKey) ?
                flags.getCount(flagKey) :
                MarketJsonParser.getHearts(item);

        String formatted = MarketUtils.formatCountShort(hearts);
        holder.heartCountText.setText(formatted);

        boolean soundFav = MarketJsonParser.isUserHeart(item);

        // The local flag is consulted only when the JSON says the user has not hearted. A true
        // from the JSON is never turned to false here.
        if (!soundFav && flags.hasFlag(flagKey)) {
            soundFav = flags.getFlag(flagKey);
        }

        holder.favoriteButton.setImageDrawable(flags.getFilledIcon(soundFav));

        MarketUtils.setProfileClickListener(holder.avatar, holder.userUid);

        String avatarURL = MarketJsonParser.getAvatarUrl(item);
        holder.avatar.setAvatarUrl(avatarURL);

        String message = MarketJsonParser.getMessage(item) + "\n";

        boolean userIsPoster = MarketJsonParser.isCurrentUser(item);
        boolean userIsAdmin = MarketJsonParser.isAdmin(item);

        final String user = MarketJsonParser.getDisplayName(item);
        String display = user + " ";
        // The text is name, space, message and newline. For example, name Ann and message hi give
        // "Ann hi\n", and because the name comes first, indexOf returns 0 and the bold span covers
        // offsets 0 to 3.
        String formattedMessage = display + message;

        SpannableStringBuilder strBuilder = new SpannableStringBuilder(formattedMessage);
        strBuilder.setSpan(new StyleSpan(Typeface.BOLD), formattedMessage.indexOf(user),
                formattedMessage.indexOf(user) + user.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Highlights the name when the JSON marks the comment as posted by the current user.
        if (userIsPoster)
            MarketUtils.colorSubstring(strBuilder, user, ColorUtils.LIGHT_BLUE);

        int icon = MarketJsonParser.getUserRoleIconRes(item);
        // Role icon resource 0 means no role, so the badge is hidden.
        holder.avatar.setShowBadge(icon != 0);
        holder.avatar.setBadgeImageResource(icon);

        // The builder returned here replaces strBuilder, and it is that one which is shown. Link
        // taps go to optionListener together with the title view.
        strBuilder = CommonUtils.parseAndFormatURLs(strBuilder, userIsAdmin, ColorUtils.LIGHT_BLUE, new CommonUtils.URLClickedListener() {
            @Override
            public void onURLClicked(String url, final String text) {
                Log.d(TAG, "Tapped link with Type: " + text + " Url: " + url);
                if (optionListener != null) {
                    optionListener.onLinkClick(holder.titleText, url, text);
                }
            }
        });

        holder.titleText.setText(strBuilder);
        // LinkMovementMethod routes touches to the clickable spans. Without it, links in the
        // comment would not respond.
        holder.titleText.setMovementMethod(LinkMovementMethod.getInstance());

        String time = MarketJsonParser.getRelTime(item);
        holder.descriptionText.setText(time);

        // Cleared first because a recycled row still holds the lines from its previous comment.
        holder.badgeContainer.removeAllViews();

        float dividers = getSeparatorCount(item, position);

        // dividers is 0, 1 or 2, and line i is inset by (i + 1) * 16 dp.
        for (int i = 0; i < dividers; i++) {
            View view = createDivider((int) Utils.getPixelsForDensity(context, (i + 1) * 16));
            holder.badgeContainer.addView(view);
        }

        // The container takes no space at all when the comment is not a reply.
        holder.badgeContainer.setVisibility(dividers > 0 ? View.VISIBLE : View.GONE);

        holder.replyButton.setColorFilter(Color.GRAY);
        holder.deleteButton.setColorFilter(Color.GRAY);

        // Set on every bind, because a recycled row may still show the button from a comment the
        // user could delete.
        holder.deleteButton.setVisibility(canDeleteComment(item) ?
                View.VISIBLE :
                View.GONE);

        return convertView;
    }

    /**
     * Binds the info row from headerItem. The description is extended with link spans, an optional
     * location link and clickable tag labels, plus the posting date when no poster line can be
     * shown. Store and download buttons are then shown or hidden by which URLs the JSON holds. All
     * its buttons share one listener that hands the view to onInfoClick, so the receiver must tell
     * them apart by view id.
     */
    @NonNull
    private View bindInfoRow(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {

            final LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.adapter_cell_sound_info, parent, false);

            final InfoViewHolder holder = new InfoViewHolder(convertView);
            convertView.setTag(holder);

            final View.OnClickListener click = this::dispatchInfoClick;
            holder.recommendButton.setOnClickListener(click);
            holder.downloadButton.setOnClickListener(click);
            holder.shareButton.setOnClickListener(click);
            holder.playStoreButton.setOnClickListener(click);
            holder.amazonButton.setOnClickListener(click);
            holder.spotifyButton.setOnClickListener(click);
            holder.itunesButton.setOnClickListener(click);
            holder.youTubeButton.setOnClickListener(click);
        }

        final JSONObject item = (JSONObject) getItem(position);
        final InfoViewHolder holder = (InfoViewHolder) convertView.getTag();

        String description = MarketJsonParser.getDescription(item);
        String postedOn = MarketJsonParser.getPostedAt(item);
        String tags = MarketJsonParser.getTags(item);

        SpannableStringBuilder strBuilder = new SpannableStringBuilder(description);

        // Description links are formatted with the flag set to true. Taps reach
        // clickListener.onURLClicked with the link text first and the url second.
        CommonUtils.parseAndFormatURLs(strBuilder, true, ColorUtils.LIGHT_BLUE, new CommonUtils.URLClickedListener() {
            @Override
            public void onURLClicked(String url, String text) {
                if (clickListener != null) {
                    clickListener.onURLClicked(text, url);
                }
            }
        });

        PointF location = MarketJsonParser.getLocation(item);
        // The location link is added only when both coordinates are non-zero and
        // MarketUtils.shouldGrantUriPermission returns false. A point lying on either zero line
        // counts as no location.
        if (location.x != 0.0f && location.y != 0.0f) {
            if (!MarketUtils.shouldGrantUriPermission()) {
                // pos records where the label starts, so setClickable gets the offset of the text
                // just appended.
                int pos = strBuilder.length();
                strBuilder.append(" [ Location ] ");

                ClickableSpan clickableSpan = new ClickableSpan() {
                    // An empty updateDrawState stops ClickableSpan from applying its default link
                    // colour and underline, leaving the colour given to setClickable.
                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                    }

                    @Override
                    public void onClick(@NonNull View view) {
                        if (clickListener != null) {
                            clickListener.onLocationClick(location);
                        }
                    }
                };

                CommonUtils.setClickable(strBuilder, "[ Location ]", pos, ColorUtils.LIGHT_BLUE, clickableSpan);
            }
        }

        // Commas become spaces and double spaces are collapsed once before splitting. For example,
        // "rain, storm" becomes "rain  storm", then "rain storm", then ["rain", "storm"].
        final String[] tagArray = tags.replace(",", " ").replace("  ", " ").split(" ");

        // Length before any tag is appended. The same offset is passed to setClickable for every
        // tag.
        int position1 = strBuilder.length();

        for (int i = 0; i < tagArray.length; i++) {
            final String tagPart = tagArray[i];
            String str = MarketUtils.getTagLabel(tagPart);
            // Skips empty pieces, such as those left by three spaces in a row, and tags whose
            // label comes back empty.
            if (str.length() <= 0 || tagPart.length() <= 0) continue;

            // The prefix is appended once, before the first tag shown. The check searches the
            // whole text, description included.
            if (!strBuilder.toString().contains("Tags:")) {
                strBuilder.append(" Tags: ");
            }

            // Each label is wrapped as "[ label ]" using Locale.US formatting.
            str = String.format(Locale.US, "[ %s ]", str);
            strBuilder.append(str);

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                }

                @Override
                public void onClick(@NonNull View view) {
                    if (clickListener != null) {
                        clickListener.onTagClick(tagPart);
                    }
                }
            };

            CommonUtils.setClickable(strBuilder, str, position1, ColorUtils.LIGHT_BLUE, clickableSpan);

            // A space follows every tag except the last entry of the array.
            if (i + 1 < tagArray.length) {
                strBuilder.append(" ");
            }
        }

        String postedBy = MarketJsonParser.getDisplayNameOrFallback(item);
        String postedById = MarketJsonParser.getUserUid(item);
        String postedByUrl = MarketJsonParser.getAvatarUrl(item);

        // The poster line needs the name, uid and avatar URL all non-empty. Otherwise the
        // container is hidden and the date is folded into the description below.
        if (postedBy != null && postedBy.length() > 0 &&
                postedById != null && postedById.length() > 0 &&
                postedByUrl != null && postedByUrl.length() > 0) {

            holder.postedByContainer.setVisibility(View.VISIBLE);
            holder.authorAvatar.setAvatarUrl(postedByUrl);

            String postedByFmt = "Posted by " + postedBy + " on " + postedOn;
            Spannable postedByText = new SpannableString(postedByFmt);

            LoginManager login = LoginManager.getInstance(context);
            // The poster's name is coloured when they are the logged-in user.
            if (login.isCurrentUser(postedById)) {
                postedByText = MarketUtils.colorText(postedByFmt, postedBy, ColorUtils.LIGHT_BLUE);
            }

            holder.postedByText.setText(postedByText);
            MarketUtils.setProfileClickListener(holder.postedByContainer, postedById);

            int icon = MarketJsonParser.getUserRoleIconRes(item);
            holder.authorAvatar.setShowBadge(icon != 0);
            holder.authorAvatar.setBadgeImageResource(icon);
        } else {
            holder.postedByContainer.setVisibility(View.GONE);

            // postedOn goes on its own line, gray and aligned to the opposite edge. len is taken
            // before the append, so len to end covers exactly the appended date.
            if (postedOn.length() > 0) {
                strBuilder.append("\n");
                int len = strBuilder.length();
                int end = len + postedOn.length();
                strBuilder.append(postedOn);
                strBuilder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), len, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                strBuilder.setSpan(new ForegroundColorSpan(Color.rgb(128, 128, 128)), len, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Set so the link, location and tag spans receive taps.
        holder.descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
        holder.descriptionText.setText(strBuilder, TextView.BufferType.SPANNABLE);

        final String amazonUrl = MarketJsonParser.getAmazonUrl(item);
        final String playUrl = MarketJsonParser.getPlayUrl(item);
        final String spotifyUrl = MarketJsonParser.getSpotifyUrl(item);
        final String whiteNoiseUrl = MarketJsonParser.getWhiteNoiseUrl(item);
        final String youTubeUrl = MarketJsonParser.getYouTubeUrl(item);

        holder.downloadButton.setVisibility(whiteNoiseUrl != null && whiteNoiseUrl.length() > 0 ? View.VISIBLE : View.GONE);

        // State 1 disables and dims the button without touching its label, so the label from the
        // last bind in another state stays.
        if (downloadState == 1) {
            holder.downloadButton.setEnabled(false);
            holder.downloadButton.setAlpha(0.5f);
        } else {
            String text = "Download to White Noise";
            if (downloadState == 2)
                text = "Open in White Noise";
            holder.downloadButton.setText(text);
            holder.downloadButton.setEnabled(true);
            holder.downloadButton.setAlpha(1.0f);
        }

        holder.amazonButton.setVisibility(amazonUrl != null && amazonUrl.length() > 0 ? View.VISIBLE : View.GONE);
        holder.playStoreButton.setVisibility(playUrl != null && playUrl.length() > 0 ? View.VISIBLE : View.GONE);
        // The iTunes button is hidden whatever the item holds.
        holder.itunesButton.setVisibility(View.GONE);
        holder.spotifyButton.setVisibility(spotifyUrl != null && spotifyUrl.length() > 0 ? View.VISIBLE : View.GONE);
        holder.youTubeButton.setVisibility(youTubeUrl != null && youTubeUrl.length() > 0 ? View.VISIBLE : View.GONE);

        // Shown only when there is at least one comment.
        holder.tagCountText.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);

        return convertView;
    }

    /**
     * Binds the header row from headerItem: artwork, title, preview button by iconMode, three gray
     * count buttons, the heart count and heart state, and a progress bar while a download runs.
     * All ten of its controls share dispatchHeaderClick.
     */
    @NonNull
    private View bindHeaderRow(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.adapter_cell_sound_header, parent, false);

            final HeaderViewHolder holder = new HeaderViewHolder(convertView);
            convertView.setTag(holder);

            final View.OnClickListener click = this::dispatchHeaderClick;

            holder.previewButton.setOnClickListener(click);
            holder.previewText.setOnClickListener(click);
            holder.heartButton.setOnClickListener(click);
            holder.heartCountText.setOnClickListener(click);
            holder.commentButton.setOnClickListener(click);
            holder.commentCountText.setOnClickListener(click);
            holder.downloadButton.setOnClickListener(click);
            holder.downloadCountText.setOnClickListener(click);
            holder.minutesButton.setOnClickListener(click);
            holder.minutesCountText.setOnClickListener(click);
        }

        final JSONObject item = (JSONObject) getItem(position);
        final HeaderViewHolder holder = (HeaderViewHolder) convertView.getTag();

        // Artwork size is 200 dp in pixels, clamped to 1024 when larger or not positive. For
        // example, density 3 gives 600, while density 6 gives 1200 and is clamped to 1024.
        int defSize = (int) Utils.getPixelsForDensity(context, 200.0f);
        if (defSize > 1024 || defSize <= 0) {
            defSize = 1024;
        }

        String imageUrl = MarketJsonParser.getImageUrl(item);

        holder.artwork.setMaxSize(defSize);
        holder.artwork.setDefaultImageResource(R.drawable.ic_whitenoise_gray);
        holder.artwork.setImageWebUrl(imageUrl);

        final String whiteNoiseName = MarketJsonParser.getLabelOrSoundLabel(item);
        holder.titleText.setText(whiteNoiseName);

        switch (iconMode) {
            case 0: {
                holder.previewButton.setImageResource(R.drawable.button_blue_play);
                break;
            }
            case 1: {
                holder.previewButton.setImageResource(R.drawable.ic_launcher_icon);
                break;
            }
            case 2: {
                holder.previewButton.setImageResource(R.drawable.artwork_default);
                break;
            }
            // With no default branch, an unknown mode leaves the recycled button's previous
            // drawable.
            default:
        }

        String previewUrl = MarketJsonParser.getPreviewUrl(item);
        // Both the preview button and its label are hidden when the JSON has no preview URL.
        boolean enabled = previewUrl != null && previewUrl.length() > 0;
        holder.previewButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        holder.previewText.setVisibility(enabled ? View.VISIBLE : View.GONE);

        // The resolved uid keys the MarketFlags count here, whereas comment rows use the sound
        // path.
        final String uid = MarketJsonParser.getResolvedUid(item);

        holder.commentButton.setColorFilter(Color.GRAY);
        holder.downloadButton.setColorFilter(Color.GRAY);
        holder.minutesButton.setColorFilter(Color.GRAY);

        // Set All of the counts
        long downloads = MarketJsonParser.getDownloads(item);
        long numComments = MarketJsonParser.getCommentsCount(item);
        long minutes = MarketJsonParser.getMinutes(item);

        String commentText = MarketUtils.formatCountShort(numComments);
        holder.commentCountText.setText(commentText);

        String downloadsText = MarketUtils.formatCountShort(downloads);
        holder.downloadCountText.setText(downloadsText);

        String minutesText = MarketUtils.formatCountShort(minutes);
        holder.minutesCountText.setText(minutesText);

        final MarketFlags flags = MarketFlags.getInstance(context);

        // The counts here go into heartCountText, the count shown next to the heart icon.
        long heartCount = flags.hasCount(uid) ?
                flags.getCount(uid) :
                MarketJsonParser.getHeartsStat(item);

        String heartText = MarketUtils.formatCountShort(heartCount);
        holder.heartCountText.setText(heartText);

        // Heart state comes from MarketFlags.isFavorite given the whole item, not from the JSON
        // and local flag pair used in comment rows.
        boolean soundFav = flags.isFavorite(1, item);

        holder.heartButton.setImageDrawable(flags.getFilledIcon(soundFav));

        // Any setter call rebinds this row, so progress updates appear through
        // setDownloadProgress.
        if (downloadState == 1) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(downloadProgress);
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Nothing is dispatched without an optionListener. The fav button hearts the comment, the
     * play button deletes it and the options button replies to it.
     */
    private void dispatchSoundClick(@NonNull SoundViewHolder holder, @NonNull View view) {
        if (optionListener != null) {
            final int id = view.getId();

            if (id == R.id.sound_row_fav_button) {
                optionListener.onHeartComment(view, holder.soundUid, holder.commentUid);
            }

            if (id == R.id.sound_row_play_button) {
                optionListener.onDeleteComment(view, holder.soundUid, holder.commentUid);
            }

            if (id == R.id.sound_row_options_button) {
                optionListener.onReplyComment(view, holder.soundUid, holder.commentUid);
            }
        }
    }

    /**
     * Every info row button ends here, and the tapped view is passed on as it is. Nothing happens
     * without a clickListener.
     */
    private void dispatchInfoClick(@NonNull View view) {
        if (clickListener != null) {
            clickListener.onInfoClick(view);
        }
    }

    /**
     * Routing goes by view id. commentButton and its count carry the delete ids and reach
     * onCommentsClick (scroll to the comments). downloadButton and its count carry the download
     * ids and reach onDownloadClick (download or open). minutesButton and its count carry the
     * report ids and reach onMinutesClick (listener minutes). The preview button (like ids)
     * reaches onPlayClick.
     */
    private void dispatchHeaderClick(@NonNull View view) {
        if (actionListener == null) return;

        final int id = view.getId();

        if (id == R.id.sound_header_download_button || id == R.id.sound_header_download_count) {
            actionListener.onDownloadClick(view);
        }

        if (id == R.id.sound_header_like_button || id == R.id.sound_header_like_count) {
            actionListener.onPlayClick(view);
        }

        // heartButton and heartCountText carry the share ids and reach onHeartClick.
        if (id == R.id.sound_header_share_button || id == R.id.sound_header_share_count) {
            actionListener.onHeartClick(view);
        }

        if (id == R.id.sound_header_delete_artwork || id == R.id.sound_header_delete_button) {
            actionListener.onCommentsClick(view);
        }

        if (id == R.id.sound_header_report_artwork || id == R.id.sound_header_report_button) {
            actionListener.onMinutesClick(view);
        }
    }

    /**
     * Two top rows, header and info, derived as getViewTypeCount() - 1 = 2. Changing the type
     * count shifts every comment position.
     */
    public int getHeaderCount() {
        return getViewTypeCount() - 1;
    }

    @Override
    public int getCount() {
        // For example, 5 comments give 7 rows.
        return getHeaderCount() + items.size();
    }

    @Override
    public Object getItem(int position) {
        int headerCount = getHeaderCount();
        // Positions 0 and 1 both return headerItem. Comment positions subtract the header count,
        // so position 4 gives items[2]. Null is returned when there are no comments.
        if (position >= headerCount) {
            if (items.size() == 0)
                return null;
            return items.get(position - headerCount);
        } else {
            return headerItem;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so an id follows a row slot, not a comment.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header, 1 is info and every later position is 2. Values must stay
        // below getViewTypeCount for ListView recycling.
        int headerCount = getHeaderCount();
        if (position >= headerCount) {
            return 2;
        }
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ListView recycles views by type, so the convertView given to each bind method came from
        // that same method and its tag casts to the right holder.
        final int viewType = getItemViewType(position);
        switch (viewType) {
            case 0: {
                convertView = bindHeaderRow(position, convertView, parent);
                break;
            }
            case 1: {
                convertView = bindInfoRow(position, convertView, parent);
                break;
            }
            case 2: {
                convertView = bindSoundRow(position, convertView, parent);
                break;
            }
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Converts a comment uid to a list position by adding the header count, so index 3 gives 5. An
     * unknown or empty uid gives getHeaderCount(), the first comment slot.
     */
    public int findPosition(String commentUid) {
        int index = indexOfItem(commentUid);
        return index < 0 ? getHeaderCount() : index + getHeaderCount();
    }

    /**
     * Linear search for the first comment whose uid matches, ignoring case. A null or empty query,
     * null entries and null uids never match, and -1 means not found.
     */
    public int indexOfItem(String commentUid) {
        if (commentUid != null && commentUid.length() > 0) {
            for (int i = 0; i < items.size(); i++) {
                final JSONObject item = items.get(i);
                if (item == null) continue;

                String uid = MarketJsonParser.getCommentUid(item);
                if (uid != null) {
                    if (uid.equalsIgnoreCase(commentUid)) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Counts comments only, without the two top rows that getCount adds.
     */
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the comments with data's entries, copied into this adapter's own list while the
     * JSON objects themselves stay shared. Null clears the list, and the list is always rebound.
     */
    public void setItems(List<JSONObject> data) {
        items.clear();

        if (data != null) {
            items.addAll(data);
        }

        notifyDataSetChanged();
    }

    public void setOptionListener(@Nullable OptionListener listener) {
        optionListener = listener;
    }

    public void setClickListener(@Nullable SoundClickListener listener) {
        clickListener = listener;
    }

    public void setActionListener(@Nullable ActionListener listener) {
        actionListener = listener;
    }

    /**
     * Each of these setters rebinds every row, not just the header.
     */
    public void setIconMode(int iconMode) {
        this.iconMode = iconMode;
        notifyDataSetChanged();
    }

    public void setDownloadProgress(int progress) {
        this.downloadProgress = progress;
        notifyDataSetChanged();
    }

    public void setDownloadState(int state) {
        this.downloadState = state;
        notifyDataSetChanged();
    }

    /**
     * A null argument is ignored: the current header item stays and no rebind happens.
     */
    public void setHeaderItem(@Nullable JSONObject headerItem) {
        if (headerItem != null) {
            this.headerItem = headerItem;
            notifyDataSetChanged();
        }
    }

    /**
     * Views of the info row, looked up once per inflated view. Its downloadButton uses the same id
     * as the header's download button, but here it is wired to dispatchInfoClick.
     */
    private static class InfoViewHolder {

        @NonNull
        final TextView descriptionText;
        @NonNull
        final ViewGroup postedByContainer;
        @NonNull
        final AvatarView authorAvatar;
        @NonNull
        final TextView postedByText;
        @NonNull
        final LogoButton recommendButton;
        @NonNull
        final LogoButton downloadButton;
        @NonNull
        final LogoButton shareButton;
        @NonNull
        final LogoButton playStoreButton;
        @NonNull
        final LogoButton amazonButton;
        @NonNull
        final LogoButton spotifyButton;
        @NonNull
        final LogoButton itunesButton;
        @NonNull
        final LogoButton youTubeButton;
        @NonNull
        final TextView tagCountText;

        InfoViewHolder(@NonNull View root) {
            descriptionText = root.findViewById(R.id.sound_info_description);
            postedByContainer = root.findViewById(R.id.sound_info_posted_container);
            authorAvatar = root.findViewById(R.id.sound_info_posted_avatar);
            postedByText = root.findViewById(R.id.sound_info_posted_by);
            recommendButton = root.findViewById(R.id.action_recommend_sound);
            downloadButton = root.findViewById(R.id.sound_header_download_button);
            shareButton = root.findViewById(R.id.action_detail_share);
            playStoreButton = root.findViewById(R.id.more_in_play_button);
            amazonButton = root.findViewById(R.id.more_in_amazon_button);
            spotifyButton = root.findViewById(R.id.more_in_spotify_button);
            itunesButton = root.findViewById(R.id.more_in_itunes_button);
            youTubeButton = root.findViewById(R.id.more_in_youtube_button);
            tagCountText = root.findViewById(R.id.sound_info_tag_count);
        }
    }

    /**
     * Views of the header row. Several are found by ids named for other actions, and
     * dispatchHeaderClick routes taps by those ids.
     */
    private static class HeaderViewHolder {

        @NonNull
        final WebImageView artwork;
        @NonNull
        final TextView titleText;
        @NonNull
        final ImageButton previewButton;
        @NonNull
        final TextView previewText;
        @NonNull
        final ProgressBar progressBar;
        @NonNull
        final ImageButton heartButton;
        @NonNull
        final TextView heartCountText;
        @NonNull
        final ImageButton commentButton;
        @NonNull
        final TextView commentCountText;
        @NonNull
        final ImageButton downloadButton;
        @NonNull
        final TextView downloadCountText;
        @NonNull
        final ImageButton minutesButton;
        @NonNull
        final TextView minutesCountText;

        HeaderViewHolder(@NonNull View root) {
            artwork = root.findViewById(R.id.sound_header_artwork);
            titleText = root.findViewById(R.id.sound_header_title_text);
            previewButton = root.findViewById(R.id.sound_header_like_button);
            previewText = root.findViewById(R.id.sound_header_like_count);
            progressBar = root.findViewById(R.id.sound_header_progress);
            // The heart control is found by the share ids.
            heartButton = root.findViewById(R.id.sound_header_share_button);
            heartCountText = root.findViewById(R.id.sound_header_share_count);
            // The ids decide which action dispatchHeaderClick fires for each control.
            commentButton = root.findViewById(R.id.sound_header_delete_button);
            commentCountText = root.findViewById(R.id.sound_header_delete_artwork);
            downloadButton = root.findViewById(R.id.sound_header_download_button);
            downloadCountText = root.findViewById(R.id.sound_header_download_count);
            minutesButton = root.findViewById(R.id.sound_header_report_button);
            minutesCountText = root.findViewById(R.id.sound_header_report_artwork);
        }
    }

    /**
     * Views of one comment row plus the uids of the comment currently bound, rewritten by
     * bindSoundRow on every bind.
     */
    private static class SoundViewHolder {

        @NonNull
        String commentUid = "";
        @NonNull
        String soundUid = "";
        @NonNull
        String userUid = "";

        @NonNull
        final ViewGroup badgeContainer;
        @NonNull
        final ViewGroup tagContainer;
        @NonNull
        final ViewGroup controlsContainer;
        @NonNull
        final ViewGroup ratingContainer;
        @NonNull
        final AvatarView avatar;
        @NonNull
        final TextView titleText;
        @NonNull
        final TextView descriptionText;
        @NonNull
        final ImageButton deleteButton;
        @NonNull
        final ImageButton replyButton;
        @NonNull
        final ImageButton favoriteButton;
        @NonNull
        final TextView heartCountText;

        SoundViewHolder(@NonNull View root) {
            badgeContainer = root.findViewById(R.id.rating_badge_container);
            tagContainer = root.findViewById(R.id.tag_container);
            controlsContainer = root.findViewById(R.id.controls_container);
            ratingContainer = root.findViewById(R.id.rating_container);
            avatar = root.findViewById(R.id.avatar);
            titleText = root.findViewById(R.id.title_text);
            descriptionText = root.findViewById(R.id.description_text);
            deleteButton = root.findViewById(R.id.sound_row_play_button);
            replyButton = root.findViewById(R.id.sound_row_options_button);
            favoriteButton = root.findViewById(R.id.sound_row_fav_button);
            // The heart count of a comment is shown in the view found by the mins text id.
            heartCountText = root.findViewById(R.id.sound_row_mins_text);
        }
    }

    /**
     * Receives header row taps. Each method gets the tapped view, and which method fires depends
     * on the id routing in dispatchHeaderClick.
     */
    public interface ActionListener {

        void onHeartClick(View view);

        void onPlayClick(View view);

        void onDownloadClick(View view);

        void onMinutesClick(View view);

        void onCommentsClick(View view);
    }

    /**
     * Receives info row events. onInfoClick gets every info button, tag taps pass the raw tag
     * piece rather than its display label, and onURLClicked takes the text before the url.
     */
    public interface SoundClickListener {

        void onTagClick(String tag);

        void onInfoClick(View view);

        void onURLClicked(final String text, final String url);

        void onLocationClick(PointF location);

    }

    /**
     * Receives comment row events with the soundUid and commentUid read from the row holder at tap
     * time. onLinkClick takes the url before the text, the reverse of
     * SoundClickListener.onURLClicked.
     */
    public interface OptionListener {

        void onHeartComment(View view, @NonNull String soundUid, @NonNull String commentUid);

        void onDeleteComment(View view, @NonNull String soundUid, @NonNull String commentUid);

        void onLinkClick(View view, String url, final String text);

        void onReplyComment(View view, @NonNull String soundUid, @NonNull String commentUid);
    }
}
