/*
 * Vertical A–Z index bar beside a ListView. onDraw splits the measured height into 27 equal rows,
 * draws one letter per row and keeps the row height in mItemHeight; onTouchEvent reuses that
 * height to turn the touch y into a letter, shows the letter in the dialog TextView and selects
 * the list position that the adapter's SectionIndexer gives for it. setListView and setTextView
 * must both be called before the first touch, because the touch path uses the list view and the
 * dialog without null checks.
 */
package com.velvidex.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.velvidex.vinew.R;

public class ListSideBar extends View {
	/**
	 * The 26 letters; index i is drawn in row i + 1.
	 */
	private char[] mTxts;

	private TextView mDialogText;

	private SectionIndexer mSectionIndexer = null;

	private ListView mListView;

	private float mTextSize = 14;

	private int mTextColor = 0xffffffff;

	private float mItemHeight;

	private Drawable mBackgroupDrawable = null;

	public ListSideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();

		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.SideBar, defStyle, 0);
		// getDimension returns pixels, and the fallback 14 is also used as pixels.
		mTextSize = array.getDimension(R.styleable.SideBar_textSize, 14);
		mTextColor = array.getColor(R.styleable.SideBar_textColor, 0xffffffff);
		array.recycle();
	}

	public ListSideBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ListSideBar(Context context) {
		super(context);
		init();
	}

	private void init() {
		// The background the View constructor applied from attributes is kept here and the view is
		// made transparent; the saved drawable comes back only while a finger is down.
		mBackgroupDrawable = this.getBackground();
		this.setBackgroundColor(0x00000000);
		mTxts = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
				'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
				'W', 'X', 'Y', 'Z' };

	}

	public void setListView(ListView _list) {
		mListView = _list;
		// A ListView with header or footer views wraps its adapter in HeaderViewListAdapter, so
		// the indexer is taken from the wrapped adapter. Either way the adapter must implement
		// SectionIndexer or the cast throws ClassCastException; a null adapter leaves
		// mSectionIndexer null.
		if (mListView.getAdapter() instanceof HeaderViewListAdapter) {
			mSectionIndexer = (SectionIndexer) ((HeaderViewListAdapter) mListView
					.getAdapter()).getWrappedAdapter();
		} else {
			mSectionIndexer = (SectionIndexer) mListView.getAdapter();
		}
	}

	public void setTextView(TextView mDialogText) {
		this.mDialogText = mDialogText;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		int i = (int) event.getY();

		// Half the text size is subtracted and the rest divided by the row height: with
		// mItemHeight 20 and mTextSize 14, y 47 gives (47 - 7) / 20 = 2, the letter C. Results
		// outside 0..25 are clamped below.
		int idx = (int) ((i - mTextSize / 2) / mItemHeight);

		if (idx >= mTxts.length) {
			idx = mTxts.length - 1;
		} else if (idx < 0) {
			idx = 0;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_MOVE) {
			setBackgroundDrawable(mBackgroupDrawable);
			mDialogText.setVisibility(View.VISIBLE);
			mDialogText.setText("" + mTxts[idx]);
			// If the list had no adapter when setListView ran, the indexer is looked up again
			// here.
			if (mSectionIndexer == null) {
				setListView(mListView);
			}
			// The char is widened to its int code for getPositionForSection; -1 means there is no
			// matching position, so the list is left where it is.
			int position = mSectionIndexer.getPositionForSection(mTxts[idx]);
			if (position == -1) {
				return true;
			}
			mListView.setSelection(position);
		} else {
			// Up, cancel and any other action hide the letter and make the bar transparent again.
			mDialogText.setVisibility(View.INVISIBLE);
			setBackgroundColor(0x00000000);
		}
		// Returning true for every event keeps the rest of the gesture coming to this view.
		return true;
	}

	public void setTextSize(Paint paint, int unit, float size) {

		Context c = getContext();
		Resources r;

		// Without a context, the system resources supply the display metrics used to convert the
		// unit to pixels.
		if (c == null) {
			r = Resources.getSystem();
		} else {
			r = c.getResources();
		}

		setRawTextSize(paint, TypedValue.applyDimension(unit, size,
				r.getDisplayMetrics()));
	}

	private void setRawTextSize(Paint textPaint, float size) {
		// The paint is left untouched when it already has this size.
		if (size != textPaint.getTextSize()) {
			textPaint.setTextSize(size);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(mTextColor);

		// Pixels, matching getDimension, which already returns pixels.
		setTextSize(textPaint, TypedValue.COMPLEX_UNIT_PX, mTextSize);

		textPaint.setTextAlign(Paint.Align.CENTER);

		// The height is split into 27 rows, one more than the letter count; e.g. 540 px gives 20
		// px rows, and letter i has its baseline at 20 * (i + 1) + mTextSize / 2.
		mItemHeight = (float) getMeasuredHeight() / (mTxts.length + 1);
		// The width is halved in integer arithmetic before it becomes a float, so an odd width
		// loses half a pixel.
		float _cx = getMeasuredWidth() / 2;

		for (int i = 0; i < mTxts.length; i++) {
			float _cy = mItemHeight * (i + 1) + mTextSize / 2;
			canvas.drawText(String.valueOf(mTxts[i]), _cx, _cy, textPaint);
		}
		super.onDraw(canvas);
	}

}
