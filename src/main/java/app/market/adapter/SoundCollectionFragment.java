/*
 * Shows a paged list or grid of sound items from the market client, choosing the fetch call from
 * the "query" argument and the "param" category. requestData shows the value the fetch call
 * returns at once, and shows any later callback result, both through showResults into
 * onCacheResult, which then recomputes the grid columns. In grid mode updateColumnCount sets the
 * span count and item height from the display metrics; it runs after each result, on configuration
 * change and once after the first layout. Taps open sound details, and the list's action row
 * handles comment, favorite and share. MarketFlags updates, heard only between onStart and onStop,
 * rebind the matching visible row.
 */
package app.market.adapter;

import com.zenvira.whitenoise.market.R;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.MarketClient;
import com.zenvira.whitenoise.market.WebClient.MarketFlags;

import java.io.Serializable;
import java.util.List;

import app.datacollection.JsonFeedAdapter;
import app.datacollection.PageLoader;
import app.datacollection.PagedAdapter;
import app.datacollection.PreviewDataCollectionFragment;
import app.market.MarketUtils;
import app.marketdata.MarketJsonParser;

import org.json.JSONObject;

public class SoundCollectionFragment extends PreviewDataCollectionFragment
        implements BaseRecyclerAdapter.OnItemClickListener,
        BaseRecyclerAdapter.OnItemLongClickListener,
        PageLoader,
        JsonFeedAdapter.OnActionClickListener,
        MarketFlags.FlagListener {

    /**
     * View modes come from the "view_mode" argument; grid mode swaps the adapter and layout
     * manager and turns off preview playback and autoplay.
     */
    public static int VIEW_MODE_LIST = 0;
    public static int VIEW_MODE_GRID = 1;

    private int viewMode = VIEW_MODE_LIST;
    /**
     * Selects the fetch call in requestData: "tag", "feed" or "user"; any other value fetches
     * nothing and shows an empty result.
     */
    private String query = "";
    /**
     * Holds the tag slug or user id for the "tag" and "user" queries; requestData needs a
     * non-empty String here and shows an empty result otherwise.
     */
    private Serializable category = null;
    private String emptyText = "";

    public SoundCollectionFragment() {

    }

    /**
     * Arguments go into a Bundle so they are read back in onCreate after the fragment is
     * recreated; no view mode is stored, so instances made here start in list mode.
     */
    public static SoundCollectionFragment newInstance(String query, Serializable param, String emptyText) {
        Bundle bun = new Bundle();
        bun.putString("query", query);
        bun.putSerializable("param", param);
        bun.putString("empty", emptyText);

        SoundCollectionFragment f = new SoundCollectionFragment();
        f.setArguments(bun);
        return f;
    }

    /**
     * A non-zero offset appends to the shown items and zero replaces them. A null result is
     * always passed on as a replace, so the empty message can show.
     */
    private void showResults(JSONObject result, int offset, boolean cache, String emptyMessage) {
        if (result != null) {
            List<JSONObject> items = MarketJsonParser.arrayToList(MarketJsonParser.getJSONArrayFromResults(result));
            onCacheResult(items, offset != 0, cache, emptyMessage);
        } else {
            onCacheResult(null, false, cache, emptyMessage);
        }
    }

    /**
     * Rebinds the row whose holder label equals uid, scanning only the children attached to the
     * RecyclerView; rows off screen are left alone and show the change when they are next bound.
     */
    private void refreshVisibleItem(String uid) {
        if (uid == null || uid.length() == 0) return;

        PagedAdapter<JSONObject> adapter = getAdapter();
        RecyclerView rv = getRecyclerView();
        if (rv != null && adapter != null) {
            for (int i = 0; i < rv.getChildCount(); i++) {
                View child = rv.getChildAt(i);
                RecyclerView.ViewHolder holder = rv.getChildViewHolder(child);

                if (holder instanceof JsonFeedAdapter.FeedViewHolder) {
                    JsonFeedAdapter.FeedViewHolder fvh = (JsonFeedAdapter.FeedViewHolder) holder;
                    // The list adapter stores each row's resolved uid in labelText and clears it
                    // on the load-more row, so only real items can match.
                    if (fvh.labelText != null && fvh.labelText.equals(uid)) {
                        // The adapter position is mapped with toItemIndex, and a negative result
                        // skips the notify.
                        int dp = toItemIndex(fvh.getAdapterPosition());
                        if (dp >= 0) {
                            adapter.notifyItemChanged(dp);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the list row's action buttons. The tapped row is first resolved back to its item and
     * uid, and nothing happens if the fragment is detached, the adapter or item is missing, or the
     * item has no uid.
     */
    @Override
    public void onActionClick(JsonFeedAdapter.FeedViewHolder holder, @IdRes int actionId) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        PagedAdapter<JSONObject> adapter = getAdapter();
        if (adapter == null) return;
        int position = toDataIndex(holder.getAdapterPosition());
        JSONObject item = adapter.getItem(position);
        if (item == null) return;
        String uid = MarketJsonParser.getResolvedUid(item);
        if (uid == null || uid.length() == 0) return;

        if (actionId == R.id.toolbar_item_comment) {
            MarketUtils.showSoundDetailsComment(activity, uid, false, true);
        } else if (actionId == R.id.toolbar_item_favorite) {
            // Favoriting needs the device online and a non-guest login; either failure shows a
            // prompt or the login screen and leaves the flag untouched.
            if (MarketUtils.isOnline() == false) {
                Utils.showAlert(getActivity(), "Oops!", "Make sure the device is online and then try again.");
                return;
            }
            LoginManager manager = LoginManager.getInstance(getActivity());

            if (!manager.isLoggedIn() || manager.isGuest()) {
                MarketUtils.showLogin(getActivity(), false);
                return;
            }

            MarketFlags flags = MarketFlags.getInstance(getActivity());
            // The result is used as the new state, so the points animation plays only when a
            // favorite is added, not when it is removed.
            boolean faved = flags.toggleFavorite(1, item, null);
            if (faved) {
                MarketUtils.showPointsAnimation(1, holder.footerContainer);
            }

            // The icon is set directly on the holder instead of rebinding the row, so it changes
            // at once.
            holder.footerIcon.setImageDrawable(flags.getPlainIcon(faved));
        } else if (actionId == R.id.toolbar_item_share) {
            MarketUtils.shareSound(activity, item);
        } else {
            Log.w("SoundCollectionFragment", "Unknown toolbar item clicked: " + actionId);
        }
    }

    /**
     * Preview playback and autoplay are both limited to list mode, on top of the base class's own
     * checks.
     */
    @Override
    protected boolean canPlayPreview() {
        return super.canPlayPreview() && viewMode == VIEW_MODE_LIST;
    }

    @Override
    protected boolean isAutoPlayAllowed() {
        return super.isAutoPlayAllowed() && viewMode == VIEW_MODE_LIST;
    }

    /**
     * Converts the clicked adapter position through toDataPosition and returns null when the
     * adapter is missing or the result falls outside 0 to getItemCount()-1.
     */
    public JSONObject getItemAt(int position) {
        PagedAdapter<JSONObject> adapter = getAdapter();
        if (adapter == null) return null;
        int dp = adapter.toDataPosition(position);

        if (dp >= 0 && dp < adapter.getItemCount()) {
            return adapter.getItem(dp);
        }
        return null;
    }

    /**
     * Only grid mode is resized. For example, a 1080x1920 display with 30 items gives itemArea
     * 1720*1080/24 = 77400 and side 278, so 3 columns of 360; at 480 dpi the density test gives
     * 0.75, dropping to 2 columns of 540, and 30 is not under (1920/540)*2/4 = 1, so span 2 and
     * height 540 are applied.
     */
    protected void updateColumnCount() {
        Activity activity = getActivity();
        if (activity == null) return;

        if (viewMode == VIEW_MODE_GRID) {
            // These casts rely on bindViews and setupContent having built the grid manager and
            // grid adapter for the same viewMode.
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) getLayoutManager();
            SoundGridAdapter adapter = (SoundGridAdapter) getAdapter();

            if (adapter != null && layoutManager != null) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int height = displayMetrics.heightPixels;
                int width = displayMetrics.widthPixels;

                // Split the usable screen area among at most 24 items to find
                // the area each item should take when sized equally.
                int prefTotal = 24;
                // 200 pixels of height are set aside before dividing; when the remaining area is
                // 100 or less, nothing is changed.
                float areaFill = (float) ((height - 200) * width);
                if (areaFill > 100.0f) {
                    int itemCount = adapter.getItemCount();
                    // An empty adapter counts as one item, which avoids dividing by zero; fewer
                    // than 24 items gives each a larger share and so fewer, wider columns.
                    if (itemCount < 1) itemCount = 1;
                    float itemArea = (areaFill / Math.min(prefTotal, itemCount));

                    // Now we take the total bounds and calculate the number of items that
                    // can fit across the screen
                    int columnLength = (int) Math.sqrt(itemArea);
                    // Counts of 0, 1 or 2 all become 2 and anything over 5 becomes 5, so the span
                    // always ends between 2 and 5.
                    int columnCount = width / columnLength;
                    if (columnCount < 3) columnCount = 2;
                    if (columnCount > 5) columnCount = 5;
                    int columnWidth = width / columnCount;

                    // Now since we have the column count and the width of each item
                    // calculate the remaining width and fill it in by evenly distributing
                    // the remaining width.
                    int remainWidth = width - (columnCount * columnWidth);
                    // Remainder pixels are spread back over the columns in integer math; with
                    // width 1000 and 3 columns, 333 each leaves 1, and 1/3/3 adds 0.
                    columnWidth += (remainWidth / columnCount / columnCount);
                    int columnHeight = columnWidth;
                    // Column width in pixels divided by densityDpi is the column width in inches;
                    // under 0.85 inch with more than two columns, one column is dropped and the
                    // widths are redone.
                    float density = (float) (width / columnCount) / displayMetrics.densityDpi;
                    if (density < 0.85 && columnCount > 2) {
                        // Drop the column count by one, and distribute the
                        // remaining width.
                        columnCount--;
                        columnWidth = width / columnCount;
                        remainWidth = width - (columnCount * columnWidth);
                        columnWidth += (remainWidth / columnCount / columnCount);
                        columnHeight = columnWidth;
                    }

                    // With only a few items compared to what fits on screen,
                    // make each item half the screen width.
                    if (adapter.getItemCount() < (height / columnHeight) * columnCount / 4) {
                        // This runs when the item count is under a quarter of the cells that fit
                        // on one screen; only the item height changes to half the screen width,
                        // since the span count set below still decides cell width.
                        columnWidth = width / 2;
                        columnHeight = columnWidth;
                    }

                    layoutManager.setSpanCount(columnCount);
                    adapter.setItemHeight(columnHeight);
                }
            }
        }
    }

    @Override
    protected void requestData(int offset, int limit, int cacheTime, boolean show) {
        // A request already running makes this call return at once; otherwise the base call runs
        // first, and the loading message appears only for requests marked show.
        if (isRequesting()) return;
        super.requestData(offset, limit, cacheTime, show);
        if (show) {
            showLoadingMessage("Downloading Sounds", true);
        }

        // The fetch call may return cached data right away and also report through the listener
        // later. The returned value is shown first with cache set. A null return, or an unknown
        // query, shows an empty result.
        JSONObject result = null;
        // Both callbacks pass the captured offset so a later page still appends; an error passes a
        // null result, which replaces the content and shows the second message from
        // getErrorMessagesFromInfo.
        MarketClient.ResponseCallback listener = new MarketClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("SoundCollectionFragment", "Web client successfully retrieved items");
                showResults(response, offset, false, emptyText);
            }

            @Override
            public void onError(MarketClient.ApiException e) {
                Log.e("SoundCollectionFragment", "Web client failed to get catalog: " + e.getErrorMessage());
                String message[] = MarketUtils.getErrorMessagesFromInfo(getContext(), e, emptyText);
                showResults(null, offset, false, message[1]);
            }
        };

        MarketClient client = MarketClient.getInstance(getActivity());
        // A "tag" slug of "recent" fetches the unfiltered item list; any other slug is sent as a
        // tag filter.
        if ("tag".equals(query)) {
            if (!(category instanceof String) || ((String) category).length() == 0) {
                Log.w("SoundCollectionFragment", "No category provided for sounds fragment.");
                showResults(null, offset, false, "");
                return;
            }

            String slug = (String) category;
            if ("recent".equals(slug)) {
                result = client.fetchItems(offset, limit, listener, cacheTime);
            } else {
                result = client.fetchItemsByTag(offset, limit, slug, listener, cacheTime);
            }
        } else if ("feed".equals(query)) {
            // The "feed" query needs no category.
            result = client.fetchUserFeed(offset, limit, listener, cacheTime);
        } else if ("user".equals(query)) {
            if (!(category instanceof String) || ((String) category).length() == 0) {
                Log.w("SoundCollectionFragment", "No category provided for sounds fragment.");
                showResults(null, offset, false, "");
                return;
            }

            String slug = (String) category;
            result = client.fetchUserItems(slug, offset, limit, listener, cacheTime);
        }

        // Reached for every query except the two branches above that return early on a missing
        // category, so even a null fetch return is shown with cache set.
        showResults(result, offset, true, emptyText);
    }

    @Override
    protected void setupContent(View view, Bundle savedState) {
        PagedAdapter<JSONObject> adapter;

        // The grid adapter gets a page size of 60 and no action listener; the list adapter gets 50
        // and also sends its row buttons to onActionClick.
        if (viewMode == VIEW_MODE_GRID) {
            adapter = new SoundGridAdapter(getActivity(), this);
            adapter.setPageSize(60);
            adapter.setOnItemClickListener(this);
            adapter.setOnItemLongClickListener(this);
        } else {
            SoundListAdapter listAdapter = new SoundListAdapter(view.getContext(), this);
            listAdapter.setPageSize(50);
            listAdapter.setOnItemClickListener(this);
            listAdapter.setOnActionClickListener(this);
            listAdapter.setOnItemLongClickListener(this);
            adapter = listAdapter;
        }

        // Stable ids are set before setAdapter because RecyclerView refuses this change once the
        // adapter has registered observers.
        adapter.setHasStableIds(true);
        setAdapter(adapter, true);
    }

    @Override
    protected void bindViews(View view, Bundle savedState) {
        // The grid starts at 3 spans; updateColumnCount replaces this once the display size and
        // item count are known.
        if (viewMode == VIEW_MODE_GRID) {
            setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        } else {
            setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        }
    }

    @Override
    protected void onCacheResult(List<JSONObject> results, boolean append, boolean cache, String emptyMessage) {
        // Column sizing depends on the item count, so it is recomputed after every cached or fresh
        // result.
        super.onCacheResult(results, append, cache, emptyMessage);
        updateColumnCount();
    }

    /**
     * Both flag callbacks rebind the visible row for uid, so fetched or changed favorite data
     * shows without reloading the page.
     */
    @Override
    public void onFlagsFetched(String uid, JSONObject info) {
        refreshVisibleItem(uid);
    }

    @Override
    public void onFlagsApplied(String uid, JSONObject info) {
        refreshVisibleItem(uid);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A rotation changes the display width and height, so the grid is resized.
        super.onConfigurationChanged(newConfig);
        updateColumnCount();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setHasOptionsMenu(true);
        setCacheAge(86400);
        Bundle args = getArguments();

        if (args != null) {
            // Bundle.getString returns the default when the key is absent or mapped to null, so a
            // null empty text from newInstance still gives the default message.
            viewMode = args.getInt("view_mode", VIEW_MODE_LIST);
            query = args.getString("query", "");
            category = args.getSerializable("param");
            emptyText = args.getString("empty", "No Sounds Loaded.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View rootView = super.onCreateView(inflater, container, savedState);
        if (rootView == null) return null;
        // The listener sizes the grid after the first layout pass and then removes itself, so it
        // runs only once per created view.
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateColumnCount();
                v.removeOnLayoutChangeListener(this);
            }
        });
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_social, menu);
    }

    @Override
    public void onItemClicked(View view, int position) {
        JSONObject item = getItemAt(position);
        if (item == null) return;

        String uid = MarketJsonParser.getResolvedUid(item);
        if (uid != null && uid.length() > 0) {
            MarketUtils.showSoundDetails(getActivity(), uid, false);
        }
    }

    @Override
    public boolean onItemLongClicked(View view, int position) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        int id = item.getItemId();
        // The share URL is a template: "{host}" becomes the base URL, and for a tag query with a
        // non-empty category the path /tag/ plus the slug is used and the message names the tag's
        // label.
        if (id == R.id.toolbar_item_share_largest) {
            String url = "{host}";
            String alt = "White Noise Market sounds can be downloaded for free!";

            if ("tag".equalsIgnoreCase(query)) {
                // Share category
                String category = (String) this.category;

                if (category != null && category.length() > 0) {
                    Log.d("SoundCollectionFragment", "Share button pressed for category: " + category);
                    String categoryName = MarketUtils.getTagLabel(category);
                    url = "{host}/tag/{uid}";
                    url = url.replace("{host}", MarketClient.resolveBaseUrl(getActivity()));
                    url = url.replace("{uid}", category);
                    alt = "White Noise Market " + categoryName + " sounds can be downloaded for free!";
                    MarketUtils.shareText(getActivity(), "White Noise Market", alt, url);
                    return true;
                }
            }

            // Share all
            Log.d("SoundCollectionFragment", "Share button pressed with no category.");
            // Reached for non-tag queries or an empty category; shares the bare base URL with the
            // generic message.
            url = url.replace("{host}", MarketClient.resolveBaseUrl(getActivity()));
            MarketUtils.shareText(getActivity(), "White Noise Market", alt, url);
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listening only between onStart and onStop keeps flag updates from rebinding rows while
        // the fragment is stopped; the remove in onStop pairs with this add.
        MarketFlags flags = MarketFlags.getInstance(getActivity());
        flags.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MarketFlags flags = MarketFlags.getInstance(getActivity());
        flags.removeListener(this);
    }
}
