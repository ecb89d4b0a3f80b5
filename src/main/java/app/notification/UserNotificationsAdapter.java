/*
 * Adapter that renders one notification per row from JSON items with "Message", "Sent", "ImageUrl"
 * and "Url" fields. Binding formats the sent time as a medium US date. It makes links in the
 * message clickable, sends other touches on the text to the row, makes a row tap open the item's
 * URL inside the app, and loads the image. The date formats are created on first use and then
 * reused. A missing or unparseable date shows as the current date.
 */
package app.notification;

import app.datacollection.PageLoader;
import app.datacollection.PagedAdapter;
import app.market.MarketUtils;
import app.marketdata.MarketJsonParser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvira.library.JsonHelper;
import com.zenvira.library.Log;
import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.CommonUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.WebImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The text view's touch listener handles events without calling `performClick`, which this lint
 * check would flag.
 */
@SuppressLint("ClickableViewAccessibility")
public class UserNotificationsAdapter extends PagedAdapter<JSONObject> {
    /**
     * One transparent placeholder is shared by all rows and shown in the image slot until the
     * image is set.
     */
    private final Drawable placeholderDrawable = new ColorDrawable(Color.TRANSPARENT);
    private DateFormat dateFormat;
    private DateFormat isoDateFormat;

    /**
     * Always yields text, because `parseDate` returns the current date for missing or unparseable
     * input.
     */
    private String formatDate(String dateStr) {
        Date date = parseDate(dateStr);
        if(dateFormat == null) {
            dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
        }
        return dateFormat.format(date);
    }

    public UserNotificationsAdapter(Context context, PageLoader loader) {
        super(context, loader);
    }

    private static class NotificationViewHolder extends BaseRecyclerAdapter.ViewHolder {
        WebImageView webImage;
        TextView dateView;
        TextView bodyView;

        public NotificationViewHolder(View parent) {
            super(parent);
            webImage = parent.findViewById(R.id.notification_image);
            dateView = parent.findViewById(R.id.notification_date);
            bodyView = parent.findViewById(R.id.notification_body);
        }
    }

    @Override
    public long getItemId(int position) {
        JSONObject item = getItem(position);
        if(item == null) {
            return position;
        }

        String sent = JsonHelper.getString(item, "Sent");
        String user = JsonHelper.getString(item, "User");
        String message = JsonHelper.getString(item, "Message");
        return sent.hashCode() + user.hashCode() + message.hashCode();
    }

    @Override
    public void onBindViewHolder(BaseRecyclerAdapter.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        NotificationViewHolder holder = (NotificationViewHolder)viewHolder;
        JSONObject item = getItem(position);
        // A null item hides the whole row instead of binding empty fields.
        if(item == null) {
            holder.mRootView.setVisibility(View.GONE);
            return;
        }

        // Holders are recycled, so a row hidden earlier for a null item must be made visible
        // again.
        holder.mRootView.setVisibility(View.VISIBLE);
        String message = MarketJsonParser.getString(item, "Message");
        String date = MarketJsonParser.getString(item, "Sent");
        String img = MarketJsonParser.getString(item, "ImageUrl");
        String url = MarketJsonParser.getString(item, "Url");

        date = formatDate(date);
        holder.dateView.setText(date);

        SpannableStringBuilder markerMessage = new SpannableStringBuilder(message);
        // Links become light-blue clickable spans. A click is first offered to the app's own URI
        // handling and opens in a browser only if that declines.
        markerMessage = CommonUtils.parseAndFormatURLs(markerMessage, true, ColorUtils.LIGHT_BLUE, new CommonUtils.URLClickedListener() {
            @Override
            public void onURLClicked(String url, String text) {
                    if(!MarketUtils.handleIntentUri(mContext, url, null)) {
                        Utils.openURL(mContext, url);
                    }
            }
        });
        holder.bodyView.setText(markerMessage);
        //Allow links to be clickable
        holder.bodyView.setMovementMethod(LinkMovementMethod.getInstance());
        holder.bodyView.setOnTouchListener((view, motionEvent) -> {
            //If links aren't being interacted with pass the event to the parent
            if (holder.bodyView.getSelectionStart() == -1 && holder.bodyView.getSelectionEnd() == -1) {
                // Returning false after forwarding lets the row's own click handling see the
                // touch.
                holder.mRootView.onTouchEvent(motionEvent);
                return false;
            } else {
                // Otherwise allow children to handle event
                return holder.bodyView.onTouchEvent(motionEvent); // System handler for desired action
            }
        });

        // Unlike link clicks, a row tap has no browser fallback; a URL the app can't handle is
        // only logged.
        holder.mRootView.setOnClickListener(view -> {
            openUrl(url, view);
        });

        // The placeholder is set before the URL.
        holder.webImage.setDefaultImageDrawable(placeholderDrawable);
        holder.webImage.setImageWebUrl(img);
    }

    @Override
    public BaseRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // `attachToRoot` is false because `RecyclerView` attaches row views itself.
        View rootLayout = LayoutInflater.from(mContext).inflate(R.layout.view_notification, parent, false);
        return new NotificationViewHolder(rootLayout);
    }

    private void openUrl(String url, View view) {
        // Items without a URL make the row tap do nothing.
        if(url != null && url.length() > 0) {
            if(!MarketUtils.handleIntentUri(mContext, url, null)) {
                Log.e("UserNotificationsAdapter", "Failed to open url within Market: " + url);
            }
        }
    }

    //Parse an ISO date string, falling back to the current date
    private Date parseDate(String dateStr) {
        try {
            if (dateStr == null || dateStr.length() == 0) return new Date();
            if (isoDateFormat == null) {
                // The pattern requires a dot, exactly three fraction digits and a literal Z. A
                // time with no fraction therefore fails to parse and falls back to the current
                // date.
                isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                isoDateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            }
            // SimpleDateFormat reads every fraction digit as milliseconds, so a six-digit fraction
            // (microseconds) is cut to its first three digits.
            return isoDateFormat.parse(dateStr.replaceFirst("(\\.\\d{3})\\d+", "$1"));
        }
        catch(Exception ex) {
            // Any parse failure yields the current date, so a bad "Sent" value shows today's date
            // instead of breaking the row.
            Log.e("UserNotificationsAdapter", "Failed to parse notification date: " + ex.getMessage());
            return new Date();
        }
    }
}
