/*
 * Overrides only onMeasure, swapping the height spec so the list measures to the sum of its rows.
 */
package com.velvidex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 不滚动的 ListView：测量时把所有行的高度都算进去，可以放在 ScrollView 或另一个列表的行里，
 * 全部内容一次显示出来。
 */
public class MyItemListView extends ListView {

	public MyItemListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST 加一个足够大的值，ListView 就会量出所有行的总高度
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		// MeasureSpec keeps its mode in the top 2 bits, so the size must fit in 30 bits;
		// Integer.MAX_VALUE >> 2 is the largest such size.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
