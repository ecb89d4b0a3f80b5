// Replacement for the maker's library class com.zenvira.library.views.PostCardActivity, written from its callers.
package com.zenvira.library.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * A card over a dimmed screen showing a picture ("post.image", a file path; a missing file shows
 * no picture), a text ("post.text"), an action line ("post.action") and a hint ("post.subaction").
 * Tapping the card returns RESULT_OK with the "content.tag" extra; swiping it away, tapping outside
 * it or pressing back returns RESULT_CANCELED.
 */
public class PostCardActivity extends Activity {

	private static final String TAG = "PostCardActivity";

	/** True while a card is on screen. */
	public static boolean isShowing = false;

	private String contentTag;
	private boolean closing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isShowing = true;
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		Bundle extras = intent != null ? intent.getExtras() : null;
		if (extras == null) {
			extras = new Bundle();
		}
		contentTag = extras.getString("content.tag");
		setContentView(buildContentView(extras));
	}

	@Override
	protected void onDestroy() {
		isShowing = false;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		dismiss();
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	private View buildContentView(Bundle extras) {
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(0xB0000000);
		root.setOnClickListener(v -> dismiss());

		LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setGravity(Gravity.CENTER_HORIZONTAL);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(dp(12));
		card.setBackground(bg);
		card.setClipToOutline(true);
		card.setPadding(0, 0, 0, dp(16));

		Bitmap bitmap = loadImage(extras.getString("post.image"));
		if (bitmap != null) {
			ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setAdjustViewBounds(true);
			image.setImageBitmap(bitmap);
			card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(240)));
		}

		addLine(card, extras.getString("post.text"), 20, Color.BLACK, Typeface.BOLD, dp(16));
		addLine(card, extras.getString("post.action"), 16, 0xFF1E88E5, Typeface.NORMAL, dp(12));
		addLine(card, extras.getString("post.subaction"), 13, Color.GRAY, Typeface.NORMAL, dp(4));

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		lp.leftMargin = dp(32);
		lp.rightMargin = dp(32);
		root.addView(card, lp);

		card.setOnClickListener(v -> accept());
		card.setOnTouchListener(new SwipeTouchListener());
		return root;
	}

	private void addLine(LinearLayout card, String text, float sizeSp, int color, int style, int topMargin) {
		if (text == null || text.isEmpty()) {
			return;
		}
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		view.setTextColor(color);
		view.setTypeface(Typeface.DEFAULT, style);
		view.setGravity(Gravity.CENTER);
		view.setPadding(dp(16), 0, dp(16), 0);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = topMargin;
		card.addView(view, lp);
	}

	private Bitmap loadImage(String path) {
		if (path == null || path.isEmpty() || !new File(path).isFile()) {
			return null;
		}
		try {
			return BitmapFactory.decodeFile(path);
		} catch (RuntimeException | OutOfMemoryError e) {
			Log.e(TAG, "Failed to read post card image: " + e.getMessage());
			return null;
		}
	}

	/** The card was tapped: hand the content tag back. */
	private void accept() {
		if (closing) {
			return;
		}
		closing = true;
		Intent data = new Intent();
		data.putExtra("content.tag", contentTag);
		setResult(RESULT_OK, data);
		finish();
	}

	private void dismiss() {
		if (closing) {
			return;
		}
		closing = true;
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Drags the card sideways; released beyond a third of its width it flies out and the card is
	 * dismissed, otherwise it springs back. A touch that does not move is a tap.
	 */
	private class SwipeTouchListener implements View.OnTouchListener {
		private float downX;
		private boolean dragging;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					dragging = false;
					return true;
				case MotionEvent.ACTION_MOVE: {
					float dx = event.getRawX() - downX;
					if (!dragging && Math.abs(dx) > slop) {
						dragging = true;
					}
					if (dragging) {
						v.setTranslationX(dx);
						float width = Math.max(1, v.getWidth());
						v.setAlpha(Math.max(0.2f, 1f - Math.abs(dx) / width));
					}
					return true;
				}
				case MotionEvent.ACTION_UP: {
					float dx = event.getRawX() - downX;
					if (!dragging) {
						v.performClick();
					}
					else if (Math.abs(dx) > v.getWidth() / 3f) {
						float target = Math.signum(dx) * (v.getWidth() + v.getLeft());
						v.animate().translationX(target).alpha(0f).setDuration(200).withEndAction(PostCardActivity.this::dismiss).start();
					}
					else {
						v.animate().translationX(0f).alpha(1f).setDuration(200).start();
					}
					dragging = false;
					return true;
				}
				case MotionEvent.ACTION_CANCEL:
					v.animate().translationX(0f).alpha(1f).setDuration(200).start();
					dragging = false;
					return true;
				default:
					return false;
			}
		}
	}
}
