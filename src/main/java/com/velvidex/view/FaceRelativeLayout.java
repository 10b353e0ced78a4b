/*
 * Joins a chat input bar to an emoji panel. onFinishInflate looks up the child views by id, so
 * this layout must contain them, and wires the face button to toggle the panel and the input box
 * to close it. The face pages and their dots are built once, on the first showFaceView, from
 * FaceConversionUtil.getFacePages. A grid click either inserts the face's code, with its image
 * span, at the selection, or deletes text before the cursor. setActivity is optional and only lets
 * opening the panel close the soft keyboard.
 */
package com.velvidex.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velvidex.utility.FaceConversionUtil;
import com.velvidex.utility.FaceConversionUtil.FaceInfo;
import com.velvidex.utility.KeyboardUtility;
import com.velvidex.vinew.R;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天输入栏的表情选择。布局里要有：btn_chat_face（打开/收起表情面板）、edit_chat_message（输入框）、
 * chat_face_choose_layout（表情面板）、其中的 viewpager_contains（ViewPager，一页一个表情格子）和
 * iv_image（LinearLayout，页码圆点）。点表情把它插到输入框光标处，每页最后一格删除光标前的一个表情或字。
 */
public class FaceRelativeLayout extends RelativeLayout {

	/** 每页列数、行数 */
	private static final int COLUMNS = 7;
	/**
	 * 7 columns by 3 rows make 21 cells. PAGE_FACE_COUNT is 20 so that the 21st cell of each page
	 * is the delete key that FaceAdapter appends.
	 */
	private static final int ROWS = 3;
	/** 每页表情数，最后一格留给删除键 */
	private static final int PAGE_FACE_COUNT = COLUMNS * ROWS - 1;
	/** 页码圆点的左右间距（720 宽设计稿上的像素） */
	private static final int DOT_MARGIN = 8;

	private Activity mActivity;
	private EditText mEditText;
	private View mFaceChooseLayout;
	private ViewPager mViewPager;
	private LinearLayout mDotLayout;
	/** 页码圆点，第一次打开面板时建 */
	private List<ImageView> mDots;

