/*
 * Shows a list of market sounds that either match a typed query or resemble a given sound. The
 * mode comes from the arguments read in onCreate: a non-empty recommend uid selects
 * recommendations, and anything else means search. Once the view exists, loadSounds asks the
 * shared MarketClient and shows any cached response at once. Callback results then flow through
 * showResults, either into the SoundAdapter or into a status message on the loading view. Tapping
 * a row opens that sound's details, and search() switches to query mode and reloads.
 */
package app.sounds;

import com.zenvira.whitenoise.market.R;
import app.marketdata.MarketJsonParser;

import app.market.MarketUtils;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.zenvira.library.views.LoadingView;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends ListFragment {

    /**
     * Set in onViewCreated and cleared in onDestroyView; showResults skips it while it is null.
     */
    private SoundAdapter adapter;
    /**
     * An empty or null value means search mode; see isSearchMode.
     */
    private String recommendUid = "";
    private String recommendTitle = "";
    /**
     * Null until onCreate reads arguments or search() sets it; loadSounds only sends a query when
     * it is non-empty.
     */
    private String query;

    /**
     * Hides the loading view and reveals the list, the counterpart of showStatus. It does nothing
     * when no view exists.
     */
    private void showList() {
        View rootView = getView();
        if (rootView == null) return;

        LoadingView loading = rootView.findViewById(R.id.loading_view);
        if (loading != null) {
            loading.setText("");
            loading.stopAnimating();
            loading.hide();
        }

        getListView().setVisibility(View.VISIBLE);
    }

    /**
     * Recommendation mode requires a non-empty uid. newRecommendInstance with an empty uid
     * therefore yields a search-mode fragment with no query.
     */
    private boolean isSearchMode() {
        return recommendUid == null || recommendUid.isEmpty();
    }

    /**
     * Returning false leaves the touch unconsumed, so the view still handles it after the keyboard
     * is hidden.
     */
    private boolean hideKeyboardOnTouch(View v, MotionEvent event) {
        MarketUtils.hideKeyboardFromWindow(getActivity());
        return false;
    }

    private void onSoundClicked(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's current items; getItem returns null for an
        // out-of-range position, and that null is passed on to the parser unchanged.
        JSONObject data = adapter.getItem(position);
        String uid = MarketJsonParser.getResolvedUid(data);

        MarketUtils.showSoundDetails(getActivity(), uid, false);
    }


    /**
     * uid must be non-null because isEmpty is called on it directly. With an empty uid no
     * arguments are stored, so the fragment starts in search mode with no query.
     */
    public static SearchFragment newRecommendInstance(String uid, String title) {
        SearchFragment fragment = new SearchFragment();

        if (!uid.isEmpty()) {
            Bundle bundle = new Bundle();

            bundle.putString("recommend_uid", uid);
            bundle.putString("recommend_title", title);
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    /**
     * A null or empty query stores no arguments, so the fragment opens in search mode and loads
     * nothing until search() is called.
     */
    public static SearchFragment newSearchInstance(String query) {
        SearchFragment fragment = new SearchFragment();

        if (query != null && !query.isEmpty()) {
            Bundle bundle = new Bundle();

            bundle.putString("search_query", query);
            fragment.setArguments(bundle);

        }

        return fragment;
    }

    /**
     * One callback serves both modes. On success the results array goes to showResults. On error
     * only the second message from getErrorMessagesFromInfo is passed, and showResults uses it
     * just as a flag and shows its own fixed text instead. If that message is empty, the call
     * falls through to the no-results status.
     */
    private void loadSounds() {
        MarketClient.ResponseCallback callback = new MarketClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject results) {
                JSONArray soundArray = MarketJsonParser.getJSONArrayFromResults(results);

                showResults(soundArray, null);
            }

            @Override
            public void onError(MarketClient.ApiException e) {
                String[] errorTexts = MarketUtils.getErrorMessagesFromInfo(getContext(), e, "There was a problem fetching sounds.");
                showResults(null, errorTexts[1]);
            }
        };

        MarketClient client = MarketClient.getInstance(getActivity());
        JSONObject cachedResponse = null;

        if (isSearchMode()) {
            // In search mode with an empty or null query no request is made and cachedResponse
            // stays null, so nothing on screen changes.
            if (query != null && !query.isEmpty()) {
                showStatus("Searching for " + query + " sounds...", true);
                cachedResponse = client.searchSounds(query, callback, 86400);
            }
        } else {
            showStatus("Searching for sounds similar to " + recommendTitle + "...", true);
            cachedResponse = client.fetchRecommendations(recommendUid, callback, 86400);
        }

        // if we have valid cached results, go ahead and display them now
        if (cachedResponse != null) {
            // showResults replaces the adapter's items on each call, so later results from the
            // callback overwrite this cached list rather than adding to it.
            JSONArray soundArray = MarketJsonParser.getJSONArrayFromResults(cachedResponse);
            showResults(soundArray, null);
        }
    }

    /**
     * Shows text on the loading view, with or without animation, and removes the list from layout
     * with GONE; showList reverses both.
     */
    private void showStatus(String text, boolean isLoading) {
        View rootView = getView();
        if (rootView == null) return;

        LoadingView loading = rootView.findViewById(R.id.loading_view);
        if (loading != null) {
            loading.setText(text);
            loading.show();

            if (isLoading) {
                loading.startAnimating();
            } else {
                loading.stopAnimating();
            }
        }

        getListView().setVisibility(View.GONE);
    }

    /**
     * Any non-empty errorText replaces the list with a fixed retry message, and the text itself is
     * not shown. Entries the parser returns as null are skipped, so an array of three where one
     * cannot be read yields two rows.
     */
    public void showResults(JSONArray sounds, String errorText) {
        if (errorText != null && !errorText.isEmpty()) {
            showStatus("There was a problem getting search results. Please try again.", false);
            return;
        }

        ArrayList<JSONObject> searchResults = new ArrayList<>();
        if (sounds != null && sounds.length() > 0) {
            for (int i = 0; i < sounds.length(); i++) {
                JSONObject obj = MarketJsonParser.getJSONObjectFromArray(sounds, i);
                if (obj != null) {
                    searchResults.add(obj);
                }
            }
        }

        // With no adapter the items are dropped, but the status or list visibility below is still
        // updated.
        if (adapter != null) {
            adapter.setItems(searchResults);
        }

        // The empty-state message depends on the mode. For example, the query rain gives "No
        // Search Results for", a line break, then 'rain' in quotes.
        if (searchResults.isEmpty()) {
            if (isSearchMode()) {
                showStatus("No Search Results for \n'" + query + "'", false);
            } else {
                showStatus("No similar sounds found for \n'" + recommendTitle + "'", false);
            }
        } else {
            showList();
        }
    }

    /**
     * A null query becomes empty, which loadSounds treats as nothing to search. Because
     * recommendUid is cleared, isSearchMode stays true for this and every later load.
     */
    public void search(String query) {
        this.query = (query == null) ? "" : query;
        recommendUid = ""; // a typed search leaves "similar sounds" mode
        loadSounds();
    }

    //------------------------------------------------------------------
    //
    // Lifecycle Methods
    //
    //------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments exist only when a factory method stored them. Otherwise the fields keep their
        // defaults: empty uid and title, and a null query.
        Bundle bundle = getArguments();
        if (bundle != null) {
            recommendUid = bundle.getString("recommend_uid", "");
            recommendTitle = bundle.getString("recommend_title", "");
            query = bundle.getString("search_query", "");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recommend, container, false);

        // The keyboard-hiding touch listener is chosen once, from the mode at view creation; a
        // later call to search() does not add it.
        if (isSearchMode()) {
            view.setOnTouchListener((v, e) -> hideKeyboardOnTouch(v, e));
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the adapter lets showResults skip it once the view is gone, while the fragment
        // instance itself may remain.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fresh adapter is made for each created view. loadSounds runs only after the list has
        // that adapter and its click listener, so any cached results shown at once have a list to
        // fill.
        adapter = new SoundAdapter(getContext());
        ListView listView = getListView();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) -> onSoundClicked(parent, v, position, id));

        loadSounds();
    }
}
