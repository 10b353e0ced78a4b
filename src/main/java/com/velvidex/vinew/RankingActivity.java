/*
 * Shows a leaderboard fetched from the server, filtered by a range group (overall or friends) and
 * a type group (level, currency or time). Creating the screen and each change of either group puts
 * the pull-to-refresh list into its refreshing state, whose onRefresh callback posts a request
 * with the current type and range. The reply is parsed by Gson in two stages, a result envelope
 * and then its JSON detail as a RankingList, and handed to onDataChange, which updates the
 * own-rank text and the adapter. The inner adapter keeps its own copy of the rows and marks the
 * first three with medal backgrounds.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.GameClient;
import com.velvidex.vinew.httpClient.GameClient.RankingList;
import com.velvidex.vinew.httpClient.GameClient.RankingListItem;
import com.velvidex.vinew.httpClient.GameClient.RankingRange;
import com.velvidex.vinew.httpClient.GameClient.RankingType;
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
import java.util.List;

public class RankingActivity extends Activity implements OnClickListener, OnItemClickListener, OnRefreshListener<ListView> {

	private RadioGroup mRankingRangeGroup;
	private RadioGroup mRankingTypeGroup;
	private TextView mMyRanking;
	private PullToRefreshListView mRefreshListView;
	private RankingAdapter mAdapter;
	private Toast mToast;

	/**
	 * Starting filters used by the first load from onCreate; after that only the two radio group
	 * listeners change them.
	 */
	private RankingType mRankingType = RankingType.TYPE_LEVEL;
	private RankingRange mRankingRange = RankingRange.RANGE_ALL;

	/**
	 * Last list applied by onDataChange.
	 */
	private RankingList mRankingList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_ranking));
		mRankingRangeGroup = (RadioGroup) findViewById(R.id.ranking_range_radiogroup);
		mRankingTypeGroup = (RadioGroup) findViewById(R.id.ranking_type_radiogroup);
		mMyRanking = (TextView) findViewById(R.id.my_ranking);

		mRankingRangeGroup.setOnCheckedChangeListener(mRankingRangeChangeListener);
		mRankingTypeGroup.setOnCheckedChangeListener(mRankingTypeChangeListener);

		mRefreshListView = (PullToRefreshListView) findViewById(R.id.ranking_list);
		ListView listView = mRefreshListView.getRefreshableView();
		mAdapter = new RankingAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		// The refresh listener must be set before setRefreshing below, since entering the
		// refreshing state is what ends in onRefresh and so the first network load.
		mRefreshListView.setOnRefreshListener(this);

		mRefreshListView.setRefreshing();
	}

	private RadioGroup.OnCheckedChangeListener mRankingRangeChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// An unknown id leaves the range as it was but still reloads.
			switch (checkedId) {
			case R.id.btn_ranking_range_radio_left: // 综合排行
				mRankingRange = RankingRange.RANGE_ALL;
				break;
			case R.id.btn_ranking_range_radio_right: // 好友排行
				mRankingRange = RankingRange.RANGE_FRIEND;
				break;
			default:
				break;
			}
			// Reloads through onRefresh so the list matches the new range.
			mRefreshListView.setRefreshing();
		}
	};

	private RadioGroup.OnCheckedChangeListener mRankingTypeChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.btn_ranking_type_radio_left: // 闯关排行
				mRankingType = RankingType.TYPE_LEVEL;
				break;
			case R.id.btn_ranking_type_radio_center: // 游币排行
				mRankingType = RankingType.TYPE_VNB;
				break;
			case R.id.btn_ranking_type_radio_right:
				// The third button selects the time ranking.
				mRankingType = RankingType.TYPE_TIME;
				break;
			default:
				break;
			}
			mRefreshListView.setRefreshing();
		}
	};

	@Override
	public void onClick(View v) {
		// Only the top bar back button is handled; other ids do nothing.
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		}
	}

	private void showToast(String msg) {
		try {
			// Uses the application context and builds a new toast per call; a NullPointerException
			// while building or showing it is swallowed so a message never crashes a network
			// callback.
			mToast = Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Reads the fields at refresh time, so the request always uses the latest radio
		// selections.
		getRankingList(mRankingType, mRankingRange);
	}

	/**
	 * Caller guarantees rankingList is not null; a null rank list inside it leaves the adapter
	 * empty, since setList ignores null.
	 */
	private void onDataChange(RankingList rankingList) {
		mRankingList = rankingList;
		// Builds the own-rank message from getMyRanking, e.g. rank 7 is inserted as "7" in the
		// middle of the sentence.
		mMyRanking.setText("你此次排在第" + mRankingList.getMyRanking() + "名，继续加油哦！！！");
		mAdapter.setList(mRankingList.getRankList());
	}

	/**
	 * 获取排行榜数据
	 * 
	 * @param type
	 * @param range
	 */
	private void getRankingList(RankingType type, RankingRange range) {
		GameClient.postGetMyLevel(type, range, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {

				// An empty body returns before clearList, so the previous rows stay visible;
				// onFinish still stops the spinner.
				if (content == null || content.length() == 0) {
					showToast("数据访问异常");
					return;
				}
				Gson gson = new Gson();
				// Cleared before parsing, so a server error or parse failure leaves an empty list
				// instead of rows from the previous type or range.
				mAdapter.clearList();
				try {
					ClientResultInfo clientInfo = gson.fromJson(content, new TypeToken<ClientResultInfo>() {
					}.getType());
					if (clientInfo.isSuccess()) {
						// The second stage parses the envelope's detail string, which holds the
						// RankingList as JSON.
						RankingList rankingList = gson.fromJson(clientInfo.getJsonDetail(), new TypeToken<RankingList>() {
						}.getType());
						if (rankingList != null) {
							onDataChange(rankingList);
						}
					} else {
						// Shows the server's own message when it sends one, otherwise a generic
						// error.
						showToast(clientInfo.getDetail() == null ? "数据访问异常" : clientInfo.getDetail());
					}
				} catch (JsonSyntaxException e) {
					// Catches syntax errors from either parsing stage.
					showToast("数据解析失败");
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				showToast("网络请求失败");
			}

			@Override
			public void onFinish() {
				// Runs after success or failure, so the refresh indicator is always stopped.
				mRefreshListView.onRefreshComplete();
			}
		});
	}

	/**
	 * 
	 * 排行榜适配器
	 * 
	 */
	public class RankingAdapter extends BaseAdapter {

		/**
		 * Owned copy of the rows; callers never share this list.
		 */
		private List<RankingListItem> mList = new ArrayList<RankingListItem>();

		/**
		 * Avatars are cached in memory and on disc, so scrolling back does not refetch them.
		 */
		private DisplayImageOptions mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.build();

		/**
		 * Copies the items rather than keeping the caller's list; null gives an empty list.
		 */
		public void setList(List<RankingListItem> list) {
			mList.clear();
			if (list != null) {
				mList.addAll(list);
			}
			notifyDataSetChanged();
		}

		public void clearList() {
			mList.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public RankingListItem getItem(int position) {
			// Out-of-range positions yield null, which setData ignores.
			return position >= 0 && position < getCount() ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RankingHolder holder = null;
			// Standard recycling: a new row gets a holder stored in its tag, a recycled row reuses
			// it.
			if (convertView == null) {
				convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(), parent, R.layout.list_item_ranking);
				holder = new RankingHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (RankingHolder) convertView.getTag();
			}
			holder.setData(getItem(position));
			// Rows 0, 1 and 2 get gold, silver and bronze backgrounds; every other row clears its
			// background, because a recycled view would otherwise keep an earlier medal.
			if (position == 0) {
				holder.position.setText("1");
				holder.position.setBackgroundResource(R.drawable.bg_ranking_gold_medal); // 金牌
			} else if (position == 1) {
				holder.position.setText("2");
				holder.position.setBackgroundResource(R.drawable.bg_ranking_silver_medal); // 银牌
			} else if (position == 2) {
				holder.position.setBackgroundResource(R.drawable.bg_ranking_bronze_medal); // 铜牌
			} else {
				holder.position.setBackground(null);
			}
			// Every row shows its one-based rank, e.g. position 4 shows "5", overwriting any text
			// set above.
			holder.position.setText((position + 1) + "");
			return convertView;
		}

		class RankingHolder {
			private RelativeLayout layout;
			private TextView position;
			private ImageView img;
			private TextView name;
			private TextView value;

			public RankingHolder(View convertView) {
				layout = (RelativeLayout) convertView.findViewById(R.id.layout);
				position = (TextView) convertView.findViewById(R.id.position);
				img = (ImageView) convertView.findViewById(R.id.img);
				name = (TextView) convertView.findViewById(R.id.name);
				value = (TextView) convertView.findViewById(R.id.value);
			}

			public void setData(RankingListItem item) {
				// A null item leaves the recycled row showing its previous contents.
				if (item != null) {
					// The current user's row gets a distinct background.
					if (item.isMine()) {
						layout.setBackgroundResource(R.drawable.bg_ranking_list_item_isme);
					} else {
						layout.setBackgroundResource(R.drawable.bg_ranking_list_item);
					}
					ImageLoader.getInstance().displayImage(item.getImg(), img, mOptions);
					name.setText(item.getName());
					value.setText(item.getValue());
				}
			}
		}
	}

}