	public FaceRelativeLayout(Context context) {
		super(context);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mEditText = (EditText) findViewById(R.id.edit_chat_message);
		mFaceChooseLayout = findViewById(R.id.chat_face_choose_layout);
		mViewPager = (ViewPager) findViewById(R.id.viewpager_contains);
		mDotLayout = (LinearLayout) findViewById(R.id.iv_image);

		findViewById(R.id.btn_chat_face).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hideFaceView reports whether the panel was open, so one click closes an open
				// panel and otherwise opens it.
				if (!hideFaceView()) {
					showFaceView();
				}
			}
		});

		// 点输入框时收起表情面板，让软键盘出来
		mEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideFaceView();
				}
				// Returning false leaves the touch to the EditText, which still moves its cursor
				// and brings up the keyboard.
				return false;
			}
		});
	}

	/**
	 * 打开表情面板时用它收起软键盘。
	 */
	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * 收起表情面板。
	 * 
	 * @return 面板原来开着时为 true
	 */
	public boolean hideFaceView() {
		if (mFaceChooseLayout.getVisibility() == View.VISIBLE) {
			mFaceChooseLayout.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	private void showFaceView() {
		if (mActivity != null) {
			KeyboardUtility.closeKeyboard(mActivity);
		}
		// mDots doubles as the built-once flag: pages are created on the first opening and reused
		// afterwards.
		if (mDots == null) {
			initFacePages();
		}
		mEditText.requestFocus();
		mFaceChooseLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 建表情页和页码圆点。
	 */
	private void initFacePages() {
		Context context = getContext();
		// With no faces loaded there are no pages and no dots.
		List<List<FaceInfo>> pages = FaceConversionUtil.getInstace().getFacePages(context,
				PAGE_FACE_COUNT);

		final List<View> pageViews = new ArrayList<View>();
		for (List<FaceInfo> page : pages) {
			GridView grid = new GridView(context);
			grid.setNumColumns(COLUMNS);
			grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
			grid.setAdapter(new FaceAdapter(page));
			grid.setOnItemClickListener(mFaceClickListener);
			pageViews.add(grid);
		}

		mDots = new ArrayList<ImageView>();
		// Example: 45 faces make 3 pages (20, 20 and 5 faces) and so 3 dots. Each dot has a margin
		// of DOT_MARGIN times PhoneDisplayAdapter.getScaleWidth() on both sides.
		mDotLayout.removeAllViews();
		int margin = (int) (DOT_MARGIN * PhoneDisplayAdapter.getScaleWidth());
		for (int i = 0; i < pageViews.size(); i++) {
			ImageView dot = new ImageView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = margin;
			params.rightMargin = margin;
			mDotLayout.addView(dot, params);
			mDots.add(dot);
		}
		selectDot(0);

		// All page views stay in pageViews, so instantiateItem re-adds the same GridView and
		// destroyItem only detaches it. The returned key is the view itself, which is what
		// isViewFromObject compares.
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pageViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = pageViews.get(position);
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});
	}

	/**
	 * 当前页的圆点为灰色，其余为白色。
	 */
	private void selectDot(int position) {
		for (int i = 0; i < mDots.size(); i++) {
			mDots.get(i).setImageResource(
					i == position ? R.drawable.gray_point : R.drawable.white_point);
		}
	}

	private AdapterView.OnItemClickListener mFaceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// FaceAdapter.getItem returns null only for the last cell of a page, which is the
			// delete key.
			FaceInfo face = (FaceInfo) parent.getItemAtPosition(position);
			if (face == null) {
				deleteBeforeCursor();
			} else {
				insertFace(face);
			}
		}
	};

	/**
	 * 用表情替换输入框中选中的文字（没有选中时插在光标处）。
	 */
	private void insertFace(FaceInfo face) {
		Editable text = mEditText.getText();
		int start = mEditText.getSelectionStart();
		int end = mEditText.getSelectionEnd();
		// Without a selection the positions are -1, and the face is appended at the end. After a
		// backward selection start is greater than end, hence the min and max.
		if (start < 0 || end < 0) {
			start = end = text.length();
		}
		text.replace(Math.min(start, end), Math.max(start, end), FaceConversionUtil
				.getInstace().getFaceString(getContext(), face));
	}

	/**
	 * 删除选中的文字；没有选中时删除光标前的一个表情或一个字。
	 */
	private void deleteBeforeCursor() {
		Editable text = mEditText.getText();
		int start = mEditText.getSelectionStart();
		int end = mEditText.getSelectionEnd();
		if (start < 0 || end < 0) {
			start = end = text.length();
		}
		if (start != end) {
			text.delete(Math.min(start, end), Math.max(start, end));
			return;
		}
		if (end == 0) {
			return;
		}
		// Example: "ab[f000]" with an ImageSpan over 2..8 and the cursor at 8: start begins at 7,
		// the span ends at 8, so start becomes 2 and the whole code is deleted. Only spans ending
		// exactly at the cursor count, so a cursor inside a code removes one char.
		start = end - 1;
		// 一个表情是一段带 ImageSpan 的代码，整段删掉
		for (ImageSpan span : text.getSpans(end - 1, end, ImageSpan.class)) {
			if (text.getSpanEnd(span) == end) {
				start = Math.min(start, text.getSpanStart(span));
			}
		}
		// 代理对（如输入法的 emoji）两个 char 一起删
		if (start == end - 1 && start > 0 && Character.isLowSurrogate(text.charAt(start))
				&& Character.isHighSurrogate(text.charAt(start - 1))) {
			start--;
		}
		text.delete(start, end);
	}

	/**
	 * 一页表情的格子，最后一格是删除键（getItem 为 null）。
	 */
	private class FaceAdapter extends BaseAdapter {

		private final List<FaceInfo> mFaces;

		FaceAdapter(List<FaceInfo> faces) {
			mFaces = faces;
		}

		@Override
		public int getCount() {
			// One extra cell for the delete key, so even a short last page ends with it.
			return mFaces.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position < mFaces.size() ? mFaces.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Cells are reused through convertView. The image is therefore set on every call,
			// since a reused cell may have shown another face or the delete key.
			if (convertView == null) {
				convertView = PhoneDisplayAdapter.computeLayout(getContext(), parent,
						R.layout.item_face);
			}
			ImageView faceImg = (ImageView) convertView.findViewById(R.id.item_iv_face);
			FaceInfo face = (FaceInfo) getItem(position);
			faceImg.setImageResource(face == null ? R.drawable.smiley_del_btn : face.getResId());
			return convertView;
		}
	}
}
