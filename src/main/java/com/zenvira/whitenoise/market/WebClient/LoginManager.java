/*
 * Signs a user in through Facebook, Google, email and password, or as a guest, then trades the
 * resulting credential for a server bearer token whose profile is stored through LoginDataManager.
 * login dispatches by provider. Facebook, Google and email flows all end in a Firebase sign-in,
 * after which sendFirebaseToken fetches an ID token, handleFirebaseToken builds user JSON and
 * loginWithServer posts it through MarketClient, while guests go to loginWithServer directly.
 * handleWebClientResponse stores the reply, builds a ProfileData session for non-guest logins, and
 * reports status by local broadcast and to registered listeners. The host Activity must pass its
 * results to onActivityResult for the Facebook and Google flows to finish, and the loginInProgress
 * flag makes login ignore calls while an attempt is running.
 */
package com.zenvira.whitenoise.market.WebClient;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import app.market.LoginConfig;
import app.market.MarketUtils;

import app.marketdata.LoginDataManager;
import app.marketdata.MarketJsonParser;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.R;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;

public class LoginManager {

    /**
     * Receives login outcomes. Status codes seen here are -1 after logout, -1000 for an expired
     * server token, -1001 for a missing one, and otherwise the stored server status. Error codes
     * are 2 for Google, 3 for Facebook, -1 for most other failures, or the code from the server's
     * error.
     */
    public interface LoginListener {

        void onLoginSuccess();

        void onLoginStatus(int status);

        void onLoginError(int status, String error);
    }

    /**
     * Created lazily by the synchronized getInstance, so only one manager exists per process.
     */
    private static LoginManager instance;

    /**
     * Application context, so the long-lived singleton does not keep the caller's Activity
     * reachable.
     */
    private final Context appContext;
    /**
     * addListener keeps out duplicates. The notify methods walk this list by index and skip null
     * entries.
     */
    private final ArrayList<LoginListener> listeners;
    /**
     * Work queued by whenReady while the session profile is still loading. runReadyTasks drains
     * it.
     */
    private final ArrayList<Runnable> readyTasks = new ArrayList<>();
    /**
     * Null when Play services are unavailable or client creation threw. isGoogleAvailable and
     * several flows test for this.
     */
    private GoogleSignInClient googleClient;
    private com.facebook.login.LoginManager facebookLoginManager;
    private CallbackManager callbackManager;
    /**
     * Set only for a logged-in, non-guest login, by loadSavedLogin and handleWebClientResponse.
     * clearLoginData sets it back to null.
     */
    private ProfileData session;
    /**
     * Only written by setFlag and read by isFlagSet.
     */
    private boolean flagSet = false;

    /**
     * While true, login returns at once. It is cleared on errors, cancels, server replies and by
     * clearLoginState.
     */
    private boolean loginInProgress = false;
    /**
     * Last Activity handed to login. loginWithGoogle starts the sign-in intent from it.
     */
    private Activity activity;

    /**
     * Only the first caller's context is used. Later calls return the same instance and ignore
     * their argument.
     */
    public static synchronized LoginManager getInstance(Context context) {
        if (instance == null) {
            instance = new LoginManager(context);
        }

        return instance;
    }

    /**
     * The Google client and Facebook callback are set up before loadSavedLogin, so a restored
     * session can rely on both providers.
     */
    private LoginManager(Context context) {
        appContext = context.getApplicationContext();
        listeners = new ArrayList<>();

        createGoogleClient();
        registerFacebookCallback();
        loadSavedLogin();
    }

    public void logProfile() {
        LoginDataManager.getInstance(appContext).logProfile();
    }

    /**
     * Email logins need the Bundle overload, because loginWithEmail returns at once when extra is
     * null.
     */
    public void login(Activity activity, String source) {
        login(activity, source, null);
    }

    /**
     * Dispatches to a provider flow by the source string. A provider that matches none of the four
     * checks leaves the attempt marked as in progress with nothing started.
     */
    public void login(Activity activity, String source, Bundle extra) {
        Log.d("LoginManager", "Attempting to login with provider: " + source + " busy: " + isLoggingIn());

        if (isLoggingIn()) {
            return;
        }

        // Set before the provider is validated. The invalid-provider branch clears it again
        // through clearLoginState, which also signs out of every provider.
        loginInProgress = true;
        this.activity = activity;

        if (source == null || source.length() == 0) {
            Log.e("LoginManager", "Unable to login with invalid provider.");
            clearLoginState();
            return;
        }

        // With a current Facebook access token, the Facebook dialog is skipped and the token goes
        // straight to Firebase.
        if (LoginDataManager.isFacebookLogin(source)) {
            AccessToken currentToken = AccessToken.getCurrentAccessToken();

            if (currentToken != null) {
                loginWithFacebookToken();
            } else {
                loginWithFacebook(activity);
            }
        } else if (LoginDataManager.isGoogleLogin(source)) {
            loginWithGoogle();
        } else if (LoginDataManager.isGuestLogin(source)) {
            loginAsGuest();
        } else if (LoginDataManager.isEmailLogin(source)) {
            loginWithEmail(activity, extra);
        }
    }

    /**
     * Reads extra.user and extra.password from the Bundle. extra.registration chooses account
     * creation over sign-in. Either way the result reaches onFirebaseLogin.
     */
    private void loginWithEmail(Activity activity, Bundle extra) {
        if (activity == null || extra == null) {
            return;
        }

        if (!isEmailLoginEnabled()) {
            Log.e("LoginManager", "Email login is not currently available.");
            return;
        }

        boolean newAccount = extra.getBoolean("extra.registration", false);
        String username = extra.getString("extra.user", "");
        String password = extra.getString("extra.password", "");

        // Empty credentials are reported as error -1 with a localized message. notifyLoginError
        // also drops the busy flag.
        if (username == null || username.length() == 0 ||
                password == null || password.length() == 0) {
            String msg = appContext.getString(R.string.login_error_empty_email_password);
            notifyLoginError(-1, msg);
            return;
        }

        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        // The login type is recorded before the async call, because handleWebClientResponse reads
        // it back to keep it across its clear of stored data.
        manager.setLoginType("email");

        if (newAccount) {
            Log.d("LoginManager", "Creating new email account with firebase.");
            FirebaseAuth.getInstance().createUserWithEmailAndPassword(username, password)
                    .addOnCompleteListener(completionListener(extra));
        } else {
            Log.d("LoginManager", "Logging in firebase with email account.");
            FirebaseAuth.getInstance().signInWithEmailAndPassword(username, password)
                    .addOnCompleteListener(completionListener(extra));
        }
    }

