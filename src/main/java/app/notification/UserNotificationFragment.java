/*
 * Fragment listing the user's notifications in a vertical `RecyclerView` backed by
 * `UserNotificationsAdapter`. `requestData` asks `MarketClient` for the notifications. It shows
 * any cached JSON at once and then shows the network result or an error message when the callback
 * fires. Both paths end in `displayNotifications`, which turns the JSON results array into a list
 * for `onCacheResult`. The options menu adds a help dialog.
 */
package app.notification;

import app.market.MarketUtils;
import app.marketdata.MarketJsonParser;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import app.datacollection.DataCollectionFragment;

import java.util.List;

import org.json.JSONObject;

public class UserNotificationFragment extends DataCollectionFragment {
    /**
     * Static entry point so the anonymous response callback can reach the private display method
     * on this fragment.
     */
    static void updateNotifications(UserNotificationFragment fragment, JSONObject json, int start, boolean cache, String noDataMessage) {
        fragment.displayNotifications(json, start, cache, noDataMessage);
    }

    /**
     * A null JSON passes a null list, which leaves `noDataMessage` as the text to show. `start !=
     * 0` tells `onCacheResult` whether this is a page after the first.
     */
    private void displayNotifications(JSONObject json, int start, boolean cache, String noDataMessage) {
        if(json != null) {
            List<JSONObject> items = MarketJsonParser.arrayToList(MarketJsonParser.getJSONArrayFromResults(json));
            onCacheResult(items, start != 0, cache, noDataMessage);
        }
        else {
            onCacheResult(null, start != 0, cache, noDataMessage);
        }
    }

    @Override
    protected void requestData(int start, int size, int cacheTime, boolean isLoadCall) {
        // Overlapping requests are dropped; the check comes before the base call, so a rejected
        // request leaves base-class state unchanged.
        if(isRequesting()) {
            //Already requesting so abort.
            return;
        }

        super.requestData(start, size, cacheTime, isLoadCall);
        // The loading message appears only for load calls; other requests update the list without
        // it.
        if(isLoadCall) {
            showLoadingMessage("Loading your notifications...", true);
        }

        // The returned cached object is shown right away as the cached result. The callback later
        // delivers the network result, or errors[1] as the empty-list message.
        JSONObject cacheObject = MarketClient.getInstance(getActivity()).fetchUserNotifications(cacheTime, new MarketClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                Log.d("UserNotificationFragment", "WebClient successfully retrieved user notifications.");
                updateNotifications(UserNotificationFragment.this, result, start, false, "You have no notifications.");
            }

            @Override
            public void onError(MarketClient.ApiException ex) {
                Log.e("UserNotificationFragment", "WebClient failed to retrieve user notifications with error: " + ex.getErrorMessage());
                // The fallback text is passed for the case where the exception carries no usable
                // message; the second entry of the result is the one shown.
                String[] errors = MarketUtils.getErrorMessagesFromInfo(UserNotificationFragment.this.getContext(), ex, "There was a problem fetching your notifications.");
                updateNotifications(UserNotificationFragment.this, null, start, false, errors[1]);
            }
        });

        // The cached object may be null, which shows the no-data state until the network callback
        // delivers results.
        displayNotifications(cacheObject, start, true, "You have no notifications.");
    }

    @Override
    protected void setupContent(View root, Bundle savedInstanceState) {
        // The fragment itself is the page loader, so the adapter's page requests come back to
        // `requestData`.
        UserNotificationsAdapter adapter = new UserNotificationsAdapter(root.getContext(), this);
        // Stable ids rely on the adapter's `getItemId`, which hashes each notification's fields.
        adapter.setHasStableIds(true);
        adapter.setPageSize(0);
        setAdapter(adapter, false);
    }

    @Override
    protected void bindViews(View root, Bundle savedInstanceState) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(root.getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        setLayoutManager(layoutManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); //Allow help menu
        setCacheAge(60 * 60);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.activity_push, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The help item opens an About dialog and consumes the event; any other item goes to the
        // base class.
        if(id == R.id.action_help) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.about_notifications_title);
            builder.setMessage(R.string.about_notifications_content);
            builder.setPositiveButton(R.string.ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
