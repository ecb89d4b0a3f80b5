// Replacement for the maker's library class com.zenvira.library.views.SegmentControl, written from its callers.
package com.zenvira.library.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of segment buttons (its children, from the layout). Tapping one selects it, recolours the
 * segments (the selected one in the selection colour, the others in the normal colour) and tells
 * the listener; {@link #setSelectedIndex} selects without telling.
 */
public class SegmentControl extends LinearLayout {

	/** Told when the user taps a segment: the segment's view and its index. */
	public interface SegmentChangeListener {
		void onSegmentChanged(View button, int index);
	}

	private int normalColor = Color.GRAY;
	private int selectionColor = Color.WHITE;
	private int selectedIndex = -1;
	private SegmentChangeListener listener;

	public SegmentControl(Context context) {
		super(context);
	}

	public SegmentControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SegmentControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		child.setOnClickListener(this::onSegmentClicked);
		updateSegments();
	}

	public void setNormalColor(int color) {
		this.normalColor = color;
		updateSegments();
	}

	public void setSelectionColor(int color) {
		this.selectionColor = color;
		updateSegments();
	}

	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
		updateSegments();
	}

	public void setOnSegmentChangedListener(SegmentChangeListener listener) {
		this.listener = listener;
	}

	private void onSegmentClicked(View button) {
		int index = indexOfChild(button);
		if (index < 0) {
			return;
		}
		selectedIndex = index;
		updateSegments();
		if (listener != null) {
			listener.onSegmentChanged(button, index);
		}
	}

	private void updateSegments() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			boolean selected = i == selectedIndex;
			int color = selected ? selectionColor : normalColor;
			child.setSelected(selected);
			if (child instanceof TextView) {
				TextView text = (TextView) child;
				text.setTextColor(color);
				text.setCompoundDrawableTintList(ColorStateList.valueOf(color));
			}
			else if (child instanceof ImageView) {
				((ImageView) child).setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}
}
