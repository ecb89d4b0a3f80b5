// Replacement for the maker's library class com.zenvira.library.views.InputDialog, written from its callers.
package com.zenvira.library.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * A dialog with a title, a message and one text field. OK hands the typed text to the
 * {@link InputCallback}; cancel calls nothing.
 */
public final class InputDialog {

	private InputDialog() {
	}

	/** Receives the text typed when OK is pressed (main thread). */
	public interface InputCallback {
		void onInput(String input);
	}

	public static class Builder {
		private final Context context;
		private String title;
		private String message;
		private String hintText;
		private String defaultText;
		private int maxLength = 0;
		private boolean singleLine = true;
		private int okButton = 0;
		private InputCallback callback;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setHintText(String hintText) {
			this.hintText = hintText;
			return this;
		}

		public Builder setDefaultText(String defaultText) {
			this.defaultText = defaultText;
			return this;
		}

		/** Longest text the field accepts; 0 or less means no limit. */
		public Builder setMaxLength(int maxLength) {
			this.maxLength = maxLength;
			return this;
		}

		public Builder setSingleLine(boolean singleLine) {
			this.singleLine = singleLine;
			return this;
		}

		/** The OK button's label, a string resource id (0 = the system "OK"). */
		public Builder setOkButton(int stringRes) {
			this.okButton = stringRes;
			return this;
		}

		public Builder setInputCallback(InputCallback callback) {
			this.callback = callback;
			return this;
		}

		public Dialog create() {
			final EditText input = new EditText(context);
			if (hintText != null) {
				input.setHint(hintText);
			}
			if (maxLength > 0) {
				input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
			}
			if (singleLine) {
				input.setSingleLine(true);
				input.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}
			else {
				input.setSingleLine(false);
				input.setMinLines(3);
				input.setMaxLines(6);
			}
			if (defaultText != null) {
				input.setText(defaultText);
				input.setSelection(input.getText().length());
			}

			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
			FrameLayout container = new FrameLayout(context);
			container.setPadding(pad, pad / 2, pad, 0);
			container.addView(input, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (title != null) {
				builder.setTitle(title);
			}
			if (message != null && !message.isEmpty()) {
				builder.setMessage(message);
			}
			builder.setView(container);
			final InputCallback cb = callback;
			builder.setPositiveButton(okButton != 0 ? okButton : android.R.string.ok, (dialog, which) -> {
				if (cb != null) {
					cb.onInput(input.getText().toString());
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			final AlertDialog dialog = builder.create();

			if (singleLine) {
				input.setOnEditorActionListener((v, actionId, event) -> {
					if (actionId == EditorInfo.IME_ACTION_DONE && dialog.isShowing()) {
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
						return true;
					}
					return false;
				});
			}
			if (dialog.getWindow() != null) {
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			return dialog;
		}
	}
}
