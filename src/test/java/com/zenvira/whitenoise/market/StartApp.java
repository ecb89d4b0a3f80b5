package com.zenvira.whitenoise.market;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The README's start command: runs the app in Robolectric from its splash screen to the main
 * screen, against the stubs/ market server, and writes what the main screen shows (its visible
 * views, ids and texts) to target/main-screen.txt.
 */
public class StartApp extends MarketTestCase {
	@Test
	public void run() throws Exception {
		MainActivity main = startApp();
		waitFor(() -> {
			RecyclerView list = main.findViewById(R.id.recycler_view);
			return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
		});
		StringBuilder out = new StringBuilder("Main screen of " + main.getTitle() + " (server " + TestMarketApp.server.getBaseUrl() + ")\n");
		list(main.getWindow().getDecorView(), 0, out);
		File file = new File("target/main-screen.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
		System.out.println(out);
	}

	private static void list(View v, int depth, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		out.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID && v.getId() > 0) {
			try {
				out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (RuntimeException ignored) {
				// an id made in code
			}
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(" \"").append(((TextView) v).getText()).append('"');
		}
		out.append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) list(((ViewGroup) v).getChildAt(i), depth + 1, out);
		}
	}
}
