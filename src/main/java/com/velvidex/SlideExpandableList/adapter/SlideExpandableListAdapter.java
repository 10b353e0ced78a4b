/*
 * Wraps another ListAdapter and adds one-at-a-time expand and collapse to its rows. getView lets
 * the wrapped adapter build the row, sets the expandable view's visibility from mOpenPosition, and
 * attaches a click listener to the toggle view. That listener is the only code that changes
 * mOpenPosition and mOpenView. The open row is therefore remembered by list position and redrawn
 * correctly when rows are recycled. Every other ListAdapter call goes straight to the wrapped
 * adapter.
 */
package com.velvidex.SlideExpandableList.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * 可展开列表的适配器包装：每行里 id 为 toggleButtonId 的视图被点击时，
 * 同一行里 id 为 expandableViewId 的视图展开（向下滑出）或收起。
 * 同一时刻只有一行展开，展开另一行时先收起原来那行。其余调用都交给被包装的适配器。
 */
public class SlideExpandableListAdapter implements WrapperListAdapter {

	private static final long EXPAND_DURATION = 200;

	private final ListAdapter mWrapped;
	private final int mToggleButtonId;
	private final int mExpandableViewId;

	/** 展开的行，-1 表示没有 */
	private int mOpenPosition = -1;
	/** 正显示展开行的那个可展开视图，行被复用成别的位置后置为 null */
	private View mOpenView;

	public SlideExpandableListAdapter(ListAdapter wrapped, int toggleButtonId,
			int expandableViewId) {
		mWrapped = wrapped;
		mToggleButtonId = toggleButtonId;
		mExpandableViewId = expandableViewId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = mWrapped.getView(position, convertView, parent);
		View toggle = row.findViewById(mToggleButtonId);
		final View expandable = row.findViewById(mExpandableViewId);
		// Rows that lack either view are returned untouched, so one list can mix expandable and
		// plain rows.
		if (toggle == null || expandable == null) {
			return row;
		}
		// 复用的行可能还在播放上一行的展开动画
		expandable.clearAnimation();
		// Visibility is set on every bind because a recycled row keeps whatever its previous
		// position left behind.
		if (position == mOpenPosition) {
			expandable.setVisibility(View.VISIBLE);
			mOpenView = expandable;
		} else {
			expandable.setVisibility(View.GONE);
			if (mOpenView == expandable) {
				mOpenView = null;
			}
		}
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the open row closes it without animation. Clicking another row first
				// hides the previously open expandable view, if one is tracked, and then opens
				// this one.
				if (mOpenPosition == position) {
					expandable.setVisibility(View.GONE);
					mOpenPosition = -1;
					mOpenView = null;
				} else {
					if (mOpenView != null) {
						mOpenView.clearAnimation();
						mOpenView.setVisibility(View.GONE);
					}
					mOpenPosition = position;
					mOpenView = expandable;
					expand(expandable);
				}
			}
		});
		return row;
	}

	/** 显示视图，并从顶边向下拉开 */
	private void expand(View view) {
		view.setVisibility(View.VISIBLE);
		// Y scales from 0 to 1 around the default top-left pivot, so the view grows downward; X
		// stays at full size.
		ScaleAnimation animation = new ScaleAnimation(1f, 1f, 0f, 1f);
		animation.setDuration(EXPAND_DURATION);
		view.startAnimation(animation);
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return mWrapped;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mWrapped.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return mWrapped.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mWrapped.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mWrapped.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return mWrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mWrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mWrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mWrapped.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return mWrapped.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return mWrapped.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return mWrapped.isEmpty();
	}
}
