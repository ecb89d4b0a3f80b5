/*
 * Exercises the login screens reached from the drawer's sign-in item against the test server:
 * email registration and sign-in, guest login, Google and Facebook through device accounts, form
 * errors, a wrong password, an expired token and a missing Google client. Every test starts with a
 * fake Play services package installed, so the Google and Email buttons are offered. Each screen
 * is started by hand from the intent its parent sent, and returnResult hands a finished screen's
 * result code back to its parent. Results are checked on the server's users and tokens, the saved
 * .marketProfile file and the drawer's header and sign-in item.
 */
package com.zenvira.whitenoise.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.google.android.material.navigation.NavigationView;


import app.marketdata.LoginDataManager;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.activity.EmailLoginActivity;
import com.zenvira.whitenoise.market.activity.LoginActivity;
import com.zenvira.whitenoise.market.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import marketserver.Store;

/** Log in and out from the drawer's sign-in item, against the stubs/ server. */
public class LoginTest extends MarketTestCase {

	/** A device with Play services, so the Google and Email logins are offered. */
	@Before
	public void playServices() {
		// Installed before each test and again by hand in
		// googleWithoutItsSignInClientFailsAndLeavesTheOtherLoginsOpen after a later start.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		shadowOf(app().getPackageManager()).installPackage(gms);
	}

