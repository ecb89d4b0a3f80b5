// Replacement for the maker's library class com.zenvira.library.views.LoadingView, written from its callers.
package com.zenvira.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * An overlay with a spinner above a message. show()/hide() toggle the whole view,
 * startAnimating()/stopAnimating() the spinner.
 */
public class LoadingView extends FrameLayout {

	private ProgressBar spinner;
	private TextView messageView;

	public LoadingView(Context context) {
		super(context);
		init(context);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		box.setPadding(pad, pad, pad, pad);

		spinner = new ProgressBar(context);
		spinner.setIndeterminate(true);
		spinner.setVisibility(View.GONE);
		box.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		messageView = new TextView(context);
		messageView.setGravity(Gravity.CENTER);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		messageView.setVisibility(View.GONE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = pad / 2;
		box.addView(messageView, lp);

		addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/** The message under the spinner; an empty or null text hides the label. */
	public void setText(String text) {
		messageView.setText(text != null ? text : "");
		messageView.setVisibility(text != null && !text.isEmpty() ? View.VISIBLE : View.GONE);
	}

	public void startAnimating() {
		spinner.setVisibility(View.VISIBLE);
	}

	public void stopAnimating() {
		spinner.setVisibility(View.GONE);
	}
}
