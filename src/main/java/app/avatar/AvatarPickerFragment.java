/*
 * Shows a grid of avatar images and returns the one the user taps to the hosting activity.
 * onCreate fills the local list from AvatarData and asks AvatarData to refresh, with setAvatarList
 * as the callback. setAvatarUrls rebuilds the list as {"ImageUrl": url} objects and reloads;
 * requestData then hands that list to the base class instead of fetching anything. A tap on an
 * item with a non-empty URL sets RESULT_OK with the "avatarUrl" extra and finishes the activity.
 * The column count follows the display width and is recomputed when the configuration changes.
 */
package app.avatar;

import app.marketdata.MarketJsonParser;
import com.zenvira.whitenoise.market.WebClient.AvatarData;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.adapters.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import app.datacollection.PagedAdapter;
import app.datacollection.DataCollectionFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvatarPickerFragment extends DataCollectionFragment implements BaseRecyclerAdapter.OnItemClickListener
{
    /**
     * The chosen URL; while it is null or empty, finishWithResult reports a cancel.
     */
    private String avatarUrl = "";
    private final ArrayList<JSONObject> avatars = new ArrayList<>();

    private void finishWithResult()
    {
        Activity activity = getActivity();
        if (activity == null)
            return;

        if ((avatarUrl != null) && (avatarUrl.length() > 0))
        {
            Intent intent = new Intent();
            intent.putExtra("avatarUrl", avatarUrl);
            activity.setResult(Activity.RESULT_OK, intent);
        }
        else
        {
            activity.setResult(Activity.RESULT_CANCELED);
        }

        // The activity finishes in both cases, after its result is set.
        activity.finish();
    }

    private int calculateColumnCount()
    {
        Activity activity = getActivity();
        if (activity == null)
            return 4;

        // If 8 converts to 16 pixels and 100 to 200 pixels, a column is 16 * 2 + 200 = 232 pixels.
        // A 1080-pixel-wide display then gets 1080 / 232 = 4 columns, since integer division drops
        // the remainder.
        int paddingPixels = (int)Utils.getPixelsForDensity(activity, 8.0F);
        int widthPixels = paddingPixels * 2 + (int)Utils.getPixelsForDensity(activity, 100.0F);
        // A zero width would divide by zero, so the default of 4 is used instead.
        if (widthPixels == 0)
            return 4;

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels / widthPixels;
    }

    public static AvatarPickerFragment newInstance()
    {
        return new AvatarPickerFragment();
    }

    @Override
    protected void requestData(int offset, int limit, int cacheTime, boolean show)
    {
        if (isRequesting())
            return;

        super.requestData(offset, limit, cacheTime, show);
        if (show)
            showLoadingMessage("Loading avatars...", true);

        // The whole local list goes to onCacheResult, with the text to show when it is empty.
        // Offset and limit are used only in the base class call above.
        onCacheResult(this.avatars, false, true, "No avatars found.");
    }

    @Override
    protected void setupContent(View view, Bundle bundle)
    {
        // The fragment itself is passed as the adapter's PageLoader.
        AvatarAdapter adapter = new AvatarAdapter(getActivity(), this);
        adapter.setPageSize(60);
        adapter.setOnItemClickListener(this);
        // Stable ids rely on AvatarAdapter.getItemId, which hashes each image URL.
        adapter.setHasStableIds(true);
        setAdapter(adapter, false);
    }

    @Override
    protected void bindViews(View view, Bundle bundle)
    {
        int columnCount = calculateColumnCount();
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columnCount);
        setLayoutManager(layoutManager);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);

        GridLayoutManager layoutManager = (GridLayoutManager)getLayoutManager();
        // The cast holds because bindViews installs a GridLayoutManager. Only the span count is
        // changed.
        if (layoutManager != null)
            layoutManager.setSpanCount(calculateColumnCount());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setCacheAge(43200);
        setHasOptionsMenu(false);

        // The avatars come from AvatarData: the list it holds, then its cached copy (the list the
        // market client loaded at start).
        setAvatarList(AvatarData.getInstance().getAvatars());
        // setAvatarList is the refresh callback, so refreshed avatars replace the grid through the
        // same path as the first list.
        AvatarData.getInstance().refresh("", 86400, this::setAvatarList);
    }

    /**
     * Hands AvatarData's {"ImageUrl": url} items on to setAvatarUrls.
     */
    private void setAvatarList(List<JSONObject> list)
    {
        JSONArray urls = new JSONArray();
        // The list must not be null, or the loop throws.
        for (JSONObject avatar : list)
            urls.put(MarketJsonParser.getString(avatar, "ImageUrl"));
        setAvatarUrls(urls);
    }

    @Override
    public void onItemClicked(View view, int rawPosition)
    {
        Activity activity = getActivity();
        if (activity == null)
            return;

        JSONObject avatar = getAvatarAt(rawPosition);
        // A tap outside the adapter's items is ignored. So is a tap on an item whose URL is null
        // or empty, and the picker stays open.
        if (avatar == null)
            return;

        String imageUrl = MarketJsonParser.getImageUrl(avatar);
        if ((imageUrl != null) && (imageUrl.length() > 0))
        {
            avatarUrl = imageUrl;
            finishWithResult();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Pull-to-refresh is turned off; the list changes through setAvatarUrls instead.
        SwipeRefreshLayout layout = getRefreshLayout();
        if (layout != null)
            layout.setEnabled(false);
    }

    public JSONObject getAvatarAt(int rawPosition)
    {
        PagedAdapter<JSONObject> adapter = getAdapter();
        if (adapter == null)
            return null;

        // The raw click position is mapped to a data position and checked against the adapter's
        // item count before the item is read.
        int adapterPosition = adapter.toDataPosition(rawPosition);
        if ((adapterPosition < 0) || (adapterPosition >= adapter.getItemCount()))
            return null;

        return adapter.getItem(adapterPosition);
    }

    public void setAvatarUrls(JSONArray avatarUrlArray)
    {
        if (avatarUrlArray == null)
            return;

        // The list is replaced, not appended to. An entry that getString can't read is skipped,
        // and the rest still load.
        avatars.clear();
        for (int i = 0; i < avatarUrlArray.length(); i++)
        {
            try
            {
                String avatarUrl = avatarUrlArray.getString(i);
                JSONObject avatarObject = new JSONObject();
                avatarObject.put("ImageUrl", avatarUrl);
                avatars.add(avatarObject);
            }
            catch (Exception error)
            {

            }
        }

        // Reloads from offset 0 so the rebuilt list is loaded again from its first item.
        reloadData(0);
    }
}
