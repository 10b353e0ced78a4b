/*
 * Shows a paged list of a card's points records over a date range, with pull-down to reload and
 * pull-up to load the next page. The card comes from the USER_CARD extra or from FilterActivity
 * through onFilterClickCallBackListener, which also sets the dates and starts a refresh. Both pull
 * directions call getJFDetailList with offset mList.size() and page size LIMIT. Results are
 * appended to mList, which the adapter shares, and a footer shows the closing balance taken from
 * the last record. The default range runs from the first day of the current month to today.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.utility.TimeUtil;
import com.velvidex.vinew.adapter.JFDetailListAdapter;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.DataCanFilterInfo;
import com.velvidex.vinew.bean.JFDetailInfo;
import com.velvidex.vinew.bean.UserCardInfo;
import com.velvidex.vinew.httpClient.JFClient;
import com.velvidex.vinew.impl.OnFilterClickCallBackListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class JFDetailListActivity extends Activity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView>, OnFilterClickCallBackListener {
	public static final String USER_CARD = "usercard";
	private PullToRefreshListView mRefreshListView;
	private View mListFooterView;
	private TextView mListFooterViewContent1;
	private TextView mListFooterViewContent2;
	private TextView mListFooterViewContent3;
	private JFDetailListAdapter mAdapter;
	private UserCardInfo mUserCardInfo;
	private String mStartDate;
	private String mEndDate;
	/**
	 * The adapter holds this same list object, so it must be changed in place and never
	 * reassigned.
	 */
	private List<JFDetailInfo> mList = new ArrayList<JFDetailInfo>();
	/**
	 * Page size sent with each request.
	 */
	private static final int LIMIT = 20;
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(
				JFDetailListActivity.this, R.layout.activity_jf_detail_list));

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey(USER_CARD)) {
				// Without this extra nothing loads until a card is chosen in the filter screen.
				mUserCardInfo = (UserCardInfo) bundle.getSerializable(USER_CARD);
			}
		}

		mRefreshListView = (PullToRefreshListView) findViewById(R.id.jf_detail_list);
		ListView mListView = mRefreshListView.getRefreshableView();
		// The footer is added before setAdapter, which older ListView versions require.
		initListFooterView(mListView);
		mAdapter = new JFDetailListAdapter(mList);
		mListView.setAdapter(mAdapter);

		// Keeps the year and month and sets the day to 1, so any day of a month becomes the first
		// of that month.
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
		mStartDate = TimeUtil
				.format(cal.getTime(), "yyyy-MM-dd");
		mEndDate = TimeUtil.getNow("yyyy-MM-dd");

		mRefreshListView.setOnRefreshListener(this);
		if (mUserCardInfo != null) {
			// Forcing PULL_FROM_START makes setRefreshing go through onPullDownToRefresh, which
			// clears the list and loads from offset 0.
			mRefreshListView.setCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
			mRefreshListView.setRefreshing();
		}
	}

	/**
	 * Builds the footer once, with three icon, title and content rows; later loads only fill in
	 * the content texts and toggle visibility.
	 */
	private void initListFooterView(ListView mListView) {
		mListFooterView = PhoneDisplayAdapter.computeLayout(
				mListView.getContext(), mListView,
				R.layout.list_item_jf_detail_redemption);
		View ic1 = mListFooterView.findViewById(R.id.ic_1);
		TextView title1 = (TextView) mListFooterView.findViewById(R.id.title_1);
		mListFooterViewContent1 = (TextView) mListFooterView
				.findViewById(R.id.content_1);
		View ic2 = mListFooterView.findViewById(R.id.ic_2);
		TextView title2 = (TextView) mListFooterView.findViewById(R.id.title_2);
		mListFooterViewContent2 = (TextView) mListFooterView
				.findViewById(R.id.content_2);
		View ic3 = mListFooterView.findViewById(R.id.ic_3);
		TextView title3 = (TextView) mListFooterView.findViewById(R.id.title_3);
		mListFooterViewContent3 = (TextView) mListFooterView
				.findViewById(R.id.content_3);
		ic1.setBackgroundResource(R.drawable.ic_paper);
		ic2.setBackgroundResource(R.drawable.ic_clock);
		ic3.setBackgroundResource(R.drawable.ic_flower);
		title1.setText("单      号:");
		title2.setText("时      间:");
		title3.setText("订单积分:");
		mListView.addFooterView(mListFooterView);
	}

	/**
	 * A null argument means the load failed: the footer is hidden but rows already loaded stay. A
	 * non-null page is appended, and the footer stays visible as long as mList holds any rows,
	 * even if this page was empty.
	 */
	private void onDetailInfoListChange(List<JFDetailInfo> detailinfo_list) {
		if (detailinfo_list != null) {
			mList.addAll(detailinfo_list);

			if (mList.size() > 0) {
				mListFooterView.setVisibility(View.VISIBLE);

				// Takes the last record of the whole list, so after page two loads the footer
				// shows the balance from page two's last row.
				JFDetailInfo footerdetail = mList.get(mList.size() - 1);
				mListFooterViewContent1.setText("期末积分");
				mListFooterViewContent2.setText(mEndDate);
				mListFooterViewContent3.setText(footerdetail.getNowValue());
			} else {
				mListFooterView.setVisibility(View.GONE);
			}

			mAdapter.notifyDataSetChanged();
		} else {
			mListFooterView.setVisibility(View.GONE);
		}
	}

	private void getJFDetailList(String company, String card, String startdate,
			String enddate, int start, int limit) {
		JFClient.postJFDetail(company, card, startdate, enddate, start, limit,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						Gson gson = new Gson();
						if (content != null && content.length() != 0) {
							try {
								ClientResultInfo clientresult = gson
										.fromJson(
												content,
												new TypeToken<ClientResultInfo>() {
												}.getType());

								if (clientresult.isSuccess()) {
									// The records arrive as a JSON string inside the result and
									// are parsed a second time as a list.
									if (clientresult.getJsonDetail() != null) {
										List<JFDetailInfo> detailinfo_list = gson
												.fromJson(
														clientresult
																.getJsonDetail(),
														new TypeToken<List<JFDetailInfo>>() {
														}.getType());
										onDetailInfoListChange(detailinfo_list);
									} else {
										onDetailInfoListChange(null);
									}
								} else {
									// The server's own detail text is shown when present, with a
									// generic message otherwise.
									showToast(clientresult.getDetail() == null ? "数据访问异常"
											: clientresult.getDetail());
									onDetailInfoListChange(null);
								}
							} catch (JsonSyntaxException e) {
								showToast("数据解析失败");
								onDetailInfoListChange(null);
							}
						} else {
							showToast("数据访问异常");
							onDetailInfoListChange(null);
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						showToast("网络请求失败");
						onDetailInfoListChange(null);
					}

					@Override
					public void onFinish() {
						// Ends the refresh indicator after both success and failure.
						mRefreshListView.onRefreshComplete();
					}
				});
	}

	private void showToast(CharSequence msg) {
		try {
			mToast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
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
		case R.id.topbar_btn_filter:
			// Registers this activity as the callback, filtering on UserCardInfo, before
			// FilterActivity starts; its choice comes back through onFilterClickCallBackListener.
			FilterActivity.setOnFilterClickCallBackListener(
					JFDetailListActivity.this, UserCardInfo.class);
			startActivity(new Intent(JFDetailListActivity.this,
					FilterActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Clearing first makes the offset mList.size() equal 0, so the reload starts at the first
		// record.
		mList.clear();
		mAdapter.notifyDataSetChanged();
		if (mUserCardInfo != null) {
			getJFDetailList(mUserCardInfo.getCompany(), mUserCardInfo.getCard(),
					mStartDate, mEndDate, mList.size(), LIMIT);
		} else {
			// With no card there is nothing to load, so the indicator stops at once.
			mRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (mUserCardInfo != null) {
			// The offset is the count already loaded; after two full pages it is 40, so this asks
			// for records 40 to 59.
			getJFDetailList(mUserCardInfo.getCompany(), mUserCardInfo.getCard(),
					mStartDate, mEndDate, mList.size(), LIMIT);
		} else {
			mRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onFilterClickCallBackListener(DataCanFilterInfo datainfo,
			String startdate, String enddate) {
		mStartDate = startdate;
		mEndDate = enddate;
		// The dates are always replaced, but the card changes only when a UserCardInfo comes back;
		// null keeps the previous card.
		if (datainfo != null && datainfo instanceof UserCardInfo) {
			mUserCardInfo = (UserCardInfo) datainfo;
		}
		mRefreshListView.setCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mRefreshListView.setRefreshing();
	}

}
