/*
 * Shows the user's personal friends fetched from the server and filters them by the text in a
 * search field. A tapped friend goes to a static callback and the screen closes. Loaded data goes
 * into mAllFriendInfoList. The search field's watcher filters that list into mFriendInfoList, the
 * list the adapter holds, through onDataChange, which also rebuilds the map from title to first
 * position used for headers and side-bar jumps. After each successful load, the field's text is
 * set again so that the same watcher redoes the filtering. A floating text view for the side bar
 * is added to the window in onCreate and removed in onDestroy.
 */
package com.velvidex.vinew;

import static com.velvidex.vinew.httpClient.FriendClient.FriendType.TYPE_PERSONAL;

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
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.view.ListSideBar;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.FriendClient;
import com.velvidex.vinew.httpClient.FriendClient.FriendInfo;
import com.velvidex.vinew.httpClient.FriendClient.PersonalFriendGroup;
import com.velvidex.vinew.impl.OnFriendClickCallBackListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class LinkManListActivity extends Activity implements OnClickListener, OnItemClickListener, OnRefreshListener<ListView>{

	private PullToRefreshListView mRefreshListView;
	private LinkManListAdapter mAdapter;
	private EditText mSearchEdit;

	/**
	 * Every fetched friend; replaced by the new list on each successful load and cleared when a
	 * refresh starts.
	 */
	private List<FriendInfo> mAllFriendInfoList = new ArrayList<FriendInfo>();
	/**
	 * The filtered rows the adapter shows; only cleared and refilled, never reassigned, because
	 * the adapter holds this object.
	 */
	private List<FriendInfo> mFriendInfoList = new ArrayList<FriendInfo>();
	/**
	 * Maps each title to the first position where it occurs among the shown rows; insertion order
	 * gives getSections the titles in list order.
	 */
	private LinkedHashMap<String, Integer> mSectionMap = new LinkedHashMap<String, Integer>();
	private Toast mToast;
	private TextView mDlgTxt;
	/**
	 * Static, so it must be set before this activity starts; it is cleared when the activity
	 * closes.
	 */
	private static OnFriendClickCallBackListener mCallBackListener;

	public static void setOnCallBackListener(OnFriendClickCallBackListener callBackListener){
		LinkManListActivity.mCallBackListener = callBackListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_linkman_list));
		mSearchEdit = (EditText) findViewById(R.id.edit_search_linkman);
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				List<FriendInfo> list = new ArrayList<FriendClient.FriendInfo>();
				String str = mSearchEdit.getText().toString().replace(" ", "");
				for(int i = 0; i < mAllFriendInfoList.size(); i ++){
					FriendInfo friendInfo = mAllFriendInfoList.get(i);
					boolean hasString = true;
					for(int j = 0; j < str.length(); j ++){
						String subStr = str.substring(j, j + 1);
						// Once a character is missing, hasString stays false for the rest of this
						// friend's loop.
						hasString = hasString && friendInfo.getMemo().indexOf(subStr) != -1 ? true : false;
					}
					if(hasString){
						list.add(friendInfo);
					}
				}
				LinkManListActivity.this.onDataChange(list);
			}
		});
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.linkman_list);
		ListView listView = mRefreshListView.getRefreshableView();
		mAdapter = new LinkManListAdapter(mFriendInfoList);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		ListSideBar sideBar = (ListSideBar) findViewById(R.id.linkman_list_sideBar);
		WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Inflated without a parent and added straight to the window as a translucent overlay that
		// takes neither focus nor touches, so it floats over the list without blocking it; it
		// starts hidden.
		mDlgTxt = (TextView) LayoutInflater.from(this).inflate(R.layout.list_position, null);
		mDlgTxt.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, 
				PixelFormat.TRANSLUCENT);
		mWindowManager.addView(mDlgTxt, mLayoutParams);
		sideBar.setListView(listView);
		sideBar.setTextView(mDlgTxt);
		mRefreshListView.setOnRefreshListener(this);
		// No other code here calls getFriendInfoList, so the first load relies on this refresh
		// reaching onRefresh.
		mRefreshListView.setRefreshing();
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
	protected void onDestroy() {
		// The overlay was added to the window manager directly, so it has to be removed here
		// before the activity goes away.
		WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.removeView(mDlgTxt);
		super.onDestroy();
	}
	
	/**
	 * Replaces the shown rows and records the first position of each title, so titles A, A, B give
	 * {A=0, B=2}.
	 */
	private void onDataChange(List<FriendClient.FriendInfo> items) {
		// 添加到Adapter中
		mFriendInfoList.clear();
		mFriendInfoList.addAll(items);
		mSectionMap.clear();
		for (int i = 0; i < mFriendInfoList.size(); i++) {
			Integer index = mSectionMap.get(mFriendInfoList.get(i).getTitle());
			// Only the first occurrence of a title is stored, so a title that reappears after
			// another one gets no second header.
			if (index == null) {
				mSectionMap.put(mFriendInfoList.get(i).getTitle(), i);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private void getFriendInfoList() {
		FriendClient.postGetFriend(TYPE_PERSONAL, "", new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				// An empty body shows an error toast and leaves both lists as they are.
				if(content == null || content.length() == 0){
					showToast("数据访问异常");
					return;
				}else{
					Gson gson = new Gson();
					ClientResultInfo result;
					try {
						result = gson.fromJson(content,
								new TypeToken<ClientResultInfo>() {
								}.getType());
						if(result.isSuccess()){
							List<PersonalFriendGroup> groupList = gson.fromJson(result.getJsonDetail(), 
									new TypeToken<List<PersonalFriendGroup>>() {
									}.getType());
							// A null group list ends here without a message and without changing
							// either list.
							if(groupList != null){
								List<FriendInfo> list = new ArrayList<FriendInfo>();
								for(PersonalFriendGroup group : groupList){
									list.addAll(group.getData());
								}
								// The full list is kept apart from the shown list. Setting the
								// query again runs the search's filter over it, so the list shown
								// still matches the query in the field.
								LinkManListActivity.this.mAllFriendInfoList = list;
								// The cursor position is saved before setText and put back after
								// it; the text keeps its length, so the saved position stays
								// valid.
								int cursor = mSearchEdit.getSelectionEnd();
								mSearchEdit.setText(mSearchEdit.getText());
								mSearchEdit.setSelection(cursor);
								return;
							}
						}else{
							showToast(result.getDetail() == null ? "数据访问异常" : result.getDetail());
						}
					} catch (JsonSyntaxException e) {
						// Only JSON syntax errors are caught here.
						showToast("数据解析失败");
					}
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				showToast("网络请求失败");
			}
			
			@Override
			public void onFinish() {
				// Runs whichever way the request ended, so the refresh indicator stops after
				// success and after failure.
				mRefreshListView.onRefreshComplete();
			}
		});
	}
	
	/**
	 * Uses the application context; a NullPointerException thrown while making or showing the
	 * toast is dropped, and then nothing is shown.
	 */
	private void showToast(String msg){
		try {
			mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List-view positions run one ahead of adapter indexes, hence the minus one; positions
		// past the end give null.
		FriendInfo friendInfo = mAdapter.getItem(position - 1);
		// A tap does nothing without a callback; otherwise the friend goes to the callback and the
		// screen closes.
		if (friendInfo != null && mCallBackListener != null ) {
			mCallBackListener.onFriendClickCallBackListener(friendInfo);
			onBackPressed();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Only the full list is cleared; the shown rows stay until a successful load runs the
		// filter again.
		mAllFriendInfoList.clear();
		getFriendInfoList();
	}

	public class LinkManListAdapter extends BaseAdapter implements SectionIndexer {

		private List<FriendClient.FriendInfo> mList;
		private DisplayImageOptions mOptions;

		public LinkManListAdapter(List<FriendClient.FriendInfo> friendInfoList) {
			// Keeps the list passed in rather than copying it, so changes to mFriendInfoList
			// appear after notifyDataSetChanged.
			mList = friendInfoList;
			mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisc(true).build();
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public FriendClient.FriendInfo getItem(int position) {
			return mList != null && position < getCount() ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FriendItemHolder holder;
			// A new row builds a holder and stores it as the view's tag; a recycled row takes its
			// holder back from the tag.
			if (convertView == null) {
				convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(), parent,
						R.layout.list_item_linkman_list);
				holder = new FriendItemHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (FriendItemHolder) convertView.getTag();
			}
			FriendInfo friendInfo = getItem(position);
			holder.setData(friendInfo);
			// The title header shows only on the row at the title's first position in the filtered
			// list.
			if (friendInfo != null) {
				String firstLetter = friendInfo.getTitle();
				Integer index = mSectionMap.get(firstLetter);
				if (index != null && index.intValue() == position) {
					holder.listDivider.setVisibility(View.VISIBLE);
				} else {
					holder.listDivider.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		class FriendItemHolder {

			private TextView listDivider;
			private ImageView linkManImg;
			private TextView linkManName;

			public FriendItemHolder(View convertView) {
				this.listDivider = (TextView) convertView
						.findViewById(R.id.list_divider);
				this.linkManImg = (ImageView) convertView
						.findViewById(R.id.linkman_img);
				this.linkManName = (TextView) convertView
						.findViewById(R.id.linkman_name);
			}

			public void setData(FriendClient.FriendInfo friendInfo) {
				if (friendInfo != null) {
					this.listDivider.setText(friendInfo.getTitle());
					this.linkManName.setText(friendInfo.getMemo());
					ImageLoader.getInstance().displayImage(friendInfo.getImg(),
							this.linkManImg, mOptions);
				}
			}
		}

		@Override
		public Object[] getSections() {
			return mSectionMap.keySet().toArray();
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// The section index is taken as a character code and turned into a one-character
			// title, so 66 looks up "B". A found position gets one added for the list view's
			// offset, and a missing title gives -1.
			Integer index = mSectionMap.get(String.valueOf((char) sectionIndex));
			return index == null ? -1 : index.intValue() + 1;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

	}

}
