package com.zenvira.whitenoise.market;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.activity.SoundDetailsActivity;

import marketserver.Store;

/**
 * Starts the app as a user does (splash, then main screen) against the in-process stubs/ server and
 * waits for the app's network replies by running its main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MarketTestCase {
	protected final List<ActivityController<?>> controllers = new ArrayList<>();

	protected static TestMarketApp app() {
		return (TestMarketApp) RuntimeEnvironment.getApplication();
	}

	protected static Store server() {
		return TestMarketApp.server.store();
	}

	/** Splash, kill switch, services, then the main screen the splash starts. */
	protected MainActivity startApp() {
		Activity splash = start(MarketSplashActivity.class, null);
		Intent next = waitForStarted(splash, MainActivity.class);
		return start(MainActivity.class, next);
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		idle();
		return controller.get();
	}

	/** The next activity `from` started, checked to be of the given type. */
	protected Intent waitForStarted(Activity from, Class<? extends Activity> type) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		if (!type.getName().equals(next[0].getComponent().getClassName())) {
			fail("Started " + next[0].getComponent().getClassName() + " instead of " + type.getName());
		}
		return next[0];
	}

	/** Registers a new email account through the app's own login (Firebase stand-in, then the server). */
	protected static Store.User registerMember(Activity activity, String email) {
		Bundle extra = new Bundle();
		extra.putString("extra.user", email);
		extra.putString("extra.password", "secret-" + email);
		extra.putBoolean("extra.registration", true);
		LoginManager login = LoginManager.getInstance(activity);
		login.login(activity, "email", extra);
		// The server asks a new address to be verified first (the sign-in stand-in verifies it at once)
		waitFor(() -> !login.isLoggingIn());
		extra.putBoolean("extra.registration", false);
		login.login(activity, "email", extra);
		waitFor(login::isServerSession);
		return server().users.get(login.getUserId());
	}

	protected static Store.User loginGuest(Activity activity) {
		LoginManager login = LoginManager.getInstance(activity);
		login.login(activity, "guest");
		waitFor(login::isGuest);
		return server().users.get(login.getUserId());
	}

	/** Opens the drawer (Robolectric draws no frames, so without its slide animation). */
	protected static DrawerLayout openDrawer(MainActivity main) {
		DrawerLayout drawer = view(main, R.id.main_drawer_layout);
		drawer.openDrawer(GravityCompat.START, false);
		idle();
		return drawer;
	}

	/** Taps a drawer item, which runs once the drawer has closed. */
	protected static void tapDrawer(MainActivity main, int id) {
		DrawerLayout drawer = openDrawer(main);
		assertTrue(((NavigationView) view(main, R.id.nav_view)).getMenu().performIdentifierAction(id, 0));
		drawer.closeDrawer(GravityCompat.START, false);
		idle();
	}

	/** The main screen's feed once it shows rows. */
	protected static RecyclerView feed(MainActivity main) {
		RecyclerView feed = main.findViewById(R.id.recycler_view);
		waitFor(() -> feed.getAdapter() != null && feed.getChildCount() > 0);
		return feed;
	}

	/** Taps the first Featured card (Soft Rain on Leaves, s01) and waits for its details and comments. */
	protected SoundDetailsActivity openFirstFeatured(MainActivity main) {
		feed(main).getChildAt(0).performClick();
		SoundDetailsActivity details = next(SoundDetailsActivity.class, waitForStarted(main, SoundDetailsActivity.class));
		waitFor(() -> texts(details.getWindow().getDecorView()).contains("Comments"));
		return details;
	}

	/** Starts the next screen as Android does: the one on top pauses and stops first. */
	protected <T extends Activity> T next(Class<T> type, Intent intent) {
		controllers.get(controllers.size() - 1).pause().stop();
		return start(type, intent);
	}

	/** The controller that started the activity. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> ActivityController<T> controllerOf(T activity) {
		for (ActivityController<?> c : controllers) {
			if (c.get() == activity) return (ActivityController<T>) c;
		}
		throw new IllegalStateException();
	}

	/**
	 * Rotates the screen as Android does: its state is saved, it is destroyed and a new one is created from that
	 * state; `created` sees the new screen before it starts (and runs the fragment transactions of its onCreate).
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T rotate(T activity, Consumer<T> created) {
		int i = controllers.indexOf(controllerOf(activity));
		Bundle state = new Bundle();
		controllers.get(i).pause().stop().saveInstanceState(state).destroy();
		ActivityController<T> next = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).create(state);
		controllers.set(i, next);
		created.accept(next.get());
		next.start().restoreInstanceState(state).postCreate(state).resume().visible();
		idle();
		return next.get();
	}

	protected static void tap(View v) {
		assertTrue(v.isShown());
		v.performClick();
	}

	/** The message of the dialog on screen (platform or AppCompat alert), or null. */
	protected static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (network replies arrive on other threads). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("Timed out waiting");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Every text shown under the view, depth first. */
	protected static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	protected static <T extends View> T view(Activity a, int id) {
		T v = a.findViewById(id);
		assertNotNull(v);
		return v;
	}

	@After
	public void stopApp() {
		for (ActivityController<?> c : controllers) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished
			}
		}
		if (TestMarketApp.server != null) {
			TestMarketApp.server.stop();
			TestMarketApp.server = null;
		}
	}
}
