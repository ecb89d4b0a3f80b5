// Replacement for the maker's library class com.zenvira.library.views.MagicTextView, written from its callers.
package com.zenvira.library.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shrinks its text until it fits its width (and its maxLines, or its fixed
 * height), never below the minimum size. The size set by {@link #setTextSize} (or the layout) is
 * the largest it uses; {@link #resetTextSize()} goes back to it.
 */
public class MagicTextView extends AppCompatTextView {

	/** Default smallest size, in dp. */
	private static final float DEFAULT_MIN_SIZE_DP = 8f;

	private float baseTextSize;
	private float minTextSize;
	private boolean needsFit;
	private boolean ready;

	public MagicTextView(Context context) {
		super(context);
		init();
	}

	public MagicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MagicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		baseTextSize = getTextSize();
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_MIN_SIZE_DP, getResources().getDisplayMetrics());
		ready = true;
		needsFit = true;
	}

	/** Goes back to the full text size, before any shrinking. */
	public void resetTextSize() {
		if (!ready) {
			return;
		}
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		needsFit = true;
		requestLayout();
	}

	/** The smallest size (in dp) the text may shrink to. */
	public void setMinTextSize(float minSizeDp) {
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minSizeDp, getResources().getDisplayMetrics());
		needsFit = true;
		requestLayout();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		if (ready) {
			baseTextSize = getTextSize();
			needsFit = true;
			requestLayout();
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (ready) {
			// shrink from the full size again for the new text
			if (getTextSize() != baseTextSize) {
				super.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
			}
			needsFit = true;
			requestLayout();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			needsFit = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (needsFit) {
			needsFit = false;
			fitText();
		}
	}

	private void fitText() {
		CharSequence text = getText();
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (text == null || text.length() == 0 || width <= 0) {
			return;
		}
		int maxLines = getMaxLines();
		int height = -1;
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
			height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		}

		float size = baseTextSize;
		TextPaint paint = new TextPaint(getPaint());
		while (size > minTextSize && !fits(text, paint, size, width, maxLines, height)) {
			size = Math.max(minTextSize, size - 1f);
		}
		if (size != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	private boolean fits(CharSequence text, TextPaint paint, float size, int width, int maxLines, int height) {
		paint.setTextSize(size);
		if (maxLines == 1) {
			return paint.measureText(text, 0, text.length()) <= width;
		}
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
				.setAlignment(Layout.Alignment.ALIGN_NORMAL)
				.setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
				.setIncludePad(getIncludeFontPadding())
				.build();
		if (maxLines > 0 && layout.getLineCount() > maxLines) {
			return false;
		}
		if (height > 0 && layout.getHeight() > height) {
			return false;
		}
		// a single word wider than the view does not fit either
		for (int i = 0; i < layout.getLineCount(); i++) {
			if (layout.getLineWidth(i) > width) {
				return false;
			}
		}
		return true;
	}
}
