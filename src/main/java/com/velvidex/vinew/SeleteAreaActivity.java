/*
 * Shows every city from CityDAO in a list that can be searched and jumped through by province
 * initial, and returns the tapped city to the static mCallBackListener. onCreate loads the full
 * list into mAllCityInfoList. Each search edit filters that list, and onDataChange copies the
 * matches into mCityInfoList, the same list object the adapter reads, then rebuilds mSectionMap.
 * The adapter uses mSectionMap both to place divider headers and to answer section lookups. A
 * floating TextView is added to the window in onCreate for the side bar and removed in onDestroy.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.velvidex.view.ListSideBar;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.CityInfo;
import com.velvidex.vinew.database.CityDAO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SeleteAreaActivity extends Activity implements OnClickListener {

	public interface OnCallBackListener {
		public void onCallBackListener(CityInfo cityInfo);
	}

	/**
	 * Static, set through setCallBackListener before this activity starts, and cleared when it
	 * finishes. mHasAll is read once in onCreate to show or hide the "all" button.
	 */
	public static OnCallBackListener mCallBackListener;
	public static boolean mHasAll = false;

	public static void setCallBackListener(boolean hasAll,
			OnCallBackListener callBackListener) {
		mHasAll = hasAll;
		mCallBackListener = callBackListener;
	}

	private EditText mSearchEdit;
	private ListView mListView;
	/**
	 * Every loaded city; never filtered itself, so each search starts again from the whole set.
	 */
	private List<CityInfo> mAllCityInfoList = new ArrayList<CityInfo>();
	/**
	 * Rows currently shown; this object is handed to the adapter, so it is cleared and refilled,
	 * never replaced.
	 */
	private List<CityInfo> mCityInfoList = new ArrayList<CityInfo>();
	/**
	 * Maps each province initial to the index of its first row in mCityInfoList, in the order the
	 * initials are first seen.
	 */
	private LinkedHashMap<String, Integer> mSectionMap = new LinkedHashMap<String, Integer>();

	private AreaListAdapter mAdapter;
	private TextView mDlgTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_select_area));
		WindowManager.LayoutParams lay = getWindow().getAttributes();
		lay.height = LayoutParams.MATCH_PARENT;
		lay.width = LayoutParams.MATCH_PARENT;

		mSearchEdit = (EditText) findViewById(R.id.edit_search_area);
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each character of the query, with spaces removed, must occur somewhere in the
				// province followed by the city, in any order: for the query "ba", the text "abc"
				// matches and "acd" does not. An empty query keeps every city.
				List<CityInfo> items = new ArrayList<CityInfo>();
				String key = mSearchEdit.getText().toString().replace(" ", "");

				for (int i = 0; i < mAllCityInfoList.size(); i++) {
					CityInfo item = mAllCityInfoList.get(i);
					boolean isMatching = true;
					// Once one character is missing, isMatching stays false for the rest of the
					// query.
					for (int j = 0; j < key.length(); j++) {
						String keyItem = key.substring(j, j + 1);
						if (isMatching
								&& new StringBuilder(String.valueOf(item
										.getProvince())).append(item.getCity())
										.toString().indexOf(keyItem) != -1)
							isMatching = true;
						else
							isMatching = false;
					}
					if (isMatching)
						items.add(item);
				}
				onDataChange(items);
			}
		});
		mListView = (ListView) findViewById(R.id.area_list);
		// The adapter holds mCityInfoList by reference, so onDataChange changes what it shows.
		mAdapter = new AreaListAdapter(mCityInfoList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CityInfo info = mAdapter.getItem(position);
				// getItem yields null for positions past the end of the list; such taps are
				// ignored, as are taps made while no listener is set.
				if (mCallBackListener != null && info != null) {
					mCallBackListener.onCallBackListener(info);
					onBackPressed();
				}
			}
		});

		ListSideBar sideBar = (ListSideBar) findViewById(R.id.area_list_sideBar);
		mDlgTxt = (TextView) LayoutInflater.from(this).inflate(
				R.layout.list_position, null);
		mDlgTxt.setVisibility(View.INVISIBLE);
		// Overlay for the side bar's letter popup; it takes neither touches nor focus, so the list
		// under it keeps working.
		WindowManager.LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The view is added straight to the window manager, so it has to be removed again in
		// onDestroy.
		windowManager.addView(mDlgTxt, layoutParams);
		sideBar.setListView(mListView);
		sideBar.setTextView(mDlgTxt);
		getCityInfoList();
		// 判断 mHasAll来确定 是否 可以全国
		findViewById(R.id.topbar_btn_all).setVisibility(
				mHasAll ? View.VISIBLE : View.GONE);
	}

	/**
	 * Loads the cities returned by selectAll through the application's database provider.
	 */
	private void getCityInfoList() {
		CityDAO cityDAO = new CityDAO(((VinewApplication) getApplication())
				.getDatabaseProvider());
		mAllCityInfoList.clear();
		// The full list is shown first, as with an empty query.
		mAllCityInfoList.addAll(cityDAO.selectAll());
		onDataChange(mAllCityInfoList);
	}

	/**
	 * Replaces the shown rows with items and rebuilds the section map; called on load and after
	 * each search edit.
	 */
	private void onDataChange(List<CityInfo> items) {
		mCityInfoList.clear();
		mCityInfoList.addAll(items);
		mSectionMap.clear();
		// Only the first index of each initial is kept: initials A, A, B, A give {A:0, B:2}, so
		// the last A row gets no divider.
		for (int i = 0; i < mCityInfoList.size(); i++) {
			Integer index = mSectionMap.get(mCityInfoList.get(i)
					.getProvinceFirst());
			if (index == null) {
				mSectionMap.put(mCityInfoList.get(i).getProvinceFirst(), i);
			}
		}
		// Runs after both the list and the map are rebuilt, so getView reads a map that matches
		// the new rows.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Pairs with addView in onCreate; without it the view would stay attached to the window
		// after this activity ends.
		windowManager.removeView(mDlgTxt);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Kept while the screen is only paused or recreated, dropped as it closes, before the
		// caller resumes and may set it again.
		if (isFinishing()) {
			mCallBackListener = null;
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		case R.id.topbar_btn_all:
			// A CityInfo made with the no-argument constructor is passed; with no listener set,
			// the click does nothing and the screen stays open.
			CityInfo info = new CityInfo();
			if (mCallBackListener != null) {
				mCallBackListener.onCallBackListener(info);
				onBackPressed();
			}
			break;
		}
	}

	/**
	 * Kept in the row view's tag, so recycled rows skip the findViewById lookups.
	 */
	class AreaItemHolder {
		private TextView listDivider;
		private TextView areaName;

		public AreaItemHolder(View convertView) {
			listDivider = (TextView) convertView
					.findViewById(R.id.list_divider);
			areaName = (TextView) convertView.findViewById(R.id.area_name);
		}

		public void setData(CityInfo cityInfo) {
			if (cityInfo != null) {
				listDivider.setText(cityInfo.getProvinceFirst());
				areaName.setText(new StringBuilder(String.valueOf(cityInfo
						.getProvince())).append(" ").append(cityInfo.getCity())
						.toString());
			}
		}
	}

	class AreaListAdapter extends BaseAdapter implements SectionIndexer {
		private List<CityInfo> mCityInfoList;

		public AreaListAdapter(List<CityInfo> cityInfoList) {
			mCityInfoList = cityInfoList;
		}

		@Override
		public int getCount() {
			return mCityInfoList == null ? 0 : mCityInfoList.size();
		}

		@Override
		public CityInfo getItem(int position) {
			// Positions beyond the list return null instead of throwing.
			return mCityInfoList != null && mCityInfoList.size() > position ? mCityInfoList
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AreaItemHolder holder;
			if (convertView == null) {
				convertView = PhoneDisplayAdapter.computeLayout(
						parent.getContext(), parent, R.layout.list_item_area);
				holder = new AreaItemHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (AreaItemHolder) convertView.getTag();
			}
			CityInfo info = getItem(position);
			holder.setData(getItem(position));
			// The initial's divider shows only on the row that mSectionMap stores for that
			// initial; recycled rows get the visibility set both ways.
			if (info != null) {
				String firstLetter = info.getProvinceFirst();
				Integer index = mSectionMap.get(firstLetter);
				// index is unboxed for this comparison, so it is compared by value.
				if (index != null && index == position) {
					holder.listDivider.setVisibility(View.VISIBLE);
				} else {
					holder.listDivider.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		@Override
		public Object[] getSections() {
			// Section labels are the initials, in the order they first appear.
			return mSectionMap.keySet().toArray();
		}

		@Override
		public int getPositionForSection(int section) {
			// The section number is read as a character code: 66 becomes "B", giving that
			// initial's first row, or -1 when no row starts with it.
			Integer index = mSectionMap.get(String.valueOf((char) section));
			return index == null ? -1 : index;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}
	}
}
