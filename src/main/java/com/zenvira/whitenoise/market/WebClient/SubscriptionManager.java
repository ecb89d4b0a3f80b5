/*
 * Links in-app subscription purchases to the user's server account through one shared instance.
 * initialize() gets a PurchaseHelper from BillingBridge, registers the product ids and a purchases
 * receiver, and subscribes to LoginManager. Login status changes and purchases-updated broadcasts
 * lead to applyRecentReceipt, which sends the helper's latest subscription receipt to
 * MarketClient.syncSubscription. The result goes to every registered SubscriptionListener and to
 * at most one pending RenewalCallback. Until initialize() runs, purchaseHelper stays null, so
 * isStoreAvailable and most entry points that depend on it return early.
 */
package com.zenvira.whitenoise.market.WebClient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvira.library.Log;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.BillingBridge;
import com.zenvira.whitenoise.market.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Manages purchases from the Subscription Payment processors.
 * It handles initializing and controlling the subscription store
 * through the BillingBridge.
 */
public class SubscriptionManager implements LoginManager.LoginListener {

    private final static String TAG = "SubscriptionManager";
    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static SubscriptionManager sInstance;
    private Context appContext;
    /**
     * Called in the order they were added; addListener skips null and entries that are already
     * present.
     */
    private ArrayList<SubscriptionListener> listeners;
    private PurchaseHelper purchaseHelper = null;
    private PurchasesReceiver purchasesReceiver;

    public interface RenewalCallback
    {
        void onResult(boolean isSubValid);
    }

    /**
     * One-shot result holder set by renewSubscription. The first notifyCancelled, notifySuccess or
     * notifyError answers it and clears it. A second renewal started before that point replaces
     * it, so only the latest caller is answered.
     */
    private RenewalCallback renewalCallback;

    private SubscriptionManager(Context context) {
        if(context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // Only the application context is kept, so the long-lived singleton never holds on to an
        // Activity.
        this.appContext = context.getApplicationContext();
        this.listeners = new ArrayList<>();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances; the context passed
     * on later calls is ignored.
     */
    synchronized public static SubscriptionManager getInstance(Context context)
    {
        if(sInstance == null)
            sInstance = new SubscriptionManager(context);

        return sInstance;
    }

    /**
     * Abstract with empty defaults so that subclasses override only the events they care about.
     */
    public static abstract class SubscriptionListener
    {
        public void onStarted()
        {

        }

        public void onCancelled() {

        }

        public void onSuccess(JSONObject result) {

        }

        public void onError(Throwable throwable) {

        }

    }

    /**
     * Each terminal notifier informs the listeners first, then resolves and clears any pending
     * renewal callback. Cancellation and error report false, success reports true.
     */
    private void notifyCancelled()
    {
        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCancelled();
        }

        if(renewalCallback != null)
        {
            renewalCallback.onResult(false);
            renewalCallback = null;
        }
    }

    private void notifySuccess(JSONObject result)
    {
        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onSuccess(result);
        }

        if(renewalCallback != null)
        {
            renewalCallback.onResult(true);
            renewalCallback = null;
        }
    }

