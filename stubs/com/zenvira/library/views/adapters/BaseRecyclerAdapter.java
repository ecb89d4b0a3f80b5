// Replacement for the maker's library class com.zenvira.library.views.adapters.BaseRecyclerAdapter, written from its callers.
package com.zenvira.library.views.adapters;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the app's RecyclerView adapters: keeps the context and reports taps and long presses on
 * a row's root view to the listeners, with the row's adapter position at the time of the tap.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<BaseRecyclerAdapter.ViewHolder> {

	protected Context mContext;
	private OnItemClickListener itemClickListener;
	private OnItemLongClickListener itemLongClickListener;

	public interface OnItemClickListener {
		void onItemClicked(View view, int position);
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClicked(View view, int position);
	}

	/**
	 * Holder whose root view is set in the constructor, so subclass field initializers can use it.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public View mRootView;

		public ViewHolder(@NonNull View view) {
			super(view);
			this.mRootView = view;
		}
	}

	public BaseRecyclerAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * The item shown at a position; subclasses that hold data override it.
	 */
	public Object getItem(int position) {
		return null;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		this.itemLongClickListener = listener;
	}

	/**
	 * Wires the row's root view to the listeners on every bind; subclasses call it first and may
	 * then change the root's clickable state.
	 */
	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		final View root = holder.mRootView;
		if (root == null) {
			return;
		}
		root.setOnClickListener(v -> {
			OnItemClickListener listener = itemClickListener;
			int pos = holder.getBindingAdapterPosition();
			if (listener != null && pos != RecyclerView.NO_POSITION) {
				listener.onItemClicked(v, pos);
			}
		});
		root.setOnLongClickListener(v -> {
			OnItemLongClickListener listener = itemLongClickListener;
			int pos = holder.getBindingAdapterPosition();
			if (listener != null && pos != RecyclerView.NO_POSITION) {
				return listener.onItemLongClicked(v, pos);
			}
			return false;
		});
	}
}