    /**
     * Shared by account creation and sign-in. It carries the Bundle forward, so its fields reach
     * buildUserJson and then the server.
     */
    private OnCompleteListener<AuthResult> completionListener(final Bundle extra) {
        return new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                onFirebaseLogin(extra, task);
            }
        };
    }

    /**
     * Opens the Facebook login dialog. The result comes back through callbackManager and then to
     * the callback set in registerFacebookCallback.
     */
    private void loginWithFacebook(Activity activity) {
        if (!isFacebookAvailable()) {
            Log.e("LoginManager", "Facebook login is not currently available.");
            notifyLoginError(3, appContext.getString(R.string.login_failed_facebook));
            return;
        }

        loginInProgress = true;

        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        manager.setLoginType("facebook");
        // The outcome is delivered only when the Activity forwards its result to onActivityResult.
        facebookLoginManager.logInWithReadPermissions(activity, LoginConfig.LOGIN_PERMISSIONS);
    }

    /**
     * Launches the Google account picker from the stored activity with request code 1000.
     * onActivityResult matches that code to pass the result to handleGoogleResult.
     */
    private void loginWithGoogle() {
        if (!isGoogleAvailable()) {
            Log.e("LoginManager", "Google login is not currently available.");
            notifyLoginError(2, appContext.getString(R.string.login_failed_google));
            return;
        }

        if (googleClient != null) {

            LoginDataManager manager = LoginDataManager.getInstance(appContext);
            manager.setLoginType("google");

            Intent signInIntent = googleClient.getSignInIntent();
            activity.startActivityForResult(signInIntent, 1000);
        }
    }

    /**
     * isTokenExpired compares this value with the current time in whole seconds, so it is read as
     * epoch seconds.
     */
    private long getTokenExpiry() {
        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        return manager.getLongValue("exp");
    }

    /**
     * Returns true when the result belonged to a login flow. The Facebook code is tried first,
     * only when callbackManager consumes it, then Google's 1000, then a Facebook cancel that
     * callbackManager did not take.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        // The login type is recorded here because callbackManager has already routed the result to
        // the registered Facebook callback.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() && callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, data)) {
            LoginDataManager manager = LoginDataManager.getInstance(appContext);
            manager.setLoginType("facebook");

            Log.d("LoginManager", "onActivityResult handled with facebook.");
            return true;
        }

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == 1000) {
            // A failed or cancelled pick, or a null account, makes handleGoogleResult return
            // false. The state is then wiped so the next attempt starts clean.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (handleGoogleResult(task)) {
                Log.d("LoginManager", "onActivityResult handled with Google.");
            } else {
                Log.e("LoginManager", "onActivityResult handled with Google, but sign in failed or cancelled.");
                loginInProgress = false;
                clearLoginState();
            }
            return true;
        }

        // Reached only when callbackManager did not consume a cancelled Facebook result. The
        // attempt is ended and all provider sessions are signed out.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() && resultCode == Activity.RESULT_CANCELED) {
            Log.d("LoginManager", "Login was cancelled. request code: " + requestCode + " result code: " + resultCode);
            loginInProgress = false;
            clearLoginState();
            return true;
        }

        // Unknown codes return false so the caller can handle them. The busy flag is still
        // dropped.
        Log.d("LoginManager", "Login failed to handle unknown request code: " + requestCode + " result code: " + resultCode);
        loginInProgress = false;
        return false;
    }

    /**
     * The getters below read fields that handleWebClientResponse stored from the server's reply,
     * so they return whatever the last successful login saved.
     */
    public String getAvatarUrl() {
        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        return manager.getStringValue("avatarUrl");
    }

    public String getDisplayName() {
        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        return manager.getStringValue("displayName");
    }

    public String getToken() {
        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        return manager.getStringValue("token");
    }

    public void logout() {
        logout(true);
    }

    public ProfileData getSession() {
        return session;
    }

    /**
     * Wipes provider sessions and stored login data. With updateUI, status -1 is broadcast so
     * screens can show the logged-out state.
     */
    public void logout(boolean updateUI) {
        clearLoginState();

        if (updateUI) {
            notifyLoginStatus(-1);
        }
    }


    /**
     * Prefers the session's profile and returns an empty object rather than null in that branch.
     * Without a session, the stored Gson profile is converted to org.json.
     */
    public JSONObject getUserJson() {
        if (session != null) {
            JSONObject userJson = session.getProfile();
            if (userJson == null) {
                userJson = new JSONObject();
            }

            return userJson;
        }

        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        return GsonHelper.convertGsonObject(manager.getProfile());
    }

    /**
     * Capitalizes the first letter only; for example "facebook" becomes "Facebook" and "google"
     * becomes "Google". A null or empty type gives "".
     */
    public String getLoginTypeLabel() {
        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        String loginType = manager.getLoginType();
        if (loginType == null || loginType.length() == 0) {
            return "";
        }

        return loginType.substring(0, 1).toUpperCase() + loginType.substring(1);
    }

    public String getStatus() {
        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        return manager.getStringValue("status");
    }

    /**
     * Parses the stored status string, falling back to 0. "200" gives 200, "abc" is logged and
     * gives 0, and a missing value gives 0. handleWebClientResponse rewrites "ok" as "200" so it
     * parses here.
     */
    public int getStatusCode() {
        int status = 0;

        String statusString = getStatus();
        if (statusString != null && statusString.length() > 0) {
            try {
                status = Integer.parseInt(statusString);
            } catch (Exception ex) {
                Log.e("LoginManager", "Failed to parse status (" + statusString + ") as int: " + ex.getMessage());
            }
        }

        return status;
    }

    /**
     * The session is used only once its profile has loaded. Until then the value stored at login
     * answers.
     */
    public String getSubscription() {
        if (session != null && session.hasProfile()) {
            return session.getStringField("subscription");
        }

        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        return manager.getStringValue("subscription");
    }

    public String getUserId() {
        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        return manager.getStringValue("userId");
    }

    /**
     * Same rule as getSubscription: loaded session profile first, stored profile otherwise.
     */
    public long getStatLong(String key) {

        if (session != null && session.hasProfile()) {
            return session.getStatLong(key);
        }

        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        return manager.getStatLong(key);
    }

    /**
     * Without a session the listener is never called. Otherwise, after the refresh, the listener
     * runs first, then listeners get onLoginSuccess, then queued ready tasks run.
     */
    public void refreshProfile(final ProfileData.ProfileListener listener) {

        if (session == null) {
            Log.d("LoginManager", "User is not logged in.");
            return;
        }

        session.refresh(0, new ProfileData.ProfileListener() {
            @Override
            public void onRefreshed() {
                onProfileRefreshed(listener);
            }
        });
    }

    /**
     * Returns early when nothing is stored, meaning no expiry or no token. Otherwise, when the
     * server token has expired or force is set, it fetches the current push token, and
     * onPushTokenReady then renews the login by provider.
     */
    public void refreshPushToken(final boolean force) {
        final long expiration = getTokenExpiry();
        String token = getToken();
        if (expiration <= 0 || token == null || token.length() <= 0) {
            return;
        }

        // An unexpired token without force leaves everything as is.
        if ((isTokenExpired() || force)) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    onPushTokenReady(expiration, task);
                }
            });
        }
    }

    public void removeListener(LoginListener l) {
        listeners.remove(l);
    }

    /**
     * Runs task now when there is no session or its profile is loaded, else once the session's
     * profile load finishes.
     */
    public void whenReady(Runnable task) {
        if (session == null || session.hasProfile()) {
            task.run();
        } else {
            readyTasks.add(task);
        }
    }

    /**
     * Saves a new push token and, for a server session, sends it to the server by renewing the
     * login. A guest session is left alone, since renewing it ends it.
     */
    public void setFcmToken(String token) {
        // The token is saved even without a session, so that loginWithServer can attach it to the
        // next login.
        if (token != null && token.length() > 0) {
            PreferenceStore prefs = PreferenceStore.defaultStore(appContext);
            prefs.putString("push_firebase", token);
        }

        // isServerSession excludes guests, so a guest keeps its session until its token expires.
        if (isServerSession()) {
            refreshPushToken(true);
        }
    }

    /**
     * Returns true once the request is issued, not when it is delivered. The outcome is only
     * logged in onVerificationEmailSent.
     */
    public boolean sendVerificationEmail() {
        if (!isEmailLoginEnabled()) {
            return false;
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user == null) {
            Log.e("LoginManager", "Request email verification failed: invalid user.");
            return false;
        }

        String email = user.getEmail();
        if (email == null || email.length() == 0) {
            Log.e("LoginManager", "Request email verification failed: user does not have an email address.");
            return false;
        }

        if (user.isEmailVerified()) {
            Log.e("LoginManager", "Request email verification failed: user has already verified their email address.");
            return false;
        }

        user.sendEmailVerification()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        onVerificationEmailSent(task);
                    }
                });

        return true;
    }

    /**
     * The caller gets no result. Success or failure is only logged by onPasswordResetSent.
     */
    public void sendPasswordReset(String email) {
        if (email == null || email.length() == 0 || !isEmailLoginEnabled()) {
            return;
        }

        FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        onPasswordResetSent(task);
                    }
                });
    }


    //region Private Stuffs

    private void handleFirebaseToken(FirebaseUser user, Bundle extra, Task<GetTokenResult> task) {
        // On success, passes the Firebase ID token and user JSON to loginWithServer. Failures of
        // the task, an empty token or any thrown exception all go to handleTokenError, which
        // reports error -1 and ends the attempt.
        try {
            if (task.isSuccessful()) {

                GetTokenResult tokenResult = task.getResult();
                String token = "";
                if (tokenResult != null) {
                    token = tokenResult.getToken();
                }

                if (token == null || token.length() <= 0) {
                    handleTokenError("Invalid token.");
                    return;
                }

                JSONObject userInfo = buildUserJson(user, extra);
                // Google, Facebook and email logins all reach the server under the account type
                // "firebase". Only the token's issuer tells them apart there.
                loginWithServer("firebase", token, userInfo);
            } else {
                Exception e = task.getException();
                handleTokenError(e != null ? e.getMessage() : appContext.getString(R.string.fail_generic));
            }
        } catch (Exception ex) {
            Log.e("LoginManager", "Error handling login task: " + ex.getMessage());
            handleTokenError(ex.getMessage());
        }
    }

    /**
     * Copies each non-empty string in the Bundle into the JSON under the same key. Non-string
     * values, such as the extra.registration boolean, read back as the empty default and are
     * dropped. For an email sign-in, extra.user is copied as is, extra.password becomes "pass",
     * and email and uid come from the Firebase user.
     */
    private JSONObject buildUserJson(FirebaseUser user, Bundle fields) {
        if (user == null) {
            return null;
        }

        JSONObject userEntry = new JSONObject();
        String userEmail = "";
        String userId = "";


        if (fields != null) {
            Set<String> keys = fields.keySet();
            for (String key : keys) {
                // The plain password is never copied; only the value returned by Utils.getMD5Hash
                // is stored, under "pass".
                if (key.equals("extra.password")) {
                    String plainPass = fields.getString("extra.password", "");
                    String md5Pass = Utils.getMD5Hash(plainPass);
                    MarketJsonParser.putString(userEntry, "pass", md5Pass);
                } else if (key.equals("email")) {
                    userEmail = fields.getString("email", "");
                } else if (key.equals("uid")) {
                    userId = fields.getString("uid", "");
                } else {
                    String value = fields.getString(key, "");
                    if (value != null && value.length() > 0) {
                        MarketJsonParser.putString(userEntry, key, value);
                    }
                }
            }
        }

        // Values supplied in the Bundle win. The Firebase user's uid and email fill in only when
        // the Bundle lacks them or has them empty.
        if (userId == null || userId.length() == 0) {
            userId = user.getUid();
        }

        if (userEmail == null || userEmail.length() == 0) {
            userEmail = user.getEmail();
        }

        MarketJsonParser.putString(userEntry, "email", userEmail);
        MarketJsonParser.putString(userEntry, "uid", userId);
        return userEntry;
    }

    /**
     * Runs once, from the constructor. A session is rebuilt only for an unexpired, non-guest
     * login, and queued ready tasks run when its profile finishes loading.
     */
    private void loadSavedLogin() {
        Log.d("LoginManager", "Loading login data");

        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        manager.logProfile();

        if (isServerSession()) {
            MarketClient client = MarketClient.getInstance(appContext);
            String userId = getUserId();
            session = ProfileData.create(userId, client, this::runReadyTasks);
        }
    }

    /**
     * Asks for an ID token for default_web_client_id. firebaseSignInWithGoogle later passes that
     * token to GoogleAuthProvider.
     */
    private void createGoogleClient() {
        if (!MarketUtils.isGooglePlayAvailable()) {
            return;
        }

        try {
            String clientId = appContext.getString(R.string.default_web_client_id);
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .requestIdToken(clientId)
                    .build();

            googleClient = GoogleSignIn.getClient(appContext, options);
        } catch (Exception e) {
            Log.e("LoginManager", "Failed to create GoogleSignInClient: " + e.getMessage());
            googleClient = null;
        }
    }

    /**
     * The callbacks below fire from callbackManager.onActivityResult, so they depend on the
     * Activity forwarding its results.
     */
    private void registerFacebookCallback() {
        callbackManager = CallbackManager.Factory.create();

        facebookLoginManager = com.facebook.login.LoginManager.getInstance();

        facebookLoginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("LoginManager", "Facebook login success, connecting with firebase.");

                LoginDataManager manager = LoginDataManager.getInstance(appContext);
                manager.setLoginType("facebook");

                // Hands the new access token to Firebase. The login then continues along the
                // shared token path.
                loginWithFacebookToken();
            }

            @Override
            public void onCancel() {
                Log.d("LoginManager", "User cancelled.");
                loginInProgress = false;
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e("LoginManager", "Failed to connect to facebook: " + exception.getMessage());

                notifyLoginError(-1, exception.getMessage());
                loginInProgress = false;
            }
        });
    }

    /**
     * Merges the caller's extras into the access JSON built from the login token and the saved
     * push token, then asks MarketClient for a bearer token. Both outcomes clear the busy flag
     * before handling.
     */
    private void loginWithServer(String accountType, String token, JSONObject extras) {
        if (LoginDataManager.isGoogleLogin(accountType)) {
            // Google account types are sent under the name googleid.
            accountType = "googleid";
        }

        PreferenceStore prefs = PreferenceStore.defaultStore(appContext);
        String pushToken = prefs.getString("push_firebase", "");

        MarketClient client = MarketClient.getInstance(appContext);
        JSONObject accessJson = client.buildAccessJson(token, pushToken);

        MarketJsonParser.putAll(extras, accessJson);

        client.requestBearerToken(accountType, accessJson, new MarketClient.ActionCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // Cleared first, so listeners notified from handleWebClientResponse already see
                // isLoggingIn as false.
                loginInProgress = false;
                handleWebClientResponse(data);
            }

            @Override
            public void onError(MarketClient.ApiException error) {
                loginInProgress = false;
                handleLoginFailure(error);
            }
        });
    }

    /**
     * Replaces the stored profile with the server reply, then either rejects it as unusable or
     * saves it and reports the status. A null response is only logged.
     */
    private void handleWebClientResponse(JSONObject response) {
        if (response == null) {
            Log.e("LoginManager", "Invalid response: null");
            return;
        }

        JsonObject data = GsonHelper.convertJSONObject(response);
        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        // clear wipes the login type along with the rest, so it is read first and written back
        // after the new profile is set.
        String cachedLoginType = manager.getLoginType();

        manager.clear();
        manager.setProfile(data);
        manager.setLoginType(cachedLoginType);

        String token = getToken();
        boolean expired = isTokenExpired();
        // A missing token gives status -1001 and an expired one gives -1000. For example, an exp
        // one second in the past gives -1000, and state is cleared before either code is
        // broadcast.
        if (token == null || token.length() == 0 || expired == true) {

            Log.d("LoginManager", "WebClient login failed. Token: " + (token != null && token.length() > 0) + " Expired: " + expired);

            clearLoginState();
            int status = -1001;
            if (expired) {
                status = -1000;
            }

            notifyLoginStatus(status);
            return;
        }

        String status = getStatus();

        Log.d("LoginManager", "WebClient login success. Status: " + status);

        saveLoginData();

        // An "ok" status is stored as "200" so getStatusCode can parse it.
        if (status.equalsIgnoreCase("ok") && isLoggedIn()) {
            manager.setString("status", "200");
        }

        // For a non-guest login, the status is reported only after the new session's profile
        // loads, followed by the ready tasks. Guests are reported straight away.
        if (isServerSession()) {
            MarketClient client = MarketClient.getInstance(appContext);
            session = ProfileData.create(getUserId(), client, new ProfileData.ProfileListener() {
                @Override
                public void onRefreshed() {
                    notifyCurrentStatus();
                    runReadyTasks();
                }
            });
        } else {
            notifyLoginStatus(getStatusCode());
        }
    }

    /**
     * True means the Firebase request was issued, not that it succeeded. The outcome arrives in
     * onFirebaseGoogleResult.
     */
    private boolean firebaseSignInWithGoogle(final GoogleSignInAccount account) {
        if (account == null) {
            Log.e("LoginManager", "Google login success, but no profile provided.");
            return false;
        }

        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        onFirebaseGoogleResult(auth, account, task);
                    }
                });
        return true;
    }

    /**
     * Tries to sign in without UI. Success continues through handleGoogleResult, and failures are
     * only logged.
     */
    private void silentGoogleLogin() {
        if (googleClient != null) {
            Log.d("LoginManager", "Attempting silent login with google...");

            googleClient
                    .silentSignIn()
                    .addOnCompleteListener(this::onGoogleSilentResult)
                    .addOnFailureListener(LoginManager::logGoogleSilentError);
        }
    }

    /**
     * getResult with ApiException.class throws when the pick failed or was cancelled. That case, a
     * null task and a null account all return false.
     */
    private boolean handleGoogleResult(Task<GoogleSignInAccount> task) {
        if (task == null) {
            return false;
        }

        try {
            // Google Sign In was successful, authenticate with Firebase
            GoogleSignInAccount account = task.getResult(ApiException.class);
            return firebaseSignInWithGoogle(account);
        } catch (ApiException e) {
            // Google Sign In failed
            Log.e("LoginManager", "signInResult:failed code=" + e.getStatusCode());
            return false;
        }
    }

    /**
     * Builds the user fields sent to the server. fullname joins the non-empty parts with one
     * space: "Ann" and "Lee" give "Ann Lee", "Ann" alone gives "Ann", and neither gives "". A null
     * account gives an empty Bundle.
     */
    private Bundle buildGoogleBundle(GoogleSignInAccount account) {
        Bundle extras = new Bundle();

        if (account == null) {
            return extras;
        }

        String firstName = Utils.safeString(account.getGivenName());
        String lastName = Utils.safeString(account.getFamilyName());

        String fullName = "";
        if (firstName.length() > 0) {
            fullName += firstName;
        }

        if (lastName.length() > 0) {
            if (fullName.length() > 0) {
                fullName += " ";
            }
            fullName += lastName;
        }

        extras.putString("provider", "google.com");
        extras.putString("gid", Utils.safeString(account.getId()));
        extras.putString("firstname", firstName);
        extras.putString("lastname", lastName);
        extras.putString("fullname", fullName);

        Uri photoUri = account.getPhotoUrl();
        extras.putString("avatar", photoUri != null ? photoUri.toString() : "");
        return extras;
    }

    /**
     * Same shape as buildGoogleBundle, with fid and facebook.com. A null profile gives an empty
     * Bundle, so buildUserJson falls back to the Firebase user's uid and email.
     */
    private Bundle buildFacebookBundle(Profile profile) {
        Bundle extras = new Bundle();

        if (profile == null) {
            return extras;
        }

        String firstName = Utils.safeString(profile.getFirstName());
        String lastName = Utils.safeString(profile.getLastName());

        String fullName = "";
        if (firstName.length() > 0) {
            fullName += firstName;
        }

        if (lastName.length() > 0) {
            if (fullName.length() > 0) {
                fullName += " ";
            }
            fullName += lastName;
        }

        extras.putString("provider", "facebook.com");
        extras.putString("fid", profile.getId());
        extras.putString("firstname", firstName);
        extras.putString("lastname", lastName);
        extras.putString("fullname", fullName);

        Uri photoUrl = profile.getPictureUri();

        extras.putString("avatar", photoUrl != null ? photoUrl.toString() : "");
        return extras;
    }

    /**
     * Signs in to Firebase with the current Facebook access token. When there is no token it does
     * nothing.
     */
    private void loginWithFacebookToken() {
        AccessToken facebookToken = AccessToken.getCurrentAccessToken();
        if (facebookToken != null) {
            LoginDataManager manager = LoginDataManager.getInstance(appContext);
            manager.setLoginType("facebook");

            final FirebaseAuth auth = FirebaseAuth.getInstance();
            final AuthCredential authCredential = FacebookAuthProvider.getCredential(facebookToken.getToken());
            auth.signInWithCredential(authCredential)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            onFirebaseFacebookResult(auth, task);
                        }
                    });
        }
    }

    /**
     * A cached Google account signs in to Firebase directly. Without one, a silent sign-in is
     * tried first.
     */
    private void loginWithGoogleSilent() {

        if (googleClient == null) {
            return;
        }

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(appContext);
        if (account == null) {
            Log.d("LoginManager", "Google Sign In is attempting silent login.");
            LoginDataManager manager = LoginDataManager.getInstance(appContext);
            manager.setLoginType("google");
            silentGoogleLogin();
            return;
        }

        firebaseSignInWithGoogle(account);
    }

    /**
     * Guests skip Firebase. The value from Utils.TMSOFTGUID is sent as the login token with no
     * user fields.
     */
    private void loginAsGuest() {
        loginInProgress = true;
        String guid = Utils.TMSOFTGUID();

        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        manager.setLoginType("guest");
        loginWithServer("guest", guid, null);
    }

    /**
     * Falls back to the generic failure text for a null or empty message, then reports error -1.
     */
    private void handleTokenError(String errorMsg) {

        String errFinal = appContext.getString(R.string.fail_generic);
        if (errorMsg != null && errorMsg.length() > 0) {
            errFinal = errorMsg;
        }

        Log.e("LoginManager", "Failed to get token for firebase user: " + errFinal);
        notifyLoginError(-1, errFinal);
        loginInProgress = false;
    }

    private void notifyCurrentStatus() {
        int status = getStatusCode();
        notifyLoginStatus(status);
    }

    /**
     * Sends the status first as a local broadcast with action INTENT_LOGIN_RESULT and extra
     * login_status, then to each listener.
     */
    private void notifyLoginStatus(int statusCode) {

        Intent data = new Intent("INTENT_LOGIN_RESULT");
        data.putExtra("login_status", statusCode);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(data);

        for (int i = 0; i < listeners.size(); i++) {
            LoginListener l = listeners.get(i);
            if (l != null) {
                l.onLoginStatus(statusCode);
            }
        }
    }

    /**
     * Reports on the same INTENT_LOGIN_RESULT action as statuses, adding login_error. A null
     * description becomes "".
     */
    private void notifyLoginError(int code, String errorDesc) {
        // An error ends the login attempt, so the next one isn't refused as busy.
        loginInProgress = false;

        String desc = errorDesc;
        if (desc == null) {
            desc = "";
        }

        Intent data = new Intent("INTENT_LOGIN_RESULT");
        data.putExtra("login_error", desc);
        data.putExtra("login_status", code);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(data);

        for (int i = 0; i < listeners.size(); i++) {
            LoginListener l = listeners.get(i);
            if (l != null) {
                l.onLoginError(code, desc);
            }
        }
    }

    /**
     * Only listeners hear of success. No broadcast is sent.
     */
    private void notifyLoginSuccess() {

        for (int i = 0; i < listeners.size(); i++) {
            LoginListener l = listeners.get(i);
            if (l != null) {
                l.onLoginSuccess();
            }
        }
    }

    /**
     * Used when an email login's server token needs renewal, so the ID token is force-refreshed. A
     * Firebase user without an email is signed out instead.
     */
    private void restoreFirebaseSession() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();

        if (user != null) {
            String email = user.getEmail();
            if (email != null && email.length() > 0) {
                LoginDataManager manager = LoginDataManager.getInstance(appContext);
                manager.setLoginType("email");

                sendFirebaseToken(user, null, true);
            } else {
                Log.e("LoginManager", "Forcing Firebase sign out. User is no longer logged in as a valid user.");
                auth.signOut();
            }
        }
    }

    /**
     * With forceRefresh, Firebase issues a new ID token instead of a cached one. A null user just
     * ends the attempt, with no listener told.
     */
    private void sendFirebaseToken(FirebaseUser user, Bundle extras, boolean forceRefresh) {
        if (user == null) {
            Log.e("LoginManager", "Failed to send token: user is null.");
            loginInProgress = false;
            return;
        }

        user.getIdToken(forceRefresh).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                handleFirebaseToken(user, extras, task);
            }
        });
    }

    /**
     * This role check and the ones below follow one rule: ask the session once its profile has
     * loaded, otherwise treat a stored int of 1 or more as true.
     */
    private boolean isAdminUser() {
        boolean isAdmin = false;
        if (session != null && session.hasProfile()) {
            isAdmin = session.isAdmin();
        } else {
            LoginDataManager manager = LoginDataManager.getInstance(appContext);
            isAdmin = manager.getIntValue("isAdmin") >= 1;
        }

        return isAdmin;
    }

    private boolean isModeratorUser() {
        boolean isModerator = false;
        if (session != null && session.hasProfile()) {
            isModerator = session.isModerator();
        } else {
            LoginDataManager manager = LoginDataManager.getInstance(appContext);
            isModerator = manager.getIntValue("isModerator") >= 1;
        }

        return isModerator;
    }

    private boolean isSubscriberUser() {
        boolean isSubscriber = false;
        if (session != null && session.hasProfile()) {
            isSubscriber = session.isSubscriber();
        } else {
            LoginDataManager manager = LoginDataManager.getInstance(appContext);
            isSubscriber = manager.getIntValue("isSubscriber") >= 1;
        }

        return isSubscriber;
    }

    /**
     * Signs out of Google, Facebook and Firebase. revokeAccess also removes the app's grant on the
     * Google account.
     */
    private void disconnect() {
        if (googleClient != null) {
            Log.d("LoginManager", "Disconnecting GoogleSignIn.");
            googleClient.signOut();
            googleClient.revokeAccess();
        }

        if (facebookLoginManager != null) {
            Log.d("LoginManager", "Disconnecting Facebook.");
            facebookLoginManager.logOut();
        }

        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Provider sign-outs come first, then stored data and the session are wiped, and last the busy
     * flag is dropped.
     */
    private void clearLoginState() {
        disconnect();
        clearLoginData();
        loginInProgress = false;
    }

    /**
     * saveProfile after clear writes the emptied profile, so the login is gone from storage as
     * well as from memory.
     */
    private void clearLoginData() {
        Log.d("LoginManager", "Clearing login data");

        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        manager.clear();
        manager.saveProfile();
        session = null;
    }

    /**
     * Writes the current profile to storage and logs it.
     */
    private void saveLoginData() {
        Log.d("LoginManager", "Saving login data");

        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        manager.saveProfile();
        manager.logProfile();
    }

    /**
     * Upload rights follow the same session-or-stored rule, with 1 or more meaning allowed.
     */
    private boolean canUploadMix() {
        boolean uploadMix = false;
        if (session != null && session.hasProfile()) {
            uploadMix = session.getIntField("uploadMix") >= 1;
        } else {
            LoginDataManager manager = LoginDataManager.getInstance(appContext);
            uploadMix = manager.getIntValue("uploadMix") >= 1;
        }

        return uploadMix;
    }

    private boolean canUploadSound() {
        boolean uploadSound = false;
        if (session != null && session.hasProfile()) {
            uploadSound = session.getIntField("uploadSound") >= 1;
        } else {
            LoginDataManager manager = LoginDataManager.getInstance(appContext);
            uploadSound = manager.getIntValue("uploadSound") >= 1;
        }

        return uploadSound;
    }

    /**
     * Completion of an email sign-in or account creation. Success passes the current Firebase user
     * and the caller's Bundle on to the token step, and failure reports -1 with the exception's
     * message.
     */
    private void onFirebaseLogin(Bundle bundle, Task<AuthResult> task) {
        if (!task.isSuccessful()) {
            Exception e = task.getException();
            Log.exception("LoginManager", "Firebase failed to log in service: ", e);

            String errorMsg = appContext.getString(R.string.fail_generic);
            if (e != null) {
                errorMsg = e.getMessage();
            }

            notifyLoginError(-1, errorMsg);
            loginInProgress = false;
            return;
        }

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // A successful task with no current user ends the attempt without telling any listener.
        if (firebaseUser == null) {
            loginInProgress = false;
            return;
        }

        String email = firebaseUser.getEmail();
        Log.d("LoginManager", "Firebase user logged in: " + firebaseUser.getUid() + " (" + email + ")");

        sendFirebaseToken(firebaseUser, bundle, false);
    }

    private void onGoogleSilentResult(@NonNull Task<GoogleSignInAccount> task) {
        if (handleGoogleResult(task)) {
            Log.d("LoginManager", "Google silent login successful.");
        } else {
            Log.d("LoginManager", "Silent login was not successful.");
        }
    }

    private static void logGoogleSilentError(@NonNull Exception e) {
        Log.e("LoginManager", "Google Sign In silent sign in failed: " + e.getMessage());
    }

    /**
     * Success sends the Google-derived fields with the Firebase ID token. Failure reports error 2.
     */
    private void onFirebaseGoogleResult(FirebaseAuth auth, GoogleSignInAccount account, Task<AuthResult> task) {
        FirebaseUser user = auth.getCurrentUser();
        if (task.isSuccessful() && user != null) {
            Log.d("LoginManager", "Successfully signed in with google and firebase: " + user.getDisplayName());

            Bundle bundle = buildGoogleBundle(account);
            sendFirebaseToken(auth.getCurrentUser(), bundle, false);
        } else {
            Log.e("LoginManager", "Failed to sign in with google and firebase: " + task.getException());
            String msg = appContext.getString(R.string.login_failed_google);
            notifyLoginError(2, msg);
        }
    }

    /**
     * Success sends the Facebook-derived fields with the Firebase ID token. Failure reports error
     * 3.
     */
    private void onFirebaseFacebookResult(FirebaseAuth auth, Task<AuthResult> task) {
        FirebaseUser user = auth.getCurrentUser();
        if (task.isSuccessful() && user != null) {
            Log.d("LoginManager", "Successfully signed in with facebook and firebase: " + user.getDisplayName());

            Profile profile = Profile.getCurrentProfile();
            Bundle bundle = buildFacebookBundle(profile);
            sendFirebaseToken(user, bundle, false);
        } else {
            Log.e("LoginManager", "Failed to sign in with facebook and firebase: " + task.getException());
            String msg = appContext.getString(R.string.login_failed_facebook);
            notifyLoginError(3, msg);
        }
    }

    private static void onTempUserDeleted(@NonNull Task<Void> task) {
        Log.d("LoginManager", "Deleted temporary firebase user with no email.");
    }

    private static void onTempUserDeleteFailed(@NonNull Exception e) {
        Log.e("LoginManager", "Failed to delete temporary firebase user with no email: " + e.getMessage());
    }

    /**
     * The caller's listener runs before the general success notice and the queued tasks.
     */
    private void onProfileRefreshed(ProfileData.ProfileListener listener) {
        if (listener != null) {
            listener.onRefreshed();
        }

        notifyLoginSuccess();
        runReadyTasks();
    }

    /**
     * Copies and clears before running, so a task that calls whenReady again is neither run twice
     * nor changes the list mid-loop. Such a task waits for the next drain.
     */
    private void runReadyTasks() {
        ArrayList<Runnable> tasks = new ArrayList<>(readyTasks);
        readyTasks.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    /**
     * Saves a fresh push token if one came back, then renews the login. Re-logging in through the
     * stored provider sends the new push token to the server via loginWithServer.
     */
    private void onPushTokenReady(long expiration, @NonNull Task<String> task) {

        if (task.isSuccessful()) {
            String token = task.getResult();
            if (token != null && token.length() > 0) {
                PreferenceStore prefs = PreferenceStore.defaultStore(appContext);
                prefs.putString("push_firebase", token);
            }
        }

        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        // With no login or a guest login, nothing can be renewed, so the login is cleared. For a
        // guest this ends the session.
        if (manager.hasNoLogin() || manager.hasGuestLogin()) {
            Log.d("LoginManager", "Ignoring expired token for login type: " + manager.getLoginType());
            clearLoginState();
            return;
        }

        Log.d("LoginManager", "Refreshing expired token for login type: " + manager.getLoginType() + " expiration: " + expiration);
        // Facebook reuses its access token, Google tries a cached or silent sign-in, and email
        // force-refreshes the Firebase ID token. Other types do nothing.
        if (manager.hasFacebookLogin()) {
            loginWithFacebookToken();
        } else if (manager.hasGoogleLogin()) {
            loginWithGoogleSilent();
        } else if (manager.hasEmailLogin()) {
            restoreFirebaseSession();
        }
    }

    private static void onVerificationEmailSent(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            Log.d("LoginManager", "Request email verification: Verification email sent.");
        } else {
            Log.exception("LoginManager", "Request email verification failed: ", task.getException());
        }
    }

    private static void onPasswordResetSent(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            Log.d("LoginManager", "Sent password reset email.");
        } else {
            Log.exception("LoginManager", "Failed to send password reset email: ", task.getException());
        }
    }

    /**
     * A null error returns without clearing state or notifying anyone. Otherwise two server
     * messages trigger Firebase-side work before state is cleared and the error is reported with
     * the server's code.
     */
    private void handleLoginFailure(MarketClient.ApiException error) {

        if (error == null) {
            return;
        }

        Log.e("LoginManager", "WebClient login failed with error: " + error.getErrorMessage() + " status: " + error.getCode());

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {

            // auth_email_verify sends a verification email to a Firebase user who has not verified
            // yet.
            if ("auth_email_verify".equalsIgnoreCase(error.getErrorMessage())) {
                if (!user.isEmailVerified()) {
                    sendVerificationEmail();
                }
            } else if ("auth_email_none".equalsIgnoreCase(error.getErrorMessage())) {
                String email = user.getEmail();

                if (email == null || email.length() == 0) {
                    user.delete()
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    onTempUserDeleted(task);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    onTempUserDeleteFailed(e);
                                }
                            });
                }
            }
        }

        // Cleared before the error goes out, so listeners already see a logged-out state.
        clearLoginState();
        notifyLoginError(error.getCode(), error.getErrorMessage());
    }
    //endregion

    //region Public Stuffs

    public void setFlag(boolean flag) {
        flagSet = flag;
    }

    public boolean isAdmin() {
        return isLoggedIn() && isAdminUser();
    }

    public boolean isFlagSet() {
        return flagSet;
    }

    public boolean isLoggingIn() {
        return loginInProgress;
    }

    /**
     * Sets the trial duration on MarketClient. With useDebugAPI, the login is renewed at once
     * through refreshPushToken(true).
     */
    public void updateSettings(boolean useTrialDuration, boolean useDebugAPI) {

        MarketClient client = MarketClient.getInstance(appContext);
        client.setTrialDuration(useTrialDuration);

        if (useDebugAPI) {
            refreshPushToken(true);
        }
    }

    /**
     * Always true, so the email checks elsewhere never block.
     */
    public boolean isEmailLoginEnabled() {
        return true;
    }

    /**
     * Requires both an initialized Facebook SDK and the login manager set in
     * registerFacebookCallback.
     */
    public boolean isFacebookAvailable() {
        if (!FacebookSdk.isInitialized()) {
            Log.e("LoginManager", "Facebook SDK is not initialized.");
            return false;
        }

        return facebookLoginManager != null;
    }

    public boolean isGoogleAvailable() {
        return googleClient != null;
    }

    public boolean isGuest() {
        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        return isLoggedIn() && manager.hasGuestLogin();
    }

    /**
     * Logged in means a non-empty stored token whose expiry lies strictly in the future.
     */
    public boolean isLoggedIn() {
        String token = getToken();
        if (token == null || token.length() <= 0) {
            return false;
        }

        return isTokenExpired() == false;
    }

    /**
     * Expects a {Name, Value} pair. For example, {"Name":"UserName","Value":"Sam"} sets
     * displayName in storage and the session, while an empty UserName is ignored. Any name reaches
     * session.updateSetting, but only the four known names save and notify success.
     */
    public void updateUserFields(JsonObject fields) {
        if (fields == null || fields.isEmpty()) {
            return;
        }

        boolean dataUpdated = false;
        LoginDataManager manager = LoginDataManager.getInstance(appContext);

        String key = GsonHelper.getStringForKey(fields, "Name");
        String value = GsonHelper.getStringForKey(fields, "Value");

        if (key != null && value != null) {

            if ("UserName".equals(key)) {
                if (!value.isEmpty()) {
                    manager.setString("displayName", value);
                    if (session != null) {
                        session.setString("displayName", value);
                    }
                    dataUpdated = true;
                }
            } else if ("UserDescription".equals(key)) {
                manager.setString("userDescription", value);
                if (session != null) {
                    session.setString("userDescription", value);
                }

                dataUpdated = true;
            } else if ("UserWebsite".equals(key)) {
                manager.setString("userWebsite", value);
                if (session != null) {
                    session.setString("userWebsite", value);
                }

                dataUpdated = true;
            } else if ("UserAvatarUrl".equals(key)) {
                manager.setString("avatarUrl", value);
                if (session != null) {
                    session.setString("avatarUrl", value);
                }

                dataUpdated = true;
            }
        }

        if (session != null) {
            session.updateSetting(key, value);
        }

        if (dataUpdated) {
            saveLoginData();
            notifyLoginSuccess();
        }
    }

    /**
     * Applies roles only when their userId equals the logged-in one. Each key present is written
     * to storage and to the session, and any change saves and notifies success.
     */
    public void updateUserRoles(JsonObject roles) {
        if (roles == null || roles.size() == 0) {
            return;
        }

        String userId = getUserId();
        if (userId == null || userId.length() == 0) {
            return;
        }

        String rolesUserId = GsonHelper.getStringForKey(roles, "userId");
        if (rolesUserId == null || rolesUserId.length() == 0) {
            return;
        }

        // Roles must belong to the user that is currently logged in
        if (!userId.equals(rolesUserId)) {
            Log.e("LoginManager", "Error: Attempted to update roles for user " + userId + " that were meant for user " + rolesUserId + "!");
            return;
        }

        boolean dataUpdated = false;
        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        ProfileData profile = getSession();

        if (GsonHelper.containsKey(roles, "isAdmin")) {
            int isAdmin = GsonHelper.getIntForKey(roles, "isAdmin", 0);
            manager.setInt("isAdmin", isAdmin);
            if (profile != null) {
                profile.setInt("isAdmin", isAdmin);
            }
            dataUpdated = true;
        }

        if (GsonHelper.containsKey(roles, "isModerator")) {
            int isModerator = GsonHelper.getIntForKey(roles, "isModerator", 0);
            manager.setInt("isModerator", isModerator);
            if (profile != null) {
                profile.setInt("isModerator", isModerator);
            }
            dataUpdated = true;
        }

        if (GsonHelper.containsKey(roles, "isSubscriber")) {
            int isSubscriber = GsonHelper.getIntForKey(roles, "isSubscriber", 0);
            manager.setInt("isSubscriber", isSubscriber);
            if (profile != null) {
                profile.setInt("isSubscriber", isSubscriber);
            }
            dataUpdated = true;
        }

        if (GsonHelper.containsKey(roles, "subscription")) {
            String subscription = GsonHelper.getStringForKey(roles, "subscription", "");
            manager.setString("subscription", subscription);
            if (profile != null) {
                profile.setString("subscription", subscription);
            }
            dataUpdated = true;
        }

        if (dataUpdated) {
            saveLoginData();
            notifyLoginSuccess();
        }
    }

    /**
     * Compares ids ignoring case, and is false when not logged in or when either id is missing.
     */
    public boolean isCurrentUser(String userId) {
        if (!isLoggedIn()) {
            return false;
        }

        if (userId == null) {
            return false;
        }

        String myUserId = getUserId();
        if (myUserId == null || myUserId.length() == 0) {
            return false;
        }

        return myUserId.equalsIgnoreCase(userId);
    }

    public boolean isModerator() {
        return isLoggedIn() && isModeratorUser();
    }

    public boolean isSubscriber() {
        return isLoggedIn() && isSubscriberUser();
    }

    /**
     * Expired when the current epoch second is at or past exp. With exp 1700 and now 1700 it is
     * expired; with now 1699 it is not.
     */
    public boolean isTokenExpired() {
        long exp = getTokenExpiry();
        long now = System.currentTimeMillis() / 1000;
        return now >= exp;
    }

    /**
     * A non-guest login with an unexpired token. Only these logins get a ProfileData session.
     */
    public boolean isServerSession() {
        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        return isLoggedIn() && manager.hasGuestLogin() == false;
    }

    /**
     * Email logins depend on the Firebase user's verified flag. Google and Facebook logins count
     * as verified, and guests do not.
     */
    public boolean isEmailVerified() {
        if (!isLoggedIn()) {
            return false;
        }

        LoginDataManager manager = LoginDataManager.getInstance(appContext);
        if (manager.hasEmailLogin()) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null) {
                return false;
            }

            String email = user.getEmail();
            if (email == null || email.length() == 0) {
                return false;
            }

            return user.isEmailVerified();
        }

        return manager.hasGoogleLogin() || manager.hasFacebookLogin();
    }

    public void addListener(LoginListener l) {
        if (listeners.contains(l) == false) {
            listeners.add(l);
        }
    }

    /**
     * Admins may always upload. Otherwise either upload right is enough.
     */
    public boolean canUpload() {
        return isLoggedIn() && (isAdminUser() || canUploadSound() || canUploadMix());
    }

    /**
     * Needs both upload rights. Being an admin satisfies each.
     */
    public boolean canManageContent() {
        return canUploadMixes() && canUploadSounds();
    }

    public boolean canUploadMixes() {
        return isLoggedIn() && (isAdminUser() || canUploadMix());
    }

    public boolean canUploadSounds() {
        return isLoggedIn() && (isAdminUser() || canUploadSound());
    }
    //endregion

}
