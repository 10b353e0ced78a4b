/*
 * Shows a two-tab search screen, one tab for people and one for groups, each with its own keyword,
 * result list and pull-to-refresh paging. A search button or a pull-down clears that tab's list
 * and asks the server for the first page. A pull-up asks for the next page, using the number of
 * rows already shown as the skip offset. Responses are parsed with Gson and appended to the list
 * that the tab's adapter reads directly, and then the list is redrawn. Tapping a result either
 * hands it back through a static callback set before launch and closes the screen, or opens that
 * result's detail screen.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.UserInfo;
import com.velvidex.vinew.httpClient.FriendClient;
import com.velvidex.vinew.httpClient.FriendClient.CircleInfo;
import com.velvidex.vinew.httpClient.UserClient;
import com.velvidex.vinew.impl.OnCircleClickCallBackListener;
import com.velvidex.vinew.impl.OnUserClickCallBackListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class LinkSearchActivity extends Activity implements
		android.view.View.OnClickListener {
	/**
	 * These listeners are static, so they are shared by every instance and are cleared when this
	 * activity closes. Each must be set before launching for a tap to be handed back instead of
	 * opening a detail page.
	 */
	private static OnCircleClickCallBackListener mCircleClickCallBackListener;
	private static OnUserClickCallBackListener mUserClickCallBackListener;
	private Toast mToast;
	/**
	 * Page size sent as the limit with every request, while skip is the count of rows already
	 * held; after two full pages a pull-up sends skip 40 and limit 20.
	 */
	private static final int LIST_LIMIT = 20;
	private RadioGroup mChannelView;
	// 联系人
	private LinearLayout mFriendLayout;
	// 群
	private LinearLayout mCircleLayout;
	// 联系人搜索
	private EditText mFriendSearchEdt;
	private PullToRefreshListView mFriendRefreshListView;
	/**
	 * Keyword of the last button search, reused by pulls so that paging stays on the same query
	 * even if the text box has been edited since; it is null until the first button search, and
	 * the pull listeners then substitute an empty string.
	 */
	private String mFriendSearchKeyword;
	/**
	 * The adapter is given this same list object, so the activity changes it in place and then
	 * calls notifyDataSetChanged; assigning a new list here would leave the adapter showing the
	 * old one.
	 */
	private List<UserInfo> mUserInfoList = new ArrayList<UserInfo>();
	private SearchResultAdapter<UserInfo> mFriendResultAdapter;
	// 群搜索
	private EditText mCircleSearchEdt;
	private PullToRefreshListView mCircleRefreshListView;
	private String mCircleSearchKeyword;
	private List<CircleInfo> mCircleInfoList = new ArrayList<CircleInfo>();
	/**
	 * Holds the group tab's adapter, which is bound to mCircleInfoList in the same in-place way as
	 * the people tab.
	 */
	private SearchResultAdapter<CircleInfo> mCircleResultAdapter;

	public static void setOnCallBackListener(
			OnCircleClickCallBackListener listener) {
		mCircleClickCallBackListener = listener;
	}

	public static void setOnUserClickCallBackListener(
			OnUserClickCallBackListener listener) {
		mUserClickCallBackListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_link_search));
		// Must run before the wiring below, because every following line dereferences view fields
		// that this call fills.
		initContentView();
		mChannelView.setOnCheckedChangeListener(mCheckedChangeListener);
		// friend
		ListView friendList = mFriendRefreshListView.getRefreshableView();
		// Adapters and listeners are attached once here; the response handlers later call
		// notifyDataSetChanged on these adapters.
		mFriendResultAdapter = new SearchResultAdapter<UserInfo>(mUserInfoList);
		friendList.setAdapter(mFriendResultAdapter);
		friendList.setOnItemClickListener(mOnFriendItemClickListener);
		mFriendRefreshListView.setOnRefreshListener(mFriendRefreshListener);
		// circle
		ListView circleList = mCircleRefreshListView.getRefreshableView();
		mCircleResultAdapter = new SearchResultAdapter<CircleInfo>(
				mCircleInfoList);
		circleList.setAdapter(mCircleResultAdapter);
		circleList.setOnItemClickListener(mOnCircleItemClickListener);
		mCircleRefreshListView.setOnRefreshListener(mCircleRefreshListener);
	}

	@Override
	protected void onPause() {
		// Kept while the screen is only paused or recreated, dropped as it closes, before the
		// caller resumes and may set it again.
		if (isFinishing()) {
			mCircleClickCallBackListener = null;
			mUserClickCallBackListener = null;
		}
		super.onPause();
	}

	private void initContentView() {
		mChannelView = (RadioGroup) findViewById(R.id.topbar_radiogroup);

		mFriendLayout = (LinearLayout) findViewById(R.id.edit_search_friend_layout);
		mFriendSearchEdt = (EditText) findViewById(R.id.edit_search_friend);
		mFriendRefreshListView = (PullToRefreshListView) findViewById(R.id.search_friend_list);

		mCircleLayout = (LinearLayout) findViewById(R.id.edit_search_circle_layout);
		mCircleSearchEdt = (EditText) findViewById(R.id.edit_search_circle);
		mCircleRefreshListView = (PullToRefreshListView) findViewById(R.id.search_circle_list);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.topbar_btn_back: {
			/** 后退 */
			onBackPressed();
		}
			break;
		case R.id.btn_search_friend: {
			// Captures the keyword at search time so that later pulls page through this query
			// rather than the current text.
			mFriendSearchKeyword = mFriendSearchEdt.getText() == null ? ""
					: mFriendSearchEdt.getText().toString();
			// Clearing first makes mUserInfoList.size() zero, so the request below asks for the
			// first page with skip 0.
			mUserInfoList.clear();
			mFriendResultAdapter.notifyDataSetChanged();
			getUserListBySearch(mFriendSearchKeyword, mUserInfoList.size(),
					LIST_LIMIT);
		}
			break;
		case R.id.btn_search_circle: {
			mCircleSearchKeyword = mCircleSearchEdt.getText() == null ? ""
					: mCircleSearchEdt.getText().toString();
			// As with the people search, emptying the list first makes the skip sent below zero.
			mCircleInfoList.clear();
			mCircleResultAdapter.notifyDataSetChanged();
			getCircleListBySearch(mCircleSearchKeyword,
					mCircleInfoList.size(), LIST_LIMIT);
		}
			break;

		default:
			break;
		}
	}

	/**
	 * Appends rather than replaces, so both a fresh search (after clearing) and a pull-up page
	 * arrive here; a null parse result leaves the list and the view unchanged.
	 */
	private void onUserListChange(List<UserInfo> list) {
		if (list != null) {
			mUserInfoList.addAll(list);
			mFriendResultAdapter.notifyDataSetChanged();
		}
	}

	private void onCircleListChange(List<CircleInfo> list) {
		if (list != null) {
			mCircleInfoList.addAll(list);
			mCircleResultAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Results come back asynchronously to mFirendResponseHandler, not to the caller.
	 */
	private void getUserListBySearch(String friendName, int skip, int limit) {
		UserClient.postGetUserInfo(friendName, skip, limit,
				mFirendResponseHandler);
	}

	/**
	 * Replies go to mCircleResponseHandler.
	 */
	private void getCircleListBySearch(String circleName, int skip, int limit) {
		FriendClient.postGetCircle(true, circleName, skip, limit,
				mCircleResponseHandler);
	}

	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}

	private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.topbar_radio_search_friend: {
				// Acts only when the people tab is hidden, so checking the tab that is already
				// shown replays no animation; the group layout slides out to the right while the
				// people layout slides in from the left.
				if (mFriendLayout.getVisibility() != View.VISIBLE) {
					mCircleLayout.clearAnimation();
					mCircleLayout.setAnimation(AnimationUtils.loadAnimation(
							group.getContext(), R.anim.slide_right_out));
					mCircleLayout.setVisibility(View.GONE);

					mFriendLayout.clearAnimation();
					mFriendLayout.setAnimation(AnimationUtils.loadAnimation(
							group.getContext(), R.anim.slide_left_in));
					mFriendLayout.setVisibility(View.VISIBLE);
				}
			}
				break;

			case R.id.topbar_radio_search_circle: {
				// Mirror of the case above: the people layout slides out to the left and the group
				// layout slides in from the right.
				if (mCircleLayout.getVisibility() != View.VISIBLE) {
					mFriendLayout.clearAnimation();
					mFriendLayout.setAnimation(AnimationUtils.loadAnimation(
							group.getContext(), R.anim.slide_left_out));
					mFriendLayout.setVisibility(View.GONE);

					mCircleLayout.clearAnimation();
					mCircleLayout.setAnimation(AnimationUtils.loadAnimation(
							group.getContext(), R.anim.slide_right_in));
					mCircleLayout.setVisibility(View.VISIBLE);
				}
			}
				break;

			default:
				break;
			}
		}
	};
	/**
	 * An empty body or a server reply whose success flag is false shows a message. Otherwise the
	 * detail field, which is itself a JSON string, is parsed a second time as a list of UserInfo
	 * and appended.
	 */
	private AsyncHttpResponseHandler mFirendResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			if (content != null && content.length() != 0) {
				Gson gson = new Gson();
				try {
					ClientResultInfo jsonResult = gson.fromJson(content,
							new TypeToken<ClientResultInfo>() {
							}.getType());
					if (jsonResult.isSuccess()) {
						List<UserInfo> list = gson.fromJson(
								jsonResult.getJsonDetail(),
								new TypeToken<List<UserInfo>>() {
								}.getType());
						onUserListChange(list);
					} else {
						showToast(jsonResult.getDetail() == null ? "数据访问异常"
								: jsonResult.getDetail());
					}
				} catch (JsonSyntaxException e) {
					showToast("数据解析失败");
				}
			} else {
				showToast("数据访问异常");
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			showToast("网络请求失败");
		}

		// onFinish follows both success and failure, so the pull indicator is always stopped,
		// including after a search started from the button.
		@Override
		public void onFinish() {
			mFriendRefreshListView.onRefreshComplete();
		}
	};
	/**
	 * Same flow as the people handler, but the detail string is parsed as a list of CircleInfo.
	 */
	private AsyncHttpResponseHandler mCircleResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			if (content != null && content.length() != 0) {
				Gson gson = new Gson();
				try {
					ClientResultInfo jsonResult = gson.fromJson(content,
							new TypeToken<ClientResultInfo>() {
							}.getType());
					if (jsonResult.isSuccess()) {
						List<CircleInfo> list = gson.fromJson(
								jsonResult.getJsonDetail(),
								new TypeToken<List<CircleInfo>>() {
								}.getType());
						onCircleListChange(list);
					} else {
						showToast(jsonResult.getDetail() == null ? "数据访问异常"
								: jsonResult.getDetail());
					}
				} catch (JsonSyntaxException e) {
					showToast("数据解析失败");
				}
			} else {
				showToast("数据访问异常");
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			showToast("网络请求失败");
		}

		@Override
		public void onFinish() {
			mCircleRefreshListView.onRefreshComplete();
		}
	};
	private OnRefreshListener2<ListView> mFriendRefreshListener = new OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Pull-down restarts the query: clearing makes the skip zero, as a button search does,
			// but it reuses the stored keyword.
			mUserInfoList.clear();
			mFriendResultAdapter.notifyDataSetChanged();
			if(mFriendSearchKeyword==null){
				mFriendSearchKeyword = "";
			}
			getUserListBySearch(mFriendSearchKeyword, mUserInfoList.size(),
					LIST_LIMIT);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Pull-up keeps the current rows, so the skip equals the rows already loaded, and the
			// new page is appended after them.
			if(mFriendSearchKeyword==null){
				mFriendSearchKeyword = "";
			}
			getUserListBySearch(mFriendSearchKeyword,
					mUserInfoList.size(), LIST_LIMIT);
		}
	};
	private OnRefreshListener2<ListView> mCircleRefreshListener = new OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// The group tab's restart works the same way, with the list cleared so that skip
			// becomes zero.
			mCircleInfoList.clear();
			mCircleResultAdapter.notifyDataSetChanged();
			if(mCircleSearchKeyword==null){
				mCircleSearchKeyword = "";
			}
			getCircleListBySearch(mCircleSearchKeyword,
					mCircleInfoList.size(), LIST_LIMIT);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Loads the next page of groups after those already loaded.
			if(mCircleSearchKeyword==null){
				mCircleSearchKeyword = "";
			}
			getCircleListBySearch(mCircleSearchKeyword,
					mCircleInfoList.size(), LIST_LIMIT);
		}
	};

	/**
	 * A single adapter class serves both tabs; it reads the activity's list by reference, so the
	 * row count follows each clear or append once notifyDataSetChanged is called.
	 */
	class SearchResultAdapter<T> extends BaseAdapter {
		private List<T> mList;

		public SearchResultAdapter(List<T> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public T getItem(int position) {
			// Positions outside the list give null, so a caller passing a shifted position such as
			// -1 gets null instead of an exception.
			return position < 0 || position >= getCount() ? null : mList
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchResultHolder<T> holder;
			// Inflates a new row only when no recycled view is offered; a recycled row keeps its
			// holder in the view tag, which avoids repeated findViewById calls.
			if (convertView == null) {
				convertView = PhoneDisplayAdapter.computeLayout(
						parent.getContext(), parent,
						R.layout.list_item_firend_search_list);
				holder = new SearchResultHolder<T>(convertView);
				convertView.setTag(holder);
			} else {
				holder = (SearchResultHolder<T>) convertView.getTag();
			}
			holder.setData(getItem(position));
			return convertView;
		}
	}

	/**
	 * Caches one row's three views and fills them from either a UserInfo or a CircleInfo, both
	 * using the same row layout.
	 */
	class SearchResultHolder<T> {
		private ImageView img;
		private TextView name;
		private TextView memo;
		/**
		 * Images loaded through ImageLoader for this row are cached both in memory and on disc.
		 */
		private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).build();

		public SearchResultHolder(View view) {
			img = (ImageView) view.findViewById(R.id.img);
			name = (TextView) view.findViewById(R.id.name);
			memo = (TextView) view.findViewById(R.id.memo);
		}

		/**
		 * People rows load their image from getImg through the shared ImageLoader and put getMemo
		 * and getSign into the two text views; group rows use the app icon with getName and
		 * getMemo. Null text becomes an empty string.
		 */
		public void setData(T t) {
			if (t != null) {
				if (t instanceof UserInfo) {
					ImageLoader.getInstance().displayImage(
							((UserInfo) t).getImg(), img, mOptions);
					name.setText(((UserInfo) t).getMemo() == null ? ""
							: ((UserInfo) t).getMemo());
					memo.setText(((UserInfo) t).getSign() == null ? ""
							: ((UserInfo) t).getSign());
				} else if (t instanceof CircleInfo) {
					img.setImageResource(R.drawable.ic_launcher);
					name.setText(((CircleInfo) t).getName() == null ? ""
							: ((CircleInfo) t).getName());
					memo.setText(((CircleInfo) t).getMemo() == null ? ""
							: ((CircleInfo) t).getMemo());
				}
			}
		}
	}

	private OnItemClickListener mOnFriendItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// the pull-to-refresh header occupies the first list position
			UserInfo info=mFriendResultAdapter.getItem(pos-1);
			if(info!=null){
				// A result is handed back only when it is already a friend and a caller registered
				// a listener; every other tap opens the person's detail screen, keyed by the
				// person's code.
				if(info.isMyFriend()&&mUserClickCallBackListener!=null){
					mUserClickCallBackListener.onUserClickCallBackListener(info);
					onBackPressed();
				}else{
					Intent intent = new Intent(
							LinkSearchActivity.this,
							UserInfoActivity.class);
					intent.putExtra(UserInfoActivity.USER_TYPE_FRIEND,
							info.getCode());
					startActivity(intent);
				}
			}
		}
	};
	private OnItemClickListener mOnCircleItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// Same one-row offset as the people list; a tap at position 0 becomes -1, which
			// getItem maps to null, so nothing happens.
			CircleInfo info=mCircleResultAdapter.getItem(pos-1);
			if(info!=null){
				// Hands the group back only when isMy is true and a listener is set; otherwise the
				// group's code is passed to its detail screen in a Bundle.
				if(info.isMy()&&mCircleClickCallBackListener!=null){
					mCircleClickCallBackListener.onCircleClickCallBackListener(info);
					onBackPressed();
				}else{
					Intent intent = new Intent(
							LinkSearchActivity.this,
							CircleInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString(CircleInfoActivity.CIRCLE_CODE, info.getCode());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		}
	};
}
