/*
 * Lists the user's circles in a pull-to-refresh list, fetched in pages from the server through
 * FriendClient. A tapped circle is handed back to whoever registered the static callback, and then
 * this screen closes. Pull-down clears the list and reloads from the start; pull-up requests the
 * next page. Every response goes through one shared handler and is appended via onDataChange to
 * the list the adapter reads by reference. The add button opens CreateCircleActivity.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.FriendClient;
import com.velvidex.vinew.httpClient.FriendClient.CircleInfo;
import com.velvidex.vinew.impl.OnCircleClickCallBackListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class MyCircleListActivity extends Activity implements OnClickListener, OnItemClickListener,
		OnRefreshListener2<ListView> {

	/**
	 * Page size for each request. Both pull directions ask for this many circles, starting at the
	 * current list size.
	 */
	private static final int LIST_LIMIT = 20;
	private PullToRefreshListView mRefreshListView;
	private Toast mToast;
	private MyCircleListAdapter mAdapter;
	private List<CircleInfo> mCircleInfoList = new ArrayList<CircleInfo>();
	/**
	 * Static, so the value is not tied to one instance. The opener sets it before starting this
	 * screen, and it stays until set again.
	 */
	private static OnCircleClickCallBackListener mCallBackListener;

	/**
	 * Shared by every page request. Decoding happens in two steps: the body becomes a
	 * ClientResultInfo, and on success its JSON detail string is decoded again as a list of
	 * CircleInfo.
	 */
	private AsyncHttpResponseHandler mResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			if (content != null && content.length() != 0) {
				Gson gson = new Gson();
				try {
					ClientResultInfo clientResultInfo = gson.fromJson(content,
							new TypeToken<ClientResultInfo>() {
							}.getType());

					if (clientResultInfo.isSuccess()) {
						List<CircleInfo> circleInfoList = gson.fromJson(clientResultInfo.getJsonDetail(),
								new TypeToken<List<CircleInfo>>() {
								}.getType());
						onDataChange(circleInfoList);
					} else {
						// A failure result shows the server's detail text, or a generic message
						// when that text is null.
						showToast(clientResultInfo.getDetail() == null ? "数据访问异常" : clientResultInfo.getDetail());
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
			// onFinish follows both success and failure, so the refresh indicator is stopped
			// either way.
			mRefreshListView.onRefreshComplete();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_my_circle_list));

		mRefreshListView = (PullToRefreshListView) findViewById(R.id.circle_list);
		ListView listView = mRefreshListView.getRefreshableView();

		mAdapter = new MyCircleListAdapter(mCircleInfoList);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		mRefreshListView.setOnRefreshListener(this);
	}

	@Override
	protected void onResume() {
		// Puts the list into the refreshing state on every resume, so the circles are requested
		// again whenever the screen returns.
		mRefreshListView.setRefreshing();
		super.onResume();
	}

	public static void setOnCallBackListener(OnCircleClickCallBackListener callBackListener) {
		mCallBackListener = callBackListener;
	}

	/**
	 * Appends rather than replaces. Clearing happens only in onPullDownToRefresh, so successive
	 * pages accumulate in order.
	 */
	private void onDataChange(List<CircleInfo> list) {
		if (list != null) {
			mCircleInfoList.addAll(list);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void getMyCircleList(String keyword, int start, int limit) {
		FriendClient.postGetCircle(false, keyword, start, limit, mResponseHandler);
	}

	/**
	 * A NullPointerException while building or showing the toast is caught and dropped, so it does
	 * not propagate out of the response handler.
	 */
	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException ex) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// the pull-to-refresh header takes the first list position
		CircleInfo circleInfo = mAdapter.getItem(position - 1);
		// Nothing happens for a null item (the header row or an out-of-range row) or when no
		// opener is registered. Otherwise the pick is handed back and this screen closes.
		if (circleInfo != null && mCallBackListener != null) {
			mCallBackListener.onCircleClickCallBackListener(circleInfo);
			onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.topbar_btn_back:
				onBackPressed();
				break;
			case R.id.topbar_btn_add:
				startActivity(new Intent(this, CreateCircleActivity.class));
				break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-down empties the list first, so the start is 0: with LIST_LIMIT 20 the request asks
		// for 20 circles beginning at 0.
		mCircleInfoList.clear();
		mAdapter.notifyDataSetChanged();
		getMyCircleList("", mCircleInfoList.size(), LIST_LIMIT);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-up continues from the current size. For example, with 40 circles loaded it requests
		// start 40, limit 20.
		getMyCircleList("", mCircleInfoList.size(), LIST_LIMIT);
	}

	/**
	 * Holds the activity's list by reference, so notifyDataSetChanged is enough after that list
	 * changes.
	 */
	public class MyCircleListAdapter extends BaseAdapter {

		private List<CircleInfo> mCircleInfoList;

		public MyCircleListAdapter(List<CircleInfo> circleInfoList) {
			mCircleInfoList = circleInfoList;
		}

		@Override
		public int getCount() {
			return mCircleInfoList.size();
		}

		@Override
		public CircleInfo getItem(int position) {
			// Positions outside 0 to count-1 give null, which covers the header offset used in
			// onItemClick.
			return (position >= 0 && position < getCount()) ? mCircleInfoList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CircleHolder holder = null;
			// Holder pattern: a new row view gets a CircleHolder stored as its tag, and recycled
			// views reuse it instead of repeating findViewById.
			if (convertView == null) {
				convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(), parent,
						R.layout.list_item_circle_list);
				holder = new CircleHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (CircleHolder) convertView.getTag();
			}

			holder.setData(getItem(position));
			return convertView;
		}

		class CircleHolder {
			private TextView name;

			public CircleHolder(View convertView) {
				name = (TextView) convertView.findViewById(R.id.circle_name);
			}

			public void setData(CircleInfo circleInfo) {
				if (circleInfo != null) {
					name.setText(circleInfo.getName());
				}
			}
		}
	}
}
