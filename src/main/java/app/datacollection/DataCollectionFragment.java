/*
 * An abstract fragment that shows a RecyclerView list with pull-to-refresh and a loading view, and
 * acts as the PageLoader for its PagedAdapter. The adapter asks for pages through requestPage,
 * which calls requestData. Results come back through onCacheResult and onDataLoaded, which feed
 * the adapter and switch between the list and a message. The requesting flag is set in requestData
 * and cleared in onCacheResult or stopRefreshing, and it blocks overlapping requests. Subscription
 * broadcasts and login events are watched from onCreate to onDestroy; for a subscriber, the
 * adapter is applied again with native ads turned off.
 */
package app.datacollection;

import com.zenvira.whitenoise.market.R;
import ads.mediation.NativeAdHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.market.MarketUtils;

import com.zenvira.library.Log;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.LoadingView;
import com.zenvira.library.views.adapters.SpacingItemDecoration;
import com.zenvira.whitenoise.market.BaseMarketApp;
import com.zenvira.whitenoise.market.WebClient.LoginManager;

import java.util.List;

import org.json.JSONObject;

public abstract class DataCollectionFragment extends Fragment implements PageLoader {
    /**
     * Rows shown in the list. It may be set before the view exists, and onViewCreated attaches it
     * then.
     */
    private PagedAdapter<JSONObject> adapter;
    /**
     * Passed by requestPage to requestData as the cache time; subclasses change it with
     * setCacheAge.
     */
    private int cacheAge = 86400;
    private RecyclerView.LayoutManager layoutManager;
    private LoadingView loadingView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * True from requestData until onCacheResult or stopRefreshing. While it is set, refresh pulls,
     * page requests and scroll-triggered loads are ignored.
     */
    private boolean requesting = false;
    /**
     * Kept so that reloadIfSubscribed and onViewCreated apply the adapter again with the same ad
     * choice.
     */
    private boolean nativeAdsEnabled = false;
    private SubscriptionReceiver subscriptionReceiver;

