// Replacement for the maker's library class com.zenvira.library.views.TMEditText, written from its callers.
package com.zenvira.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that reports the back key pressed while it has the keyboard (before the keyboard
 * consumes it), so the screen can react to the keyboard being dismissed.
 */
public class TMEditText extends AppCompatEditText {

	/** Told when back is pressed while the field is being edited. */
	public interface EditTextImeBackListener {
		void onImeBack(TMEditText view, String text);
	}

	private EditTextImeBackListener imeBackListener;

	public TMEditText(Context context) {
		super(context);
	}

	public TMEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TMEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		this.imeBackListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
			imeBackListener.onImeBack(this, getText() != null ? getText().toString() : "");
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