    private void notifyError(Throwable throwable) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onError(throwable);
        }

        if(renewalCallback != null)
        {
            renewalCallback.onResult(false);
            renewalCallback = null;
        }
    }

    /**
     * Does not touch renewalCallback, because the outcome is still pending when work starts.
     */
    private void notifyStarted()
    {
        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onStarted();
        }
    }

    public void addListener(SubscriptionListener listener)
    {
        if(listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void onLoginSuccess() {
    }

    @Override
    public void onLoginStatus(int loginStatus) {

        if(!isStoreAvailable())
            return;

        LoginManager loginManager = LoginManager.getInstance(appContext);

        if(loginManager.isLoggedIn() && hasSubscription() && !loginManager.isSubscriber()) {
            Log.d(TAG, "Applying subscription to new user: " + loginManager.getDisplayName() + " (" + loginManager.getUserId() + ")");
            applyRecentReceipt();
        }
    }

    @Override
    public void onLoginError(int statusCode, String errorMessage) {
        // Login errors trigger no notification, so any pending renewal callback stays unresolved
        // here.
        Log.w(TAG, "Ignoring login status: " + statusCode
                + " error: " + errorMessage);
    }

    // Refresh subscription if user is logged into server.
    private void applySubscription(JSONObject details)
    {
        // Each of the three guard failures goes through notifyError, so a pending renewal callback
        // gets false and listeners get onError without ever receiving onStarted.
        if(purchaseHelper == null || !isStoreAvailable()) {
            notifyError(new Exception("Store is currently unavailable."));
            return;
        }

        if(details == null || details.length() == 0)
        {
            notifyError(new Exception("An active subscription could not be found."));
            return;
        }

        LoginManager loginManager = LoginManager.getInstance(appContext);
        // Requires a server session, which is stricter than the isLoggedIn check that
        // renewSubscription and onLoginStatus use.
        if(!loginManager.isServerSession())
        {
            notifyError(new Exception("Must be logged in to apply subscription."));
            return;
        }

        // Sent only after every guard has passed, so onStarted is always followed by onSuccess or
        // onError from the sync callback.
        notifyStarted();
        MarketClient.getInstance(appContext).syncSubscription(details, new MarketClient.ActionCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                Log.d(TAG, "Subscription success: " + result);
                // Listeners and the renewal callback are answered before the app-wide
                // SUBSCRIPTION_UPDATED broadcast goes out.
                notifySuccess(result);

                // Notify the receivers that subscription has sync'd and been applied.
                Utils.notifyApp(appContext, "com.zenvira.SUBSCRIPTION_UPDATED", null);

            }

            @Override
            public void onError(MarketClient.ApiException apiError) {
                Log.e(TAG, "Subscription error: " + apiError.getErrorMessage());
                notifyError(apiError);

            }
        });
    }

    /**
     * Completes the restore flow started in renewSubscription. A purchases-updated broadcast
     * reapplies the receipt if a subscription is now held and otherwise reports cancellation. Any
     * other action also counts as cancellation, which resolves a pending renewal callback with
     * false.
     */
    private class PurchasesReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(context == null || intent == null)
                return;

            String action = intent.getAction();
            if(action == null)
                return;

            if(action.equals("com.zenvira.library.PURCHASES_UPDATED")) {
                Log.d(TAG, "Received purchases updated broadcast.");

                LoginManager loginManager = LoginManager.getInstance(context);
                if(hasSubscription()) {
                    Log.d(TAG, "Purchases updated: Subscription will be applied to user: " + loginManager.getUserId());
                    applyRecentReceipt();
                } else {
                    Log.d(TAG, "Purchases updated: no receipt found.");
                    notifyCancelled();
                }
            } else {
                notifyCancelled();
            }
        }
    }

    /**
     * Uses the receipt the helper returns for a null argument. A null or empty receipt turns into
     * an error notification inside applySubscription.
     */
    public void applyRecentReceipt()
    {
        if(!isStoreAvailable())
            return;

        JSONObject details = purchaseHelper.getRecentSubPurchaseAfter(null);
        applySubscription(details);
    }

    /**
     * Each early exit answers the callback directly with false and does not store it. The callback
     * is held only on the restore path, which the purchases receiver answers later, and on the
     * receipt path, which the server sync answers.
     */
    public void renewSubscription(RenewalCallback callback)
    {
        if(!isStoreAvailable())
        {
            Log.d(TAG, "Subscription renewal: Subscriptions are disabled or unavailable.");
            if(callback != null)
                callback.onResult(false);

            return;
        }

        // This local copy shadows the field; it holds the same object the field holds.
        PurchaseHelper purchaseHelper = getPurchaseHelper();
        if(purchaseHelper == null)
        {
            Log.d(TAG, "Subscription renewal: no platform store implementation.");
            if(callback != null)
                callback.onResult(false);

            return;
        }

        if(!purchaseHelper.haveSubscriptions())
        {
            Log.d(TAG, "Subscription renewal: IAP products have not finished loading or no subscription products found.");
            if(callback != null)
                callback.onResult(false);

            return;
        }

        if(purchaseHelper.isAppStoreBusy())
        {
            Log.d(TAG, "Subscription renewal: IAP store is currently busy.");
            if(callback != null)
                callback.onResult(false);

            return;
        }

        LoginManager loginManager = LoginManager.getInstance(appContext);
        if(!loginManager.isLoggedIn())
        {
            Log.d(TAG, "Subscription renewal: User is not logged in.");
            if(callback != null)
                callback.onResult(false);

            return;
        }

        Log.d(TAG, "Subscription renewal: Looking for latest receipt.");
        JSONObject receipt = purchaseHelper.getRecentSubPurchaseAfter(null);
        // A subscriber with no local receipt triggers a store restore, and the purchases-updated
        // broadcast that follows decides the result. A non-subscriber with no receipt fails at
        // once.
        if(receipt == null)
        {
            if(loginManager.isSubscriber())
            {
                Log.d(TAG, "Subscription renewal: No receipts found for subscriber. -- Attempting to refresh purchases.");
                renewalCallback = callback;
                purchaseHelper.restoreAppStorePurchases();
            }
            else
            {
                Log.d(TAG, "Subscription renewal: No receipts found.");
                if (callback != null)
                    callback.onResult(false);
            }
        }
        else {
            Log.d(TAG, "Subscription renewal: Found active receipt and sending to server.");
            // Stored before applySubscription so that even its synchronous guard failures resolve
            // this callback.
            renewalCallback = callback;
            applySubscription(receipt);
        }
    }

    public PurchaseHelper getPurchaseHelper()
    {
        return purchaseHelper;
    }

    // Initializes all required components.
    public void initialize()
    {
        Log.d(TAG, "Initializing SubscriptionManager and IAP Purchases helper.");
        // A null helper leaves the store unavailable, but the LoginManager listener is still
        // registered below.
        purchaseHelper = BillingBridge.getCallbacks().getPurchaseHelper();
        if(purchaseHelper != null)
        {
            purchasesReceiver = new PurchasesReceiver();
            purchaseHelper.registerPurchasesReceiver(purchasesReceiver);

            // Only these two subscription ids are registered before the IAP setup and the product
            // info request.
            purchaseHelper.addAppStoreProduct("market_sub_01");
            purchaseHelper.addAppStoreProduct("market_sub_12");

            String appStorePubKey = appContext.getString(R.string.gp_pub_key);
            purchaseHelper.initIAP(appStorePubKey);
            purchaseHelper.requestAppStoreInfo();
        }

        LoginManager.getInstance(appContext).addListener(this);
    }

    /**
     * Checks run in order and stop at the first failure. The remote config flag defaults to false,
     * so the store is off until the config enables it.
     */
    public boolean isStoreAvailable() {
        if(!RemoteConfigHelper.sharedInstance(appContext).boolForKey("iap_store_enabled", false))
            return false;

        if(purchaseHelper == null)
            return false;

        if(!purchaseHelper.isAppStoreAvailable())
            return false;

        if(!purchaseHelper.isSubscriptionSupported())
            return false;

        return true;
    }

    public boolean hasSubscription()
    {
        if(purchaseHelper == null || !isStoreAvailable())
            return false;

        return purchaseHelper.havePurchasedSubscription();
    }

    /**
     * Always returns false, so no activity result is ever claimed as handled here.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    public void openSubscriptionManager(String producId)
    {
        // Unlike purchaseSubscription, this skips the isStoreAvailable check and needs only a
        // non-null helper.
        if(purchaseHelper == null)
            return;

        purchaseHelper.openSubManager(appContext, producId);
    }

    public void removeListener(SubscriptionListener listener)
    {
        if(listener != null)
            listeners.remove(listener);
    }

    public void purchaseSubscription(Activity activity, String productId)
    {
        if(purchaseHelper == null || !isStoreAvailable())
            return;

        purchaseHelper.purchaseSubscription(activity, productId);
    }

    /**
     * Returns null for null or empty input, or when neither pattern matches. A string with
     * milliseconds matches the first pattern. A string without them fails the first pattern
     * (logged), then parses with the second.
     */
    public Date parseDate(String date)
    {
        Date foundDate = null;
        if (date != null && date.length() != 0) {
            ArrayList<SimpleDateFormat> formats = new ArrayList<>();
            // New formatters are built on each call because SimpleDateFormat is not thread-safe.
            // UTC is set explicitly because the quoted 'Z' is matched as a literal and is not read
            // as a zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            formats.add(format);

            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            formats.add(format);

            for (int i = 0; i < formats.size(); i++) {
                try {
                    foundDate = formats.get(i).parse(date);

                    if (foundDate != null)
                        break;

                } catch (Exception ex) {
                    Log.e(TAG, "Failed to parse date: " + ex.getMessage());
                }
            }
        }

        return foundDate;
    }

}