    /**
     * Listens for local broadcasts of the subscription-updated action. It is registered in
     * onCreate and removed in onDestroy.
     */
    private class SubscriptionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("com.zenvira.SUBSCRIPTION_UPDATED")) {
                DataCollectionFragment.this.reloadIfSubscribed();
            }
        }
    }

    /**
     * Login status and login success both check the subscription again; login errors are ignored.
     */
    private final LoginManager.LoginListener webListener = new LoginManager.LoginListener() {
        @Override
        public void onLoginStatus(int status) {
            DataCollectionFragment.this.reloadIfSubscribed();
        }

        @Override
        public void onLoginError(int status, String reason) {
        }

        @Override
        public void onLoginSuccess() {
            DataCollectionFragment.this.reloadIfSubscribed();
        }
    };

    /**
     * Running setAdapter again on the same adapter lets it turn native ads off once the user is a
     * subscriber. For anyone else nothing changes.
     */
    private void reloadIfSubscribed() {
        if (LoginManager.getInstance(BaseMarketApp.getInstance()).isSubscriber()) {
            setAdapter(getAdapter(), this.nativeAdsEnabled);
        }
    }

    /**
     * A pull while a request is in flight starts nothing new; stopRefreshing later hides the
     * spinner.
     */
    private void OnRefresh() {
        if (isRequesting()) {
            return;
        }
        startSwipeRefresh();
    }

    /**
     * The local broadcast manager needs an attached activity, so without one nothing is
     * registered. The receiver is created only once, but the login listener is added on every
     * call.
     */
    private void registerSubscriptionListeners() {
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }
        if (this.subscriptionReceiver == null) {
            this.subscriptionReceiver = new SubscriptionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zenvira.SUBSCRIPTION_UPDATED");
            LocalBroadcastManager.getInstance(context).registerReceiver(this.subscriptionReceiver, filter);
        }
        LoginManager.getInstance(BaseMarketApp.getInstance()).addListener(this.webListener);
    }

    private void unregisterSubscriptionListeners() {
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }
        if (this.subscriptionReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this.subscriptionReceiver);
            this.subscriptionReceiver = null;
        }
        LoginManager.getInstance(BaseMarketApp.getInstance()).removeListener(this.webListener);
    }

    /**
     * The page goes to the adapter before the view check, so the data is kept even when the view
     * is gone; the UI changes only while a view exists. The message replaces the list only when
     * the adapter is empty and a message was given. For example, an empty result with message text
     * shows that text without animation, while a null message always shows the list.
     */
    protected void onDataLoaded(List<JSONObject> data, boolean append, String noDataMessage) {
        PagedAdapter<JSONObject> pagedAdapter = this.adapter;
        if (pagedAdapter != null) {
            pagedAdapter.onPageResult(data, append);
        }
        if (!isViewReady()) {
            return;
        }
        stopRefreshing();
        if ((pagedAdapter != null && pagedAdapter.getDataCount() != 0) || noDataMessage == null) {
            showContent();
        } else {
            showLoadingMessage(noDataMessage, false);
        }
    }

    /**
     * Returns -1 when there is no layout manager or it is of another kind. For a staggered grid it
     * takes the highest of the per-span positions: spans at 7 and 9 give 9.
     */
    protected int findLastVisiblePosition() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        int value = -1;
        if (layoutManager == null) {
            return -1;
        }
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            return linearLayoutManager.findLastVisibleItemPosition();
        }
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager gridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            int[] positions = gridLayoutManager.findLastVisibleItemPositions(null);
            for (int index = 0; index < positions.length; index++) {
                if (positions[index] > value) {
                    value = positions[index];
                }
            }
        }
        Log.d("DataCollectionFragment", "Failed to find last visible item position.");
        return value;
    }

    /**
     * Ends a request cycle: it shows the list, hides the refresh spinner, halts any fling and
     * clears requesting. Without a view nothing changes, including the requesting flag.
     */
    protected void stopRefreshing() {
        if (isViewReady()) {
            showContent();
            this.refreshLayout.setRefreshing(false);
            this.recyclerView.stopScroll();
            this.requesting = false;
        }
    }

    /**
     * Returns -1 when the adapter item at this index is a native ad item. Otherwise it returns the
     * index unchanged, which also happens when there is no adapter.
     */
    public int toItemIndex(int dataIndex) {
        PagedAdapter<JSONObject> adapter = getAdapter();
        if (adapter == null) {
            return dataIndex;
        }
        JSONObject o = adapter.getItem(dataIndex);
        if (NativeAdHelper.isAdItem(o)) {
            return -1;
        }
        return dataIndex;
    }

    /**
     * Ad rows and any index outside the data range give -1, after mapping through the adapter's
     * toDataPosition.
     */
    public int toDataIndex(int itemIndex) {
        PagedAdapter<JSONObject> adapter = getAdapter();
        if (adapter == null) {
            return -1;
        }
        int dataIndex = adapter.toDataPosition(toItemIndex(itemIndex));
        if (dataIndex < 0 || dataIndex >= adapter.getDataCount()) {
            return -1;
        }
        return dataIndex;
    }

    @Override
    public void requestPage(AccountManager adapterAccount, int offset, int limit) {
        if (isRequesting()) {
            return;
        }
        PagedAdapter<JSONObject> pagedAdapter = this.adapter;
        boolean noData = pagedAdapter == null || pagedAdapter.getDataCount() == 0;
        int cacheAge = getCacheAge();
        requestData(offset, limit, cacheAge, noData);
    }

    public PagedAdapter<JSONObject> getAdapter() {
        return this.adapter;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return this.layoutManager;
    }

    public void onAfterViewCreated() {
    }

    /**
     * This base version only logs and marks a request in flight. onCacheResult or stopRefreshing
     * must run afterwards, or every later request is ignored.
     */
    protected void requestData(int offset, int limit, int cacheTime, boolean show) {
        Log.d("DataCollectionFragment", "Request data at offset: " + offset + " limit: " + limit);
        this.requesting = true;
    }

    public int getCacheAge() {
        return this.cacheAge;
    }

    protected abstract void setupContent(View view, Bundle bundle);

    public RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    public SwipeRefreshLayout getRefreshLayout() {
        return this.refreshLayout;
    }

    /**
     * A layout id of 0 falls back to list_screen, the loading view starts hidden, rows get 1 dp
     * spacing, and a swipe calls OnRefresh. bindViews and then setupContent run last, after the
     * fields they may use are set.
     */
    public View createContentView(LayoutInflater inflater, int layoutID, ViewGroup containter, Bundle savedInstanceState) {
        super.onCreateView(inflater, containter, savedInstanceState);
        if (layoutID == 0) {
            layoutID = R.layout.list_screen;
        }
        View v = inflater.inflate(layoutID, containter, false);
        LoadingView loadingView = v.findViewById(R.id.loading_view);
        this.loadingView = loadingView;
        loadingView.hide();
        RecyclerView recyclerView = v.findViewById(R.id.recycler_view);
        this.recyclerView = recyclerView;
        recyclerView.setHasFixedSize(true);
        int dividerSize = (int) Utils.getPixelsForDensity(getActivity(), 1.0f);
        SpacingItemDecoration decoration = new SpacingItemDecoration(dividerSize);
        this.recyclerView.addItemDecoration(decoration);
        this.refreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        MarketUtils.applySwipeColors(this.refreshLayout);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                DataCollectionFragment.this.OnRefresh();
            }
        });
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // A load check runs on the main thread 33 ms after each scroll event with vertical
            // movement. Repeated events queue repeated checks, and the requesting and loading
            // flags turn the extra ones into no-ops.
            private final Handler handler = new Handler(Looper.getMainLooper());
            private final Runnable runnable = () -> loadMoreIfNeeded();

            // Asks for more only when the last visible position reaches the last item. For
            // example, 50 data rows plus the loading row make 51 items, so position 50 triggers a
            // request.
            private void loadMoreIfNeeded() {
                if (DataCollectionFragment.this.isRequesting()) {
                    return;
                }
                PagedAdapter<JSONObject> adapter = DataCollectionFragment.this.getAdapter();
                int lastVisible = DataCollectionFragment.this.findLastVisiblePosition();
                if (adapter != null && lastVisible >= 0 && lastVisible >= adapter.getItemCount() - 1 && !adapter.isLoading()) {
                    adapter.requestMoreIfIdle();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy != 0 && this.handler != null && this.runnable != null) {
                    this.handler.postDelayed(this.runnable, 33L);
                }
            }
        });
        bindViews(v, savedInstanceState);
        setupContent(v, savedInstanceState);
        return v;
    }

    protected abstract void bindViews(View view, Bundle bundle);

    /**
     * Every branch clears requesting. A cache miss (cache true, result null) is dropped without
     * touching the adapter. A null result that is not from the cache still goes to onDataLoaded,
     * which may show the no-data message.
     */
    protected void onCacheResult(List<JSONObject> result, boolean append, boolean cache, String noDataMessage) {
        if (cache && result == null) {
            Log.d("DataCollectionFragment", "No results found in cache. Ignoring...");
            this.requesting = false;
        } else if (result != null) {
            Log.d("DataCollectionFragment", "Received: " + result.size() + " results from cache: " + cache);
            onDataLoaded(result, append, noDataMessage);
            this.requesting = false;
        } else {
            Log.d("DataCollectionFragment", "Received no results from cache: " + cache);
            onDataLoaded(null, append, noDataMessage);
            this.requesting = false;
        }
    }

    protected boolean isRequesting() {
        return this.requesting;
    }

    /**
     * Uses refreshLayout directly, so the view must exist. It passes cache time 0, so reloadData
     * keeps the current rows while fetching again.
     */
    protected void startSwipeRefresh() {
        Log.d("DataCollectionFragment", "Refreshing data from swipe to refresh.");
        this.refreshLayout.setRefreshing(true);
        reloadData(0);
    }

    /**
     * A non-zero cache time clears the adapter's rows and loaded count before the request; zero
     * only clears its end-of-list flag. The limit is the adapter's first page size, or 0 when
     * there is no adapter. The request starts at offset 0 with show false.
     */
    public void reloadData(int cacheTime) {
        int limit = 0;
        PagedAdapter<JSONObject> pagedAdapter = this.adapter;
        if (pagedAdapter != null) {
            pagedAdapter.resetState(cacheTime != 0);
            limit = this.adapter.getInitialPageSize();
        }
        requestData(0, limit, cacheTime, false);
    }

    /**
     * Native ads are set only for a JsonFeedAdapter with nativeAds true. Remote config key
     * ad_native (default true) turns them on unless the user is a subscriber. The adapter reaches
     * the RecyclerView only once a view exists.
     */
    public void setAdapter(PagedAdapter<JSONObject> adapter, boolean nativeAds) {
        this.adapter = adapter;
        this.nativeAdsEnabled = nativeAds;
        if (adapter != null && nativeAds && (adapter instanceof JsonFeedAdapter)) {
            JsonFeedAdapter feedAdapter = (JsonFeedAdapter) adapter;
            RemoteConfigHelper config = RemoteConfigHelper.sharedInstance(getActivity());
            boolean adsEnabled = config.boolForKey("ad_native", true);
            LoginManager lm = LoginManager.getInstance(getContext());
            if (lm.isSubscriber()) {
                adsEnabled = false;
            }
            feedAdapter.setNativeAdEnabled(adsEnabled);
        }
        if (isViewReady()) {
            this.recyclerView.setAdapter(adapter);
        }
    }

    protected boolean isViewReady() {
        return getView() != null;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        if (isViewReady()) {
            this.recyclerView.setLayoutManager(layoutManager);
        }
    }

    public void setCacheAge(int cacheAge) {
        this.cacheAge = cacheAge;
    }

    protected void showContent() {
        if (isViewReady()) {
            this.loadingView.stopAnimating();
            this.loadingView.hide();
            this.recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The message and the list are never shown together: the loading view appears and the list is
     * removed from layout.
     */
    protected void showLoadingMessage(String message, boolean animate) {
        if (isViewReady()) {
            if (animate) {
                this.loadingView.startAnimating();
            } else {
                this.loadingView.stopAnimating();
            }
            this.loadingView.setText(message);
            this.loadingView.show();
            this.recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * The listeners live from onCreate to onDestroy, so subscription changes are caught even while
     * the view is destroyed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerSubscriptionListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(inflater, R.layout.list_screen, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        unregisterSubscriptionListeners();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.adapter != null) {
            setAdapter(this.adapter, this.nativeAdsEnabled);
        }
        if (this.layoutManager != null) {
            this.recyclerView.setLayoutManager(this.layoutManager);
        }
        RecyclerView.ItemAnimator animator = this.recyclerView.getItemAnimator();
        if (animator != null && (animator instanceof SimpleItemAnimator)) {
            SimpleItemAnimator anim = (SimpleItemAnimator) animator;
            anim.setSupportsChangeAnimations(false);
        }
        onAfterViewCreated();
    }
}
