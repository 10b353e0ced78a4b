/*
 * Lets the user check several personal friends from a list fetched from the server, and hands the
 * checked ones to a static callback. A pull-to-refresh load in getFriendInfoList parses the
 * response into groups and flattens them. It passes the result to onDataChange, which rebuilds
 * three things: the shown list, the map from each title to its first position, and the map from
 * code to checked state. The adapter's row holders read both maps while drawing and write the
 * checked map when a box changes. Submit walks the shown list against that map. A floating text
 * view for the side bar is added to the window in onCreate and removed in onDestroy.
 */
package com.velvidex.vinew;

import static com.velvidex.vinew.httpClient.FriendClient.FriendType.TYPE_PERSONAL;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
public class LinkManChooseListActivity extends Activity implements OnClickListener, OnItemClickListener, OnRefreshListener<ListView>{

	/**
	 * Extra key under which the caller passes a parcelable ArrayList of friends to show as
	 * checked; only their codes are used.
	 */
	public final static String FRIEND_CHOOSE = "friendchoose";

	private PullToRefreshListView mRefreshListView;
	private LinkManListAdapter mAdapter;

	/**
	 * Rows shown by the adapter, which holds this same list object, so it is only cleared and
	 * refilled, never reassigned.
	 */
	private List<FriendInfo> mFriendInfoList = new ArrayList<FriendInfo>();
	/**
	 * Starts as the caller's preselection; on submit it is replaced by the checked rows before
	 * being passed to the callback.
	 */
	private List<FriendInfo> mFriendInfoChooseList = new ArrayList<FriendClient.FriendInfo>();
	/**
	 * Maps each title to the first position where it occurs; insertion order keeps the titles in
	 * list order for getSections.
	 */
	private LinkedHashMap<String, Integer> mSectionMap = new LinkedHashMap<String, Integer>();
	/**
	 * Maps a friend's code to its checked state; it survives refreshes and may hold preselected
	 * codes that the fetched list lacks.
	 */
	private LinkedHashMap<String, Boolean> mChooseMap = new LinkedHashMap<String, Boolean>();
	private Toast mToast;
	private TextView mDlgTxt;
	/**
	 * Static, so it must be set before this activity starts; it is cleared when the activity
	 * closes.
	 */
	private static OnFriendListChooseCallBackListener mCallBackListener;

