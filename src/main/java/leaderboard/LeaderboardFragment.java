/*
 * Shows a list of users ranked by one of six stats, with the stat picked from a sort dialog and a
 * filter taken from the fragment arguments. requestData calls MarketClient.fetchLeaderboard with
 * the category key, filter and cache time. Both the JSON returned directly and the later callback
 * result pass through showStats into onCacheResult, where the offset decides between replacing and
 * appending. selectedOption drives the request key, the adapter's statType and the help text. The
 * static helpers map the category constants to labels, request keys, icons and JSON stat names,
 * and the adapter uses them too.
 */
package leaderboard;

import com.zenvira.whitenoise.market.R;
import app.datacollection.DataCollectionFragment;
import app.market.MarketUtils;
import app.marketdata.MarketJsonParser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import org.json.JSONObject;

import java.util.List;

public class LeaderboardFragment extends DataCollectionFragment {

    /**
     * Holds one of the category constants 0 to 5, which is also the row index in the sort dialog
     * because getCategoryLabels lists the labels in constant order.
     */
    private int selectedOption = 0;
    /**
     * Read from the "filter" argument in onCreate (0 when absent) and passed unchanged to
     * fetchLeaderboard.
     */
    private int filter = 0;

    /**
     * A null context or an option outside 0 to 5 gives an empty string.
     */
    public static String getCategoryLabel(Context context, int option) {
        String label = "";
        if (context == null) return label;
        switch (option) {
            case LeaderboardFragment.USER_ZEN: label = context.getString(R.string.stat_zen); break;
            case LeaderboardFragment.USER_CREATIONS: label = context.getString(R.string.stat_creations); break;
            case LeaderboardFragment.USER_HEARTS: label = context.getString(R.string.stat_hearts); break;
            case LeaderboardFragment.USER_COMMENTS: label = context.getString(R.string.stat_comments); break;
            case LeaderboardFragment.USER_DOWNLOADS: label = context.getString(R.string.stat_downloads); break;
            case LeaderboardFragment.USER_MINUTES: label = context.getString(R.string.stat_minutes); break;
        }
        return label;
    }

    /**
     * A null stats object gives "" rather than a formatted zero; an unknown type reads a stat of 0
     * and formats that.
     */
    public static String getCategoryValue(JSONObject stats, int type) {
        if (stats == null) return "";
        long value = getCategoryStat(stats, type);
        return MarketUtils.formatCountShort(value);
    }

    /**
     * Returns null for a null context or an unknown type, and the adapter then sets a null
     * drawable on the icon view.
     */
    public static Drawable getCategoryIcon(Context context, int type) {
        Drawable icon = null;
        if (context == null) return icon;
        switch(type) {
            case LeaderboardFragment.USER_ZEN:
                icon = ContextCompat.getDrawable(context, R.drawable.ic_self_improvement_black_24dp);
                break;
            case LeaderboardFragment.USER_CREATIONS:
                icon = ContextCompat.getDrawable(context, R.drawable.ic_composition_24);
                break;
            case LeaderboardFragment.USER_HEARTS:
                icon = ContextCompat.getDrawable(context, R.drawable.ic_heart_24);
                break;
            case LeaderboardFragment.USER_COMMENTS:
                icon = ContextCompat.getDrawable(context, R.drawable.ic_chat_24);
                break;
            case LeaderboardFragment.USER_DOWNLOADS:
                icon = ContextCompat.getDrawable(context, R.drawable.ic_cloud_download_black_24dp);
                break;
            case LeaderboardFragment.USER_MINUTES:
                icon = ContextCompat.getDrawable(context, R.drawable.ic_baseline_timer_24);
                break;
        }
        return icon;
    }

