/*
 * Lays out every item of a ListAdapter as a direct child of this LinearLayout, building all rows
 * at once in setAdapter. A view-to-position map lets getData return the adapter item for a clicked
 * row, and setSelection keeps one child marked selected.
 */
package com.lorrotia.deal.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.HashMap;

public class LinearLayoutListView extends LinearLayout {
	private ListAdapter mAdapter;
	private int mItemCount;
	private int mPosition;
	/**
	 * Attached to rows while setAdapter builds them, so it must be set before setAdapter to take
	 * effect.
	 */
	private OnClickListener onItemClickListner;
	HashMap<View, Integer> mViewPositions;

	public void setOnItemClickListener(OnClickListener onClickListener) {
		onItemClickListner = onClickListener;
	}

	public LinearLayoutListView(Context context) {
		super(context);
	}

	public LinearLayoutListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(ListAdapter listAdapter) {
		mAdapter = listAdapter;
		// The map and mPosition are reset on every call, so positions and the selection from an
		// earlier adapter are discarded.
		mViewPositions = new HashMap<View, Integer>();

		removeAllViewsInLayout();
		invalidate();

		mPosition = -1;
		mItemCount = mAdapter.getCount();

		for (int i = 0; i < mItemCount; i++) {
			// Passing null as convertView makes every row a new view; nothing is recycled.
			View view = mAdapter.getView(i, null, this);

			mViewPositions.put(view, i);

			addViewInLayout(view, i, view.getLayoutParams());
			view.setClickable(true);
			view.setFocusable(true);
			view.setOnClickListener(onItemClickListner);
			view.requestLayout();
		}

		requestLayout();
	}

	public View getSelectedView() {
		return mPosition > -1 && mItemCount > 0 ? getChildAt(mPosition) : null;
	}

	public void setSelection(int position) {
		// Out-of-range positions are ignored, and the current selection is kept.
		if (mItemCount > 0 && position > -1 && position < mItemCount) {
			if (getSelectedView() != null)
				getSelectedView().setSelected(false);
			mPosition = position;
			getChildAt(position).setSelected(true);
		}
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * 获取数据
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getData(View v) {
		// v must be a row built by the current adapter, and the cast assumes the adapter's items
		// are HashMaps.
		return (HashMap<String, Object>) mAdapter.getItem(mViewPositions.get(v));
	}
}