	@Test
	public void registersWithEmailLogsOutFromTheDrawerAndSignsInAgain() throws Exception {
		MainActivity main = startApp();

		// register, verify, sign in
		Intent loginIntent = tapDrawer(main, R.id.nav_sign_in, LoginActivity.class);
		LoginActivity login = start(LoginActivity.class, loginIntent);
		Intent emailIntent = tap(login, R.id.emailButton, EmailLoginActivity.class);
		EmailLoginActivity email = start(EmailLoginActivity.class, emailIntent);
		// The register button switches the screen to its registration fields.
		click(email, R.id.registerButton);
		type(email, R.id.regEmailEditText, "ann@example.com");
		type(email, R.id.regPasswordEditText, "secret1");
		type(email, R.id.confirmEditText, "secret1");
		click(email, R.id.regSignInButton);
		// the new address must be verified first: the notice shows, the link is sent
		waitFor(() -> !LoginManager.getInstance(main).isLoggingIn());
		assertEquals(main.getString(R.string.verify_email), error(email));
		type(email, R.id.emailEditText, "ann@example.com");
		type(email, R.id.passwordEditText, "secret1");
		click(email, R.id.signInButton);
		// The email screen finishes with code 3002, while the login screen returns RESULT_OK to
		// the main screen.
		returnResult(login, emailIntent, email, 3002);
		returnResult(main, loginIntent, login, Activity.RESULT_OK);

		Store.User user = server().users.get(LoginManager.getInstance(main).getUserId());
		assertEquals("ann@example.com", user.email);
		// The greeting uses the part of the address before the @.
		assertEquals("Hi, ann!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertSignedIn(main, "ann");

		// log out from the drawer: the session is gone
		String token = LoginManager.getInstance(main).getToken();
		// While signed in, the sign-in item logs out and opens no screen, so no started intent is
		// awaited.
		tapDrawer(main, R.id.nav_sign_in, null);
		assertFalse(LoginManager.getInstance(main).isLoggedIn());
		assertFalse(profile().contains(token));
		assertEquals("Sign In", signInItem(main));
		NavigationView nav = view(main, R.id.nav_view);
		assertFalse(texts(nav.getHeaderView(0)).contains("ann"));

		// sign in again with the same account
		loginIntent = tapDrawer(main, R.id.nav_sign_in, LoginActivity.class);
		login = start(LoginActivity.class, loginIntent);
		emailIntent = tap(login, R.id.emailButton, EmailLoginActivity.class);
		email = start(EmailLoginActivity.class, emailIntent);
		type(email, R.id.emailEditText, "ann@example.com");
		type(email, R.id.passwordEditText, "secret1");
		click(email, R.id.signInButton);
		returnResult(login, emailIntent, email, 3002);
		returnResult(main, loginIntent, login, Activity.RESULT_OK);

		// The same server user comes back, so signing in again makes no new account.
		assertEquals(user.id, LoginManager.getInstance(main).getUserId());
		assertSignedIn(main, "ann");
	}

	@Test
	public void guestLogsInWithTheDeviceId() {
		MainActivity main = startApp();
		Intent loginIntent = tapDrawer(main, R.id.nav_sign_in, LoginActivity.class);
		LoginActivity login = start(LoginActivity.class, loginIntent);
		click(login, R.id.guestButton);
		returnResult(main, loginIntent, login, Activity.RESULT_OK);

		Store.User guest = server().users.get(LoginManager.getInstance(main).getUserId());
		assertEquals("guest", guest.kind);
		// The guest's server key is the value Utils.TMSOFTGUID() returns.
		assertEquals(Utils.TMSOFTGUID(), guest.key);
		assertEquals("Hi!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		NavigationView nav = view(main, R.id.nav_view);
		assertTrue(texts(nav.getHeaderView(0)).contains("Guest"));
		// A guest still sees "Sign In", unlike a member, who sees "Log Out".
		assertEquals("Sign In", signInItem(main));
	}

	@Test
	public void googleAndFacebookSignInWithTheDeviceAccounts() throws Exception {
		// The accounts must exist before startApp; Google's display name is read from
		// display_name, Facebook's from name.
		AccountManager accounts = AccountManager.get(app());
		Account google = new Account("bob@example.com", "com.google");
		shadowOf(accounts).addAccount(google);
		accounts.setUserData(google, "display_name", "Bob Green");
		Account facebook = new Account("carol@example.com", "com.facebook.auth.login");
		shadowOf(accounts).addAccount(facebook);
		accounts.setUserData(facebook, "name", "Carol Blue");
		MainActivity main = startApp();

		Intent loginIntent = tapDrawer(main, R.id.nav_sign_in, LoginActivity.class);
		LoginActivity login = start(LoginActivity.class, loginIntent);
		Intent chooser = tap(login, R.id.googleButton, SignInHubActivity.class);
		// The Google chooser is started for a result; finishing it with RESULT_OK signs in Bob
		// from the device account.
		returnResult(login, chooser, start(SignInHubActivity.class, chooser), Activity.RESULT_OK);
		returnResult(main, loginIntent, login, Activity.RESULT_OK);
		assertEquals("bob@example.com", server().users.get(LoginManager.getInstance(main).getUserId()).email);
		assertSignedIn(main, "Bob Green");

		// Logging out first lets the next tap open the login screen instead of logging out.
		tapDrawer(main, R.id.nav_sign_in, null);
		loginIntent = tapDrawer(main, R.id.nav_sign_in, LoginActivity.class);
		login = start(LoginActivity.class, loginIntent);
		chooser = tap(login, R.id.facebookButton, FacebookActivity.class);
		returnResult(login, chooser, start(FacebookActivity.class, chooser), Activity.RESULT_OK);
		returnResult(main, loginIntent, login, Activity.RESULT_OK);
		assertEquals("carol@example.com", server().users.get(LoginManager.getInstance(main).getUserId()).email);
		assertSignedIn(main, "Carol Blue");
	}

	@Test
	public void emailFormRefusesAnInvalidEmailAndAnEmptyPassword() {
		MainActivity main = startApp();
		EmailLoginActivity email = openEmailLogin(main);
		type(email, R.id.emailEditText, "ann.example.com");
		type(email, R.id.passwordEditText, "secret1");
		click(email, R.id.signInButton);
		// The address lacks an @, so the form refuses it before any request.
		assertEquals("Please enter a valid email address.", error(email));

		type(email, R.id.emailEditText, "ann@example.com");
		type(email, R.id.passwordEditText, "");
		click(email, R.id.signInButton);
		assertEquals("Please enter a password.", error(email));
		// Neither refusal starts a login request or closes the screen.
		assertFalse(LoginManager.getInstance(main).isLoggingIn());
		assertFalse(email.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheSignInError() {
		MainActivity main = startApp();
		registerMember(main, "dan@example.com");
		// registerMember leaves the member signed in; this tap logs out so the email form is used
		// fresh.
		tapDrawer(main, R.id.nav_sign_in, null);

		EmailLoginActivity email = openEmailLogin(main);
		type(email, R.id.emailEditText, "dan@example.com");
		type(email, R.id.passwordEditText, "not-his-password");
		click(email, R.id.signInButton);
		waitFor(() -> !LoginManager.getInstance(main).isLoggingIn());
		assertEquals("The password is invalid or the user does not have a password.", error(email));
		// A failed sign-in keeps the user logged out and the form open for another try.
		assertFalse(LoginManager.getInstance(main).isLoggedIn());
		assertFalse(email.isFinishing());
	}

	@Test
	public void expiredTokenCountsAsLoggedOut() {
		MainActivity main = startApp();
		registerMember(main, "eve@example.com");
		waitFor(() -> "Log Out".equals(signInItem(main)));

		// the saved session's expiry passes
		LoginDataManager saved = LoginDataManager.getInstance(main);
		// exp is in seconds (milliseconds / 1000); minus 60 puts the expiry a minute in the past.
		saved.getProfile().addProperty("exp", System.currentTimeMillis() / 1000 - 60);
		// The changed profile is saved before the drawer is opened again, so the drawer reads the
		// expired session.
		saved.saveProfile();
		openDrawer(main);
		assertEquals("Sign In", signInItem(main));
		NavigationView nav = view(main, R.id.nav_view);
		assertTrue(texts(nav.getHeaderView(0)).contains("Sign In"));
		Intent loginIntent = tapDrawer(main, R.id.nav_sign_in, LoginActivity.class);
		LoginActivity login = start(LoginActivity.class, loginIntent);
		// The login screen shows its guest button.
		assertEquals(View.VISIBLE, view(login, R.id.guestButton).getVisibility());
	}

	@Test
	public void googleWithoutItsSignInClientFailsAndLeavesTheOtherLoginsOpen() {
		// Play services arrive after the start, so the Google sign-in client was not made
		shadowOf(app().getPackageManager()).removePackage("com.google.android.gms");
		MainActivity main = startApp();
		playServices();
		Intent loginIntent = tapDrawer(main, R.id.nav_sign_in, LoginActivity.class);
		LoginActivity login = start(LoginActivity.class, loginIntent);
		click(login, R.id.googleButton);
		// Only the message's ending is compared, since the failure text is the last part of the
		// dialog.
		assertTrue(dialogMessage().endsWith("Google sign in failed."));
		click(login, R.id.guestButton);
		returnResult(main, loginIntent, login, Activity.RESULT_OK);
		assertTrue(LoginManager.getInstance(main).isGuest());
	}

	@Test
	public void cancelledResultOfAnotherScreenKeepsTheLogin() {
		MainActivity main = startApp();
		loginGuest(main);
		LoginActivity login = start(LoginActivity.class, tapDrawer(main, R.id.nav_sign_in, LoginActivity.class));
		Intent other = new Intent(login, SettingsActivity.class);
		// Request code 9000 stands for a screen other than the sign-in ones; its cancelled result
		// must leave the guest login as it was.
		login.startActivityForResult(other, 9000);
		shadowOf(login).receiveResult(other, Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(LoginManager.getInstance(main).isGuest());
	}

	// ---- helpers ----

	/** Drawer sign-in item, then the Email button of the login screen. */
	private EmailLoginActivity openEmailLogin(MainActivity main) {
		Intent loginIntent = tapDrawer(main, R.id.nav_sign_in, LoginActivity.class);
		LoginActivity login = start(LoginActivity.class, loginIntent);
		// Starts the login screen, then the email screen it opens, and returns the email screen
		// ready to fill in.
		return start(EmailLoginActivity.class, tap(login, R.id.emailButton, EmailLoginActivity.class));
	}

	private static String error(Activity a) {
		TextView error = view(a, R.id.errorView);
		// Visibility is asserted first, so stale text in a hidden error view cannot pass.
		assertEquals(View.VISIBLE, error.getVisibility());
		return error.getText().toString();
	}

	/** The drawer header shows the member's name, the sign-in item reads "Log Out" and the token is saved. */
	private void assertSignedIn(MainActivity main, String name) throws Exception {
		NavigationView nav = view(main, R.id.nav_view);
		assertTrue(texts(nav.getHeaderView(0)).contains(name));
		assertEquals("Log Out", signInItem(main));
		String token = LoginManager.getInstance(main).getToken();
		// The saved token must map on the server to the signed-in user's id.
		assertEquals(LoginManager.getInstance(main).getUserId(), server().tokens.get(token).userId);
		assertTrue(profile().contains(token));
	}

	private static String signInItem(MainActivity main) {
		NavigationView nav = view(main, R.id.nav_view);
		return nav.getMenu().findItem(R.id.nav_sign_in).getTitle().toString();
	}

	/** The saved login (.marketProfile in the app's data directory). */
	private static String profile() throws Exception {
		// Reads the whole saved login as UTF-8 text, so a token can be searched for as a
		// substring.
		File file = new File(Utils.getDataDirWithFile(app(), ".marketProfile"));
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Taps a drawer item; returns the screen it started when one is expected. */
	private Intent tapDrawer(MainActivity main, int id, Class<? extends Activity> opens) {
		tapDrawer(main, id);
		// A null class means the tap is expected to open nothing, and nothing is awaited.
		return opens != null ? waitForStarted(main, opens) : null;
	}

	private Intent tap(Activity a, int id, Class<? extends Activity> opens) {
		click(a, id);
		return waitForStarted(a, opens);
	}

	private static void click(Activity a, int id) {
		View v = view(a, id);
		// A hidden button fails here instead of being clicked; performClick returns true only when
		// a click listener ran.
		assertEquals(View.VISIBLE, v.getVisibility());
		assertTrue(v.performClick());
		idle();
	}

	private static void type(Activity a, int id, String text) {
		EditText field = view(a, id);
		// Only sets the text; the form reads it when a button is clicked.
		field.setText(text);
	}

	/** Waits for the child screen to finish with the result code, then hands its result to the parent. */
	private static void returnResult(Activity parent, Intent started, Activity child, int resultCode) {
		// Waits until the child finishes, then checks its code before the parent receives the code
		// and result intent; the final idle lets the parent act on it.
		waitFor(child::isFinishing);
		ShadowActivity shadow = shadowOf(child);
		assertEquals(resultCode, shadow.getResultCode());
		shadowOf(parent).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
		idle();
	}
}