    /**
     * These keys are the category names sent in the leaderboard request and differ in case from
     * the JSON stat names in getCategoryStat. The context is not read, except that a null context
     * yields an empty key.
     */
    public static String getCategoryKey(Context context, int option) {
        String key = "";
        if (context == null) return key;
        switch (option) {
            case LeaderboardFragment.USER_ZEN: key = "Zen"; break;
            case LeaderboardFragment.USER_CREATIONS: key = "MyUploads"; break;
            case LeaderboardFragment.USER_HEARTS: key = "Hearts"; break;
            case LeaderboardFragment.USER_COMMENTS: key = "Comments"; break;
            case LeaderboardFragment.USER_DOWNLOADS: key = "Downloads"; break;
            case LeaderboardFragment.USER_MINUTES: key = "Minutes"; break;
        }
        return key;
    }

    /**
     * The array order follows the constants 0 to 5, so the index the sort dialog reports equals
     * the constant; a null context returns null.
     */
    public static CharSequence[] getCategoryLabels(Context context) {
        if (context == null) return null;
        return new CharSequence[] {
                getCategoryLabel(context, LeaderboardFragment.USER_ZEN),
                getCategoryLabel(context, LeaderboardFragment.USER_CREATIONS),
                getCategoryLabel(context, LeaderboardFragment.USER_HEARTS),
                getCategoryLabel(context, LeaderboardFragment.USER_COMMENTS),
                getCategoryLabel(context, LeaderboardFragment.USER_DOWNLOADS),
                getCategoryLabel(context, LeaderboardFragment.USER_MINUTES),
        };
    }

    /**
     * An unknown option, or a null object, gives 0.
     */
    public static long getCategoryStat(JSONObject obj, int option) {
        if (obj == null) return 0;
        long stat = 0;
        switch (option) {
            case LeaderboardFragment.USER_ZEN: stat = MarketJsonParser.getUserStatLong(obj, "zen"); break;
            case LeaderboardFragment.USER_CREATIONS: stat = MarketJsonParser.getUserStatLong(obj, "myUploads"); break;
            case LeaderboardFragment.USER_HEARTS: stat = MarketJsonParser.getUserStatLong(obj, "hearts"); break;
            case LeaderboardFragment.USER_COMMENTS: stat = MarketJsonParser.getUserStatLong(obj, "comments"); break;
            case LeaderboardFragment.USER_DOWNLOADS: stat = MarketJsonParser.getUserStatLong(obj, "downloads"); break;
            case LeaderboardFragment.USER_MINUTES: stat = MarketJsonParser.getUserStatLong(obj, "minutes"); break;
        }
        return stat;
    }

    /**
     * The adapter's stat type is set before reloadData so that rows rebound by the reload show the
     * new stat. A single-choice dialog stays open after a tap, so it is dismissed here.
     */
    private void onSortSelected(DialogInterface dialog, int which) {
        selectedOption = which;
        LeaderboardAdapter adapter = (LeaderboardAdapter)getAdapter();
        if (adapter != null) adapter.setStatType(selectedOption);
        reloadData(getCacheAge());
        dialog.dismiss();
    }

    /**
     * Offset 0 replaces the list and any later page appends. cache is true only for the value
     * returned directly by fetchLeaderboard and false for callback results.
     */
    private void showStats(JSONObject obj, int offset, boolean cache, String noDataMessage) {
        // For example, offset 0 replaces the list and offset 20 appends to it.
        boolean append = offset != 0;
        if (obj != null) {
            // The results array is turned into a list of one JSONObject per user.
            List<JSONObject> items = MarketJsonParser.arrayToList(MarketJsonParser.getJSONArrayFromResults(obj));
            onCacheResult(items, append, cache, noDataMessage);
        } else {
            // A null response still passes the message on, so onCacheResult can show it.
            onCacheResult(null, append, cache, noDataMessage);
        }
    }

