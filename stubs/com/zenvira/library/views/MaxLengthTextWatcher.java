// Replacement for the maker's library class com.zenvira.library.views.MaxLengthTextWatcher, written from its callers.
package com.zenvira.library.views;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Shows how many characters are left of a maximum in a counter view (optional), turning it red
 * once the text is too long. The text itself is never cut; callers check {@link #length} on
 * submit.
 */
public class MaxLengthTextWatcher implements TextWatcher {

	protected final int maxLength;
	protected final EditText editText;
	protected final TextView counter;
	private final ColorStateList counterColors;

	public MaxLengthTextWatcher(int maxLength, EditText editText, TextView counter) {
		this.maxLength = maxLength;
		this.editText = editText;
		this.counter = counter;
		this.counterColors = counter != null ? counter.getTextColors() : null;
		if (editText != null) {
			updateCounter(editText.getText() != null ? editText.getText().toString() : "");
		}
	}

	/** The length of a text in characters as the user sees them (code points); 0 for null. */
	protected int length(String text) {
		if (text == null) {
			return 0;
		}
		return text.codePointCount(0, text.length());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		updateCounter(s != null ? s.toString() : "");
	}

	private void updateCounter(String text) {
		if (counter == null) {
			return;
		}
		int remaining = maxLength - length(text);
		counter.setText(String.valueOf(remaining));
		if (remaining < 0) {
			counter.setTextColor(Color.RED);
		}
		else if (counterColors != null) {
			counter.setTextColor(counterColors);
		}
	}
}
