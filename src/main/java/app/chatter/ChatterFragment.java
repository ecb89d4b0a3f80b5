package app.chatter;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.zenvira.library.Log;
import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import java.util.List;

import app.datacollection.PageLoader;
import app.datacollection.PagedAdapter;
import app.datacollection.PreviewDataCollectionFragment;
import app.market.MarketUtils;
import app.marketdata.MarketJsonParser;

import org.json.JSONObject;

/**
 * The Chatter tab: the most recent comments across all sounds, paged from
 * MarketClient.fetchComments. Rows are feed cards (ChatterAdapter), the centred row previews its
 * sound, and a tap opens that sound's details at its comments.
 */
public class ChatterFragment extends PreviewDataCollectionFragment implements BaseRecyclerAdapter.OnItemClickListener, PageLoader {

	private static final String TAG = "ChatterFragment";
	private static final String EMPTY_TEXT = "No comments yet.";

	public ChatterFragment() {

	}

	/**
	 * As in the sibling feeds, a null result is passed on as a replace so the empty message can
	 * show.
	 */
	private void showResults(JSONObject result, boolean append, boolean cache, String emptyMessage) {
		if (result != null) {
			List<JSONObject> items = MarketJsonParser.arrayToList(MarketJsonParser.getJSONArrayFromResults(result));
			onCacheResult(items, append, cache, emptyMessage);
		} else {
			onCacheResult(null, false, cache, emptyMessage);
		}
	}

	@Override
	protected void requestData(int offset, int limit, int cacheTime, boolean show) {
		if (isRequesting()) return;
		super.requestData(offset, limit, cacheTime, show);
		if (show) {
			showLoadingMessage("Loading Chatter", true);
		}

		// A later page (a non-zero offset) appends; the first page, as on pull to refresh,
		// replaces the list.
		final boolean append = offset != 0;
		JSONObject cached = MarketClient.getInstance(getActivity()).fetchComments(offset, limit, new MarketClient.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				showResults(response, append, false, EMPTY_TEXT);
			}

			@Override
			public void onError(MarketClient.ApiException e) {
				Log.e(TAG, "Web client failed to get comments: " + e.getErrorMessage());
				String[] message = MarketUtils.getErrorMessagesFromInfo(getContext(), e, EMPTY_TEXT);
				showResults(null, append, false, message[1]);
			}
		}, cacheTime);
		showResults(cached, append, true, EMPTY_TEXT);
	}

	@Override
	protected void setupContent(View view, Bundle savedState) {
		ChatterAdapter adapter = new ChatterAdapter(view.getContext(), this);
		adapter.setPageSize(50);
		adapter.setOnItemClickListener(this);
		adapter.setHasStableIds(true);
		setAdapter(adapter, true);
	}

	@Override
	protected void bindViews(View view, Bundle savedState) {
		setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// Recent comments go stale quickly; pull to refresh always fetches.
		setCacheAge(5 * 60);
	}

	@Override
	public void onItemClicked(View view, int position) {
		PagedAdapter<JSONObject> adapter = getAdapter();
		int index = toDataIndex(position);
		if (adapter == null || index < 0) return;
		JSONObject comment = adapter.getItem(index);
		MarketUtils.showSoundDetailsComment(getActivity(), MarketJsonParser.getSoundUid(comment), false, true);
	}
}
