// Replacement for the maker's library class com.zenvira.library.views.BottomNavigationViewBehavior, written from its callers.
package com.zenvira.library.views;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Slides the bottom navigation bar out of sight while content scrolls down and back while it
 * scrolls up. {@link #reveal} brings it back at once.
 */
public class BottomNavigationViewBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {

	private static final long ANIMATION_MS = 200L;

	private boolean hidden = false;

	public BottomNavigationViewBehavior() {
		super();
	}

	@Override
	public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull BottomNavigationView child,
			@NonNull View directTargetChild, @NonNull View target, int axes, int type) {
		return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
	}

	@Override
	public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull BottomNavigationView child,
			@NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
		if (dy > 0) {
			hide(child);
		}
		else if (dy < 0 && hidden) {
			reveal(child);
		}
	}

	/** Animates the bar back into view. */
	public void reveal(BottomNavigationView view) {
		if (view == null) {
			return;
		}
		hidden = false;
		view.animate().cancel();
		view.animate().translationY(0f).setDuration(ANIMATION_MS).start();
	}

	private void hide(BottomNavigationView view) {
		if (hidden) {
			return;
		}
		hidden = true;
		int offset = view.getHeight();
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			offset += ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
		}
		view.animate().cancel();
		view.animate().translationY(offset).setDuration(ANIMATION_MS).start();
	}
}
