/*
 * Starts the app with the inherited startApp helper and checks the main screen it reaches: a
 * bottom bar of exactly four titled items, a drawer layout found by its id, and a support action
 * bar set on the activity.
 */
package com.zenvira.whitenoise.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.Menu;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

public class AppStartTest extends MarketTestCase {
	@Test
	public void startsFromSplashToMainScreenWithBottomBarAndDrawer() {
		MainActivity main = startApp();

		BottomNavigationView bar = view(main, R.id.navigation_view);
		Menu menu = bar.getMenu();
		// The count is checked first, so an added or dropped item fails here even when the four
		// lookups below still find their ids.
		assertEquals(4, menu.size());
		assertEquals("Featured", menu.findItem(R.id.nav_featured).getTitle().toString());
		assertEquals("Recent", menu.findItem(R.id.nav_recent).getTitle().toString());
		assertEquals("Categories", menu.findItem(R.id.nav_category).getTitle().toString());
		assertEquals("Chatter", menu.findItem(R.id.nav_chatter).getTitle().toString());
		DrawerLayout drawer = view(main, R.id.main_drawer_layout);
		assertNotNull(main.getSupportActionBar());
	}
}