	public static void setOnFriendListChooseCallBackListener(OnFriendListChooseCallBackListener callBackListener){
		LinkManChooseListActivity.mCallBackListener = callBackListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_linkman_choose_list));
		Bundle bundle = getIntent().getExtras();
		// Without this extra, the preselection stays an empty list.
		if(bundle != null && bundle.containsKey(FRIEND_CHOOSE)){
			mFriendInfoChooseList = bundle.getParcelableArrayList(FRIEND_CHOOSE);
		}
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
	 * Example: fetched rows with titles A, A, B and codes c1, c2, c3, where c2 was checked before,
	 * give sections {A=0, B=2} and checks {c1=false, c2=true, c3=false}.
	 */
	private void onDataChange(List<FriendClient.FriendInfo> items) {
		// 添加到Adapter中
		mFriendInfoList.clear();
		mFriendInfoList.addAll(items);
		mSectionMap.clear();
		// A reload keeps what the user has checked; the codes passed in are checked on the first.
		LinkedHashMap<String, Boolean> checked = new LinkedHashMap<String, Boolean>(mChooseMap);
		mChooseMap.clear();
		for (int i = 0; i < mFriendInfoList.size(); i++) {
			// A code missing from the old map comes out false, so every shown code gets an entry.
			mChooseMap.put(mFriendInfoList.get(i).getCode(), Boolean.TRUE.equals(checked.get(mFriendInfoList.get(i).getCode())));
			Integer index = mSectionMap.get(mFriendInfoList.get(i).getTitle());
			// Only the first occurrence of a title is stored, so a title that reappears after
			// another one gets no second header.
			if (index == null) {
				mSectionMap.put(mFriendInfoList.get(i).getTitle(), i);
			}
		}
		// On the first load every fetched code starts unchecked, then the codes passed in by the
		// caller are checked. The list is null when the extra is not a parcelable ArrayList.
		// Passed-in codes that are not in the fetched list still get an entry but are never shown.
		if(checked.isEmpty() && mFriendInfoChooseList != null){
			for (int i = 0; i < mFriendInfoChooseList.size(); i++) {
				mChooseMap.put(mFriendInfoChooseList.get(i).getCode(), true);
			}			
		}
		mAdapter.notifyDataSetChanged();
	}

	private void getFriendInfoList() {
		// The response runs from text to a result wrapper to a list of groups to one flat list,
		// and only a complete parse reaches onDataChange.
		FriendClient.postGetFriend(TYPE_PERSONAL, "", new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				// An empty body shows an error toast and leaves the list as it is.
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
							// the list.
							if(groupList != null){
								List<FriendInfo> list = new ArrayList<FriendInfo>();
								// Groups are flattened in the order the server sends them, and the
								// side-bar sections follow that order.
								for(PersonalFriendGroup group : groupList){
									list.addAll(group.getData());
								}
								LinkManChooseListActivity.this.onDataChange(list);
								return;
							}
						}else{
							// Falls back to a fixed message when the server gives no detail.
							showToast(result.getDetail() == null ? "数据访问异常" : result.getDetail());
						}
					} catch (JsonSyntaxException e) {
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
		case R.id.topbar_btn_submit:
			// Submit does nothing unless a callback has been set.
			if(mCallBackListener != null){
				mFriendInfoChooseList = new ArrayList<FriendClient.FriendInfo>();
				// The result follows list order and holds only fetched rows, so a preselected code
				// absent from the fetched list is left out. Example: rows c1, c2, c3 with c2 and
				// c3 checked return [c2, c3].
				for(FriendInfo friendInfo : mFriendInfoList){
					if(mChooseMap.get(friendInfo.getCode())){
						mFriendInfoChooseList.add(friendInfo);
					}
				}
				mCallBackListener.onFriendListChooseCallBackListener(mFriendInfoChooseList);
				// The screen closes right after the callback returns.
				onBackPressed();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List-view positions run one ahead of adapter indexes, hence the minus one; positions
		// past the end give null and are ignored.
		FriendInfo friendInfo = mAdapter.getItem(position - 1);
		if (friendInfo != null) {
			LinkManListAdapter.FriendItemHolder holder = (LinkManListAdapter.FriendItemHolder) view.getTag();
			// Toggling fires the holder's change listener, which already stores the new state; the
			// put below writes the same value again.
			holder.linkManCheck.toggle();
			mChooseMap.put(friendInfo.getCode(), holder.linkManCheck.isChecked());
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Only the shown rows are cleared; the checked map is kept, so checks carry over into the
		// reloaded list.
		mFriendInfoList.clear();
		mAdapter.notifyDataSetChanged();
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
			return mList != null && position < getCount() ? mList
					.get(position) : null;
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
				convertView = PhoneDisplayAdapter.computeLayout(
						parent.getContext(), parent,
						R.layout.list_item_linkman_list_choose);
				holder = new FriendItemHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (FriendItemHolder) convertView.getTag();
			}
			FriendInfo friendInfo = getItem(position);
			holder.setData(friendInfo);
			// The title header shows only on the first row of its title, as recorded in
			// mSectionMap. With {A=0, B=2}, rows 0 and 2 show it and row 1 hides it.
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
			private CheckBox linkManCheck;
			/**
			 * The item last bound to this row, read by the checkbox listener so that a recycled
			 * row writes to the right code.
			 */
			private FriendClient.FriendInfo friendInfo;

			public FriendItemHolder(View convertView) {
				this.listDivider = (TextView) convertView
						.findViewById(R.id.list_divider);
				this.linkManImg = (ImageView) convertView
						.findViewById(R.id.linkman_img);
				this.linkManName = (TextView) convertView
						.findViewById(R.id.linkman_name);
				this.linkManCheck = (CheckBox) convertView.
						findViewById(R.id.linkman_check);
			}

			public void setData(FriendClient.FriendInfo friendInfo) {
				if (friendInfo != null) {
					// Stored before setChecked because a recycled row still has its listener
					// attached; setChecked then writes the new item's own value back to its own
					// code, not to the previous item's.
					this.friendInfo = friendInfo;
					this.listDivider.setText(friendInfo.getTitle());
					this.linkManName.setText(friendInfo.getMemo());
					ImageLoader.getInstance().displayImage(friendInfo.getImg(),
							this.linkManImg, mOptions);
					this.linkManCheck.setChecked(mChooseMap.get(friendInfo.getCode()));
					this.linkManCheck.setOnCheckedChangeListener(onCheckedChangeListener);
				}
			}
			
			/**
			 * One listener per holder, reading the holder's current item rather than one captured
			 * when the listener was made.
			 */
			private OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(friendInfo != null){
						mChooseMap.put(friendInfo.getCode(), isChecked);
					}					
				}
			};
		}

		@Override
		public Object[] getSections() {
			return mSectionMap.keySet().toArray();
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// The section index is taken as a character code and turned into a one-character
			// title, so 66 looks up "B". A found first position gets one added to match the list
			// view's offset, and a missing title gives -1.
			Integer index = mSectionMap.get(String.valueOf((char) sectionIndex));
			return index == null ? -1 : index.intValue() + 1;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

	}
	
	/**
	 * Receives the checked friends, in list order, when the user submits.
	 */
	public interface OnFriendListChooseCallBackListener{
		void onFriendListChooseCallBackListener(List<FriendClient.FriendInfo> friendInfoChooseList);
	}

}
