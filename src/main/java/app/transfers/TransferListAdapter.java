package app.transfers;

import com.zenvira.whitenoise.market.R;
import app.marketdata.MarketJsonParser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Sectioned list of transfers: a header row per non-empty section followed by one row per sound.
 * Active rows show their progress; a tap on a failed upload row goes to the row click listener
 * (retry), every other row is left to the list's own item click and context menu.
 */
public class TransferListAdapter extends BaseAdapter {

    public enum RowType {
        DOWNLOADING,
        UPLOADING,
        DOWNLOADED,
        UPLOADED,
        QUEUED,
        FAILED
    }

    /**
     * Why an upload failed: EXISTS when the server already has the sound, OTHER for any other
     * failure (those can be retried).
     */
    public enum RowCategory {
        OTHER,
        EXISTS
    }

    public interface RowClickListener {
        void onRowClick(JSONObject data);
    }

    public static class HeaderRow {
        public final String title;
        public final RowType type;

        HeaderRow(String title, RowType type) {
            this.title = title;
            this.type = type;
        }
    }

    public static class ListRow {
        public final JSONObject object;
        public final RowType type;
        public final RowCategory category;

        ListRow(JSONObject object, RowType type, RowCategory category) {
            this.object = object;
            this.type = type;
            this.category = category;
        }

        /**
         * Only failed uploads the server did not already have can be retried.
         */
        public boolean isRetryable() {
            return type == RowType.FAILED && category != RowCategory.EXISTS;
        }
    }

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ROW = 1;

    private final Context context;
    private final ArrayList<Object> rows = new ArrayList<>();
    /**
     * Last progress (0 to 1) reported per resolved sound uid.
     */
    private final HashMap<String, Float> progress = new HashMap<>();
    private RowClickListener rowClickListener;

    public TransferListAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null or empty list adds nothing, not even its header.
     */
    public void addSection(List<JSONObject> items, String title, RowType type) {
        addFailedSection(items, title, type, RowCategory.OTHER);
    }

    /**
     * Like addSection, with the failure category of its rows. A section with the same title and
     * type as the one just before it shares that section's header.
     */
    public void addFailedSection(List<JSONObject> items, String title, RowType type, RowCategory category) {
        if (items == null || items.isEmpty()) {
            return;
        }

        HeaderRow lastHeader = null;
        for (int i = rows.size() - 1; i >= 0 && lastHeader == null; i--) {
            if (rows.get(i) instanceof HeaderRow) {
                lastHeader = (HeaderRow) rows.get(i);
            }
        }
        if (lastHeader == null || lastHeader.type != type || !lastHeader.title.equals(title)) {
            rows.add(new HeaderRow(title, type));
        }

        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.get(i);
            if (item != null) {
                rows.add(new ListRow(item, type, category));
            }
        }
        notifyDataSetChanged();
    }

    public void setRowClickListener(RowClickListener listener) {
        this.rowClickListener = listener;
    }

    /**
     * Redraws the list only when a row shows that sound.
     */
    public void updateProgress(String uid, float percent) {
        if (uid == null || uid.length() == 0) {
            return;
        }
        progress.put(uid, percent);

        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.get(i);
            if (row instanceof ListRow && uid.equalsIgnoreCase(MarketJsonParser.getResolvedUid(((ListRow) row).object))) {
                notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < rows.size()) {
            return rows.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (getItem(position) instanceof HeaderRow) ? VIEW_TYPE_HEADER : VIEW_TYPE_ROW;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Headers cannot be tapped or long-pressed.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItem(position) instanceof ListRow;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Object item = getItem(position);

        if (item instanceof HeaderRow) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.transfer_list_header, parent, false);
            }
            TextView title = view.findViewById(R.id.transfer_header_title);
            title.setText(((HeaderRow) item).title);
            return view;
        }

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.transfer_list_row, parent, false);
        }
        bindRow(view, (ListRow) item);
        return view;
    }

    private void bindRow(View view, final ListRow row) {
        TextView title = view.findViewById(R.id.transfer_row_title);
        TextView status = view.findViewById(R.id.transfer_row_status);
        ProgressBar progressBar = view.findViewById(R.id.transfer_row_progress);
        ImageView image = view.findViewById(R.id.transfer_row_image);

        JSONObject json = row.object;
        title.setText(MarketJsonParser.getLabelOrSoundLabel(json));

        // Rows are recycled: every path sets the status, the progress bar and the click state.
        progressBar.setVisibility(View.GONE);
        String statusText = "";
        switch (row.type) {
            case DOWNLOADING:
            case UPLOADING: {
                Float value = progress.get(MarketJsonParser.getResolvedUid(json));
                String verb = row.type == RowType.DOWNLOADING ? "Downloading" : "Uploading";
                progressBar.setVisibility(View.VISIBLE);
                // Unknown sizes report a negative progress: the bar then just spins.
                if (value == null || value < 0f) {
                    progressBar.setIndeterminate(true);
                    statusText = verb + "...";
                } else {
                    int percent = Math.round(Math.min(value, 1f) * 100f);
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(100);
                    progressBar.setProgress(percent);
                    statusText = String.format(Locale.US, "%s... %d%%", verb, percent);
                }
                break;
            }
            case QUEUED:
                statusText = "Waiting...";
                break;
            case DOWNLOADED: {
                String author = MarketJsonParser.getDisplayName(json);
                statusText = (author != null && author.length() > 0) ? author : "";
                break;
            }
            case UPLOADED:
                statusText = "Uploaded";
                break;
            case FAILED:
                statusText = row.isRetryable() ? "Upload failed. Tap to retry." : "This sound is already on the market.";
                break;
        }
        status.setText(statusText);
        status.setVisibility(statusText.length() > 0 ? View.VISIBLE : View.GONE);

        bindImage(image, json);

        if (row.isRetryable()) {
            view.setOnClickListener(v -> {
                if (rowClickListener != null) {
                    rowClickListener.onRowClick(row.object);
                }
            });
            // A clickable row handles its own touches; long-clickable keeps the list's context
            // menu (Delete) for it.
            view.setLongClickable(true);
        } else {
            // Left to the list's item click (sound details) and context menu.
            view.setOnClickListener(null);
            view.setClickable(false);
            view.setLongClickable(false);
        }
    }

    /**
     * Uploads carry the local path of their cover image; other sounds a server image URL.
     */
    private void bindImage(ImageView image, JSONObject json) {
        int size = (int) Utils.getPixelsForDensity(context, 48);
        MarketClient client = MarketClient.getInstance(context);

        String raw = MarketJsonParser.getRawImageUrl(json);
        if (raw != null && raw.length() > 0 && new File(raw).isFile()) {
            client.loadImageView(raw, true, size, size, -1, 0, R.drawable.default_sound, R.drawable.default_sound, image);
            return;
        }

        String url = MarketJsonParser.getImageUrl(json);
        if (url != null && url.length() > 0) {
            client.loadImage(url, size, size, -1, 0, R.drawable.default_sound, R.drawable.default_sound, image);
        } else {
            image.setImageResource(R.drawable.default_sound);
        }
    }
}