    /**
     * Stores the filter in the arguments so that onCreate can read it back after the fragment is
     * recreated.
     */
    public static LeaderboardFragment newInstance(int filter) {
        Bundle args = new Bundle();
        args.putInt("filter", filter);
        LeaderboardFragment fragment = new LeaderboardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void requestData(final int offset, final int limit, final int cacheTime, boolean show) {
        // Returns early while a request is running, before super is called, so a rejected call
        // changes nothing.
        if (isRequesting()) return;
        super.requestData(offset, limit, cacheTime, show);
        if (show) showLoadingMessage("Loading user stats...", true);
        // With a null activity the key is "" (see getCategoryKey).
        String key = getCategoryKey(getActivity(), selectedOption);
        MarketClient.ResponseCallback cb = new MarketClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("LeaderboardFragment", "WebClient successfully retrieved user stats.");
                // Callback results are passed with cache false and a message for an empty list.
                showStats(response, offset, false, "No user stats found.");
            }

            @Override
            public void onError(MarketClient.ApiException errorInfo) {
                Log.e("LeaderboardFragment", "WebClient failed to retrieve user stats with error: "+ errorInfo.getErrorMessage());
                // errors[1] is the message passed on to showStats; the default text is used when
                // no better message is found.
                String [] errors = MarketUtils.getErrorMessagesFromInfo(LeaderboardFragment.this.getContext(), errorInfo, "There was a problem fetching user stats.");
                showStats(null, offset, false, errors[1]);
            }
        };
        // Returns a JSONObject at once, which can be null, while cb runs later. The same offset
        // then reaches showStats twice, once per path.
        JSONObject response = MarketClient.getInstance(getActivity()).fetchLeaderboard(key, filter, cacheTime, cb);
        // The direct result carries an empty message, so only the callback path supplies the
        // no-data text.
        showStats(response, offset, true, "");
    }

    @Override
    protected void bindViews(View root, Bundle savedInstanceState) {
        LeaderboardAdapter adapter = new LeaderboardAdapter(root.getContext(), this);
        // Works because the adapter's getItemId returns stable per-user values.
        adapter.setHasStableIds(true);
        adapter.setPageSize(0);
        // Matches the adapter to the current selection whenever the views are rebuilt.
        adapter.setStatType(selectedOption);
        setAdapter(adapter, false);
    }

    @Override
    protected void setupContent(View root, Bundle savedInstanceState) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(root.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setLayoutManager(layoutManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // 60*60*24 = 86400; this age is what onSortSelected passes to reloadData.
        setCacheAge(60*60*24);
        Bundle args = getArguments();
        if (args != null) {
            filter = args.getInt("filter", 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.leaderboard_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_help) {
            // The help text is formatted with the label of the category currently selected.
            String helpMessage = String.format(getString(R.string.leaderboard_help), getCategoryLabel(getActivity(), selectedOption));
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.leaderboard_help_title);
            builder.setMessage(helpMessage);
            builder.setPositiveButton(R.string.menu_close, null);
            builder.create().show();
            return true;
        } else if (item.getItemId() == R.id.menu_item_sort) {
            CharSequence[] options = getCategoryLabels(getActivity());
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setTitle(R.string.menu_sort_title);
            // The current selection is pre-checked, and tapping a row calls onSortSelected with
            // that row's index.
            b.setSingleChoiceItems(options, selectedOption, this::onSortSelected);
            // The positive button is labelled cancel and has no listener, so it only closes the
            // dialog.
            b.setPositiveButton(R.string.cancel, null);
            b.create().show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        RecyclerView.Adapter adapter = getAdapter();
        if(adapter != null) {
            // Rebinding every row makes onBindViewHolder read each follow state again from
            // MarketFlags.
            adapter.notifyDataSetChanged();
        }
    }

    // category options
    public static final int USER_ZEN = 0;
    /**
     * These values are used as sort-dialog indexes, so they must stay contiguous from 0 and in the
     * same order as getCategoryLabels.
     */
    public static final int USER_CREATIONS = 1;
    public static final int USER_HEARTS = 2;
    public static final int USER_COMMENTS = 3;
    public static final int USER_DOWNLOADS = 4;
    public static final int USER_MINUTES = 5;
}
