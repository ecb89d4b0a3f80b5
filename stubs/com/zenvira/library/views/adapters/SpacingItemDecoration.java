// Replacement for the maker's library class com.zenvira.library.views.adapters.SpacingItemDecoration, written from its callers.
package com.zenvira.library.views.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Puts a gap of the given size in pixels between neighbouring items (none on the outer edges).
 * Grids share the gap evenly between their columns.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

	private final int spacing;

	public SpacingItemDecoration(int spacingPx) {
		this.spacing = Math.max(0, spacingPx);
	}

	@Override
	public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
		outRect.set(0, 0, 0, 0);
		int position = parent.getChildAdapterPosition(view);
		if (position == RecyclerView.NO_POSITION || spacing == 0) {
			return;
		}
		RecyclerView.LayoutManager lm = parent.getLayoutManager();
		int spanCount = 1;
		int column = 0;
		boolean firstRow = position == 0;
		boolean vertical = true;
		if (lm instanceof GridLayoutManager) {
			GridLayoutManager glm = (GridLayoutManager) lm;
			spanCount = glm.getSpanCount();
			GridLayoutManager.SpanSizeLookup lookup = glm.getSpanSizeLookup();
			column = lookup.getSpanIndex(position, spanCount);
			firstRow = lookup.getSpanGroupIndex(position, spanCount) == 0;
			vertical = glm.getOrientation() == RecyclerView.VERTICAL;
		}
		else if (lm instanceof StaggeredGridLayoutManager) {
			StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) lm;
			spanCount = sglm.getSpanCount();
			RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
			if (p instanceof StaggeredGridLayoutManager.LayoutParams) {
				column = ((StaggeredGridLayoutManager.LayoutParams) p).getSpanIndex();
			}
			firstRow = position < spanCount;
			vertical = sglm.getOrientation() == RecyclerView.VERTICAL;
		}
		else if (lm instanceof LinearLayoutManager) {
			vertical = ((LinearLayoutManager) lm).getOrientation() == RecyclerView.VERTICAL;
		}

		// cross-axis: split the gaps between columns so every column gets the same width
		int before = spacing * column / spanCount;
		int after = spacing - spacing * (column + 1) / spanCount;
		// main axis: a gap above every row but the first
		int lead = firstRow ? 0 : spacing;
		if (vertical) {
			outRect.set(before, lead, after, 0);
		}
		else {
			outRect.set(lead, before, 0, after);
		}
	}
}
