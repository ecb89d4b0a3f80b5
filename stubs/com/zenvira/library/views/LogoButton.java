// Replacement for the maker's library class com.zenvira.library.views.LogoButton, written from its callers.
package com.zenvira.library.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button with a logo and a label. The logo is the compound drawable its layout gives it
 * (e.g. drawableStart); everything else is a plain button.
 */
public class LogoButton extends AppCompatButton {

	public LogoButton(Context context) {
		super(context);
	}

	public LogoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LogoButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
