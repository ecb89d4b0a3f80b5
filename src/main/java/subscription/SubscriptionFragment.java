/*
 * Shows a subscription store page in a WebView and turns taps on special links in that page into
 * store actions. loadPage picks HTML from remote config by store availability and subscriber
 * status, falls back to a bundled raw resource, fills in expiration-date and price placeholders,
 * and loads it base64-encoded. The WebViewClient hands each navigation to handleSubscriptionUrl,
 * which dispatches manage, choose, restore or a sku purchase; purchaseSku then branches on store
 * availability, subscriber state, an existing store subscription and login state. A listener,
 * registered from onStart to onStop, receives SubscriptionManager events, hides the loading view
 * and reloads the page; pendingPurchase limits its alerts to actions the user started, while busy
 * blocks new purchases during loading.
 */
package subscription;

import app.marketdata.MarketJsonParser;
import app.market.MarketUtils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.zenvira.library.Log;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.LoadingView;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.ProfileData;
import com.zenvira.whitenoise.market.WebClient.SubscriptionManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SubscriptionFragment extends Fragment {

    private static final String TAG = "SubscriptionFragment";

    /**
     * Null until onCreateView runs; setLoading and loadDefaultHtml check for null, but loadPage
     * uses it directly, so loadPage must only run after onCreateView.
     */
    private ViewHolder views;
    /**
     * Mirrors the loading state set by setLoading; purchaseSku refuses to start anything while it
     * is true.
     */
    private boolean busy = false;
    /**
     * Set when the user starts a purchase, restore or receipt sync; listener callbacks show their
     * alert only while it is set and then clear it, so events the user did not start change the
     * page without popping up alerts.
     */
    private boolean pendingPurchase = false;

    /**
     * Created once by getListener so the same instance is added in onStart and removed in onStop.
     */
    private SubscriptionManager.SubscriptionListener listener;

    /**
     * Returns an empty string for null or empty input. Otherwise it replaces [expiration] with the
     * stored subscription date and each [price_<sku>] with that sku's store price; for example sku
     * market_sub_01 is looked up under the key [price_market_sub_01]. Keys for skus the helper
     * does not list stay in the text.
     */
    private String replacePlaceholders(String source) {
        if(source == null || source.length() == 0) {
            return "";
        }

        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(getActivity());

        // Replace expiration date
        if(source.contains("[expiration]")) {
            // parseDate may yield null, in which case the placeholder becomes an empty string
            // rather than staying in the page.
            Date expiration = subscriptionManager.parseDate(LoginManager.getInstance(getActivity()).getSubscription());
            String formatted = "";
            if(expiration != null) {
                formatted = DateFormat.getDateInstance(DateFormat.MEDIUM).format(expiration);
            }
            source = source.replace("[expiration]", formatted);
        }

        // Replace SKUs with current app store price
        PurchaseHelper helper = subscriptionManager.getPurchaseHelper();
        // Without a purchase helper the price placeholders are left untouched.
        if(helper != null) {
            List<String> skus = subscriptionManager.getPurchaseHelper().getProductSkus();
            for(int i = 0; i < skus.size(); i++) {
                String sku = skus.get(i);
                String key = "[price_" + sku + "]";
                if(source.contains(key)) {
                    // String.replace swaps every occurrence of the key, not just the first.
                    source = source.replace(key, helper.getAppStoreInfoPrice(sku));
                }
            }
        }

        return source;
    }

    private SubscriptionManager.SubscriptionListener getListener() {
        if(listener == null) {
            listener = new SubscriptionManager.SubscriptionListener() {
                @Override
                public void onCancelled() {
                    setLoading(false);
                    pendingPurchase = false;
                }

                @Override
                public void onSuccess(JSONObject result) {
                    // getString and getActivity need an attached fragment, so the success alert is
                    // skipped once the fragment is detached.
                    if(isAdded()) {
                        if(result != null && pendingPurchase) {
                            pendingPurchase = false;

                            String format = getString(R.string.iap_subscribe_success);
                            String message = format;
                            // Only when the success text contains [name] is the display name read
                            // from the "Results" object of the result and put in its place.
                            if (format.contains("[name]")) {
                                JSONObject profileJson = MarketJsonParser.getJSONObjectFrom(result, "Results");
                                String displayName = ProfileData.fromJson(profileJson).getStringField("displayName");
                                message = format.replace("[name]", displayName);
                            }
                            Utils.showAlert(getActivity(), message);
                        }
                    }

                    // Runs on every success, user-started or not, so the page switches to the
                    // subscriber or non-subscriber version to match the new state.
                    loadPage();
                    setLoading(false);
                }

                @Override
                public void onError(Throwable error) {
                    // Loading is cleared first so busy resets even when no alert is shown.
                    setLoading(false);
                    if(isAdded() && pendingPurchase) {
                        pendingPurchase = false;
                        Utils.showAlert(getActivity(), "Oops!", error.getMessage());
                    }
                }

                @Override
                public void onStarted() {
                    // Showing the loading view also sets busy, which makes purchaseSku ignore taps
                    // until a later callback clears it.
                    setLoading(true);
                }
            };
        }
        return listener;
    }

    private boolean handleSubscriptionUrl(String urlstr) {

        if(urlstr == null || urlstr.length() == 0) {
            return false;
        }

        Uri uri = Uri.parse(urlstr);

        String scheme = uri.getScheme();
        if(scheme == null) {
            // Bad scheme
            return false;
        }
        if(!scheme.equals("subscription") && !scheme.equals("subscribe")) {
            // Not a subscription link
            return false;
        }

        String action = uri.getLastPathSegment();
        if(action == null || action.length() == 0) {
            // Bad sku
            Log.e(TAG, "Invalid sku: (null)");
            return true;
        }

        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(getActivity());

        if(action.equals("manage")) {
            subscriptionManager.openSubscriptionManager(null);
        } else if(action.equals("choose")) {
            // The labels are fixed text; index 0 maps to market_sub_01 and index 1 to
            // market_sub_12 in the click handler below.
            final CharSequence[] items = {"1 Month / $0.99", "1 Year / $9.99"};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.iap_subscribe_choose);
            // The -1 leaves no item preselected; tapping an item starts the purchase at once and
            // closes the dialog.
            builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == 0) {
                        // 1 Month
                        purchaseSku("market_sub_01");
                    } else if(which == 1) {
                        // 1 Year
                        purchaseSku("market_sub_12");
                    } else {
                        // Ignore
                        Log.e(TAG, "Unsupported subscription option selected.");
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.general_cancel, null);
            builder.create().show();
        } else if(action.equals("restore")) {
            // Shows loading and marks the action as user-started so the listener reports the
            // outcome of the refreshed store info.
            setLoading(true);
            pendingPurchase = true;
            subscriptionManager.getPurchaseHelper().requestAppStoreInfo(true);
        } else {
            // Any other action is taken as a sku and bought only if the store has product info for
            // it; otherwise it is just logged.
            PurchaseHelper helper = subscriptionManager.getPurchaseHelper();
            if(helper.haveAppStoreInfo(action)) {
                purchaseSku(action);
            } else {
                Log.e(TAG, "Store is missing product for sku: " + action);
            }
        }

        return true;
    }

    /**
     * Reads the bundled fallback page fully into a string; returns an empty string if the views
     * are not created yet or reading throws. available() only sizes the initial buffer; the loop
     * reads until the stream ends.
     */
    private String loadDefaultHtml() {
        String result = "";
        if(views == null) {
            return result;
        }

        try {
            InputStream in = getResources().openRawResource(R.raw.subscription_loading);
            ByteArrayOutputStream out = new ByteArrayOutputStream(in.available());
            byte[] buff = new byte[1024];
            int count = 0;
            // read returns -1 at end of stream, which ends the loop.
            while((count = in.read(buff)) > 0) {
                out.write(buff, 0, count);
            }
            // Bytes are decoded with the platform default charset.
            result = out.toString();
            Utils.tryCloseHandle(out);
            Utils.tryCloseHandle(in);

        } catch (Exception e) {
            Log.e(TAG, "Failed to read default html file: " + e.getMessage());
        }

        return result;
    }

    /**
     * Ignores calls while busy or with an empty sku. Otherwise: with no store, or for a current
     * subscriber, it opens the store's subscription manager; if the device already holds a store
     * subscription it offers a sync or a login; otherwise it starts a purchase, which requires a
     * logged-in non-guest user.
     */
    private void purchaseSku(String sku) {
        if(busy) {
            Log.d(TAG, "Ignoring sub button: Already busy with a request.");
            return;
        }

        if(sku == null || sku.length() == 0) {
            Log.e(TAG, "Attempted to purchase invalid sku: (null)");
            return;
        }

        final SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(getActivity());
        final LoginManager loginManager = LoginManager.getInstance(getActivity());

        if(!subscriptionManager.isStoreAvailable()) {
            // Store is not available, let the user manage it
            subscriptionManager.openSubscriptionManager(sku);

        } else if(loginManager.isSubscriber()) {
            // Already a subscriber, open the subscription manager
            subscriptionManager.openSubscriptionManager(sku);

        } else if(subscriptionManager.hasSubscription()) {

            // This device has a subscription in the app store but the
            // user is not a subscriber. Offer to sync the subscription
            // to this account.

            if(loginManager.isLoggedIn() && !loginManager.isGuest()) {
                // For a logged-in account the choices are syncing the store receipt to it (marked
                // user-started so the listener alerts on the result), opening the store manager,
                // or cancelling; setCancelable(false) forces one of the buttons.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.iap_subscribe_choose);
                builder.setMessage(R.string.iap_subscribe_active_app_store);
                builder.setPositiveButton(R.string.iap_subscribe_sync, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Start the sync process
                        pendingPurchase = true;
                        subscriptionManager.applyRecentReceipt();
                    }
                });
                builder.setNegativeButton(R.string.iap_subscribe_manage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Open the store anyway
                        subscriptionManager.openSubscriptionManager(sku);
                    }
                });
                builder.setNeutralButton(R.string.general_cancel, null);
                builder.setCancelable(false);
                builder.create().show();
            } else {
                // Guests and logged-out users are offered a login first, since a sync needs an
                // account, or the store manager anyway.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.iap_subscribe_choose);
                builder.setMessage(R.string.iap_subscribe_if_account_login);
                builder.setPositiveButton(R.string.login_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MarketUtils.showLoginFragment(SubscriptionFragment.this, false);
                    }
                });
                builder.setNegativeButton(R.string.iap_subscribe_manage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Open the store anyway
                        subscriptionManager.openSubscriptionManager(sku);
                    }
                });
                builder.setNeutralButton(R.string.general_cancel, null);
                builder.setCancelable(false);
                builder.create().show();
            }

        } else {
            // Start a new purchase!

            if(loginManager.isLoggedIn() && !loginManager.isGuest()) {
                // Logged in, subscribe normally

                pendingPurchase = true;
                // pendingPurchase is set before the call so callbacks fired by the purchase are
                // treated as user-started.
                subscriptionManager.purchaseSubscription(getActivity(), sku);
            } else {
                // This user is not logged in. They need to login before they
                // can subscribe.

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Guests cannot subscribe, so the only useful choice offered is opening the login
                // screen.
                builder.setTitle(R.string.iap_subscribe_choose);
                builder.setMessage(R.string.iap_subscribe_guest_not_supported);
                builder.setPositiveButton(R.string.login_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MarketUtils.showLoginFragment(SubscriptionFragment.this, false);
                    }
                });
                builder.setNegativeButton(R.string.general_cancel, null);
                builder.setCancelable(false);
                builder.create().show();
            }
        }
    }

    /**
     * Picks the remote config key iap_store_body_disabled when the store is unavailable,
     * iap_store_body_subscribed for subscribers, otherwise iap_store_body. The loading view it
     * shows is hidden by onPageFinished or by a listener callback.
     */
    private void loadPage() {
        setLoading(true);

        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(getActivity());
        LoginManager loginManager = LoginManager.getInstance(getActivity());

        String source = "";
        RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(getActivity());

        if(!subscriptionManager.isStoreAvailable()) {
            Log.d(TAG, "WebView: Attempting to load disabled page.");
            source = helper.stringForKey("iap_store_body_disabled", "");
        } else if(loginManager.isSubscriber()) {
            Log.d(TAG, "WebView: Attempting to load subscriber page.");
            source = helper.stringForKey("iap_store_body_subscribed", "");
        } else {
            Log.d(TAG, "WebView: Attempting to load non-subscriber page.");
            source = helper.stringForKey("iap_store_body", "");
        }

        if(source == null || source.length() == 0) {
            Log.e(TAG, "WebView: Failed to load page source from RemoteConfig, falling back to local disabled page.");
            // An empty remote value falls back to the bundled page, which itself may be empty if
            // reading fails.
            source = loadDefaultHtml();
        }

        if(source != null && source.length() > 0) {
            source = replacePlaceholders(source);
            // Base64 lets loadData take the page without characters such as # or % being read as
            // URL syntax; NO_PADDING drops trailing '=' signs, and getBytes uses the platform
            // default charset even though the MIME type declares UTF-8.
            String base64str = Base64.encodeToString(source.getBytes(), Base64.NO_PADDING);
            views.webView.loadData(base64str, "text/html; charset=UTF-8", "base64");
        } else {
            Log.e(TAG, "Source string is invalid: nothing to load in WebView!");
        }
    }

    /**
     * Besides the spinner it also sets busy; the views part is skipped before onCreateView.
     */
    private void setLoading(boolean loading) {
        busy = loading;
        if(views != null) {
            if(loading) {
                views.loadingView.setText("");
                views.loadingView.show();
            } else {
                views.loadingView.setText("");
                views.loadingView.hide();
            }
        }
    }

    /**
     * Fragment methods
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so a billing flow launched from this fragment can finish inside
        // SubscriptionManager.
        SubscriptionManager.getInstance(getActivity()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_subscribe, container, false);
        // The holder must exist before loadPage runs below, since loadPage writes into
        // views.webView.
        views = new ViewHolder(view);

        // WebView client
        // Handles the different loading states
        // Looks for the special subscription protocol links
        WebViewClient webClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.d(TAG, "WebView page finished loading.");

                // The WebView stays invisible from creation until the first page finishes, then is
                // shown and loading cleared.
                views.webView.setVisibility(View.VISIBLE);
                setLoading(false);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "Received WebView error: " + description + " code: " + errorCode);
                // Shows an alert with the error text but does not clear the loading view.
                Utils.showAlert(getActivity(),"Error loading view: " + description);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Subscription links are consumed here; URLs starting with javascript are blocked;
                // everything else loads in the WebView itself.
                if(handleSubscriptionUrl(url)) {
                    return true;
                }
                if(url.startsWith("javascript")) {
                    // Ignore all javascript links
                    return true;
                }

                return false;
            }
        };

        // Setup the WebView
        views.webView.setWebViewClient(webClient);
        // Dark gray background for the WebView, which stays invisible until the first page
        // finishes.
        views.webView.setBackgroundColor(Color.rgb(43,43,43));
        views.webView.setVisibility(View.INVISIBLE);

        // Kick off the loading process
        loadPage();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only while the fragment is started; onStop removes the same
        // instance.
        SubscriptionManager.getInstance(getActivity()).addListener(getListener());
    }

    @Override
    public void onStop() {
        super.onStop();
        SubscriptionManager.getInstance(getActivity()).removeListener(getListener());
    }

    /**
     * View Holder
     */

    private class ViewHolder {
        /**
         * Looks up the WebView and loading view once when the layout is inflated.
         */
        View rootView;
        WebView webView;
        LoadingView loadingView;

        ViewHolder(View rootView) {
            this.rootView = rootView;
            this.webView = rootView.findViewById(R.id.webView);
            this.loadingView = rootView.findViewById(R.id.loadingView);
        }
    }
}
