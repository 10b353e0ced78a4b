/*
 * Shows the money transactions of one account, page by page, in a pull-to-refresh list. The
 * account comes from the starting intent or from FilterActivity's callback, and the date range
 * starts as the first of this month through today. Pulling down clears the list and reloads it,
 * pulling up appends the next page, and both use the current list size as the offset. Each
 * response is parsed twice, first as a ClientResultInfo and then its detail as the row list, and
 * the refresh indicator closes when the request finishes.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.velvidex.utility.TimeUtil;
import com.velvidex.vinew.adapter.AccountTransactionListAdapter;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.AccountBalanceInfo;
import com.velvidex.vinew.bean.AccountTransactionInfo;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.DataCanFilterInfo;
import com.velvidex.vinew.httpClient.AccountTransactionClient;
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

/**
 * AccountTransactionActivity
 * 
 * 功能描述：用于显示流水记录的Activity
 */
public class AccountTransactionActivity extends Activity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView>, OnFilterClickCallBackListener {
	/** 传入的AccountBalanceInfo的键 */
	public static final String ACCOUNT_BALANCE = "accountbalance";

	/** 每次访问网络时请求的条数 */
	private static final int LIMIT = 20;

	/**
	 * The adapter is built on this same list, so each change here must be followed by
	 * notifyDataSetChanged; its size is also the offset of the next request.
	 */
	private List<AccountTransactionInfo> mList = new ArrayList<AccountTransactionInfo>();
	/** 传入的账户信息 */
	private AccountBalanceInfo mAccountBalanceInfo;
	private AccountTransactionListAdapter mAdapter;
	private PullToRefreshListView mRefreshListView;
	private Toast mToast;
	private String mStartDate;
	private String mEndDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_account_transaction));

		// 得到传入的账户信息
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey(ACCOUNT_BALANCE)) {
				mAccountBalanceInfo = (AccountBalanceInfo) bundle.getSerializable(ACCOUNT_BALANCE);
			}
		}

		mRefreshListView = (PullToRefreshListView) findViewById(R.id.account_transaction_list);
		ListView listView = mRefreshListView.getRefreshableView();
		mAdapter = new AccountTransactionListAdapter(mList);
		listView.setAdapter(mAdapter);

		// 默认显示本月1日至今天
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		// Keeps the year and month but sets the day to 1, so any date in a month yields the first
		// of that month; the format keeps only the date part.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
		mStartDate = TimeUtil.format(calendar.getTime(), "yyyy-MM-dd");
		mEndDate = TimeUtil.getNow("yyyy-MM-dd");

		// Must be registered before the setRefreshing calls, which lead to the pull-from-start
		// callback that sends the first request.
		mRefreshListView.setOnRefreshListener(this);

		if (mAccountBalanceInfo != null) {
			// 进入Activity立即进入刷新模式并进行一次网络访问
			mRefreshListView.setCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
			mRefreshListView.setRefreshing();
		}
		else {
			// 进入Activity立即进入设置模式
			FilterActivity.setOnFilterClickCallBackListener(this, AccountBalanceInfo.class);
			startActivity(new Intent(this, FilterActivity.class));
		}
	}

	/**
	 * Null marks a failed request and leaves the list as it is, so a failed load-more keeps the
	 * rows already shown; an empty list adds nothing.
	 */
	private void onAccountTransactionListChange(List<AccountTransactionInfo> list) {
		if (list != null) {
			mList.addAll(list);
			// 更新当前视图
			mAdapter.notifyDataSetChanged();
		}
	}

	private void getAccountTransaction(String company, String card, String startDate, String endDate, int start,
			int limit) {
		AccountTransactionClient.postGetAccountTransaction(company, card, startDate, endDate, start, limit,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						Gson gson = new Gson();
						if ((content == null) || (content.length() == 0)) {
							showToast("数据访问异常");
							onAccountTransactionListChange(null);
							return;
						}

						try {
							ClientResultInfo clientResultInfo = gson.fromJson(content,
									new TypeToken<ClientResultInfo>() {
									}.getType());

							// On success, the detail string is parsed a second time as a list of
							// AccountTransactionInfo; a null detail counts as an empty result.
							if (clientResultInfo.isSuccess() == true) {
								if (clientResultInfo.getJsonDetail() != null) {
									// 开始转化列表
									List<AccountTransactionInfo> list = gson.fromJson(clientResultInfo.getJsonDetail(),
											new TypeToken<List<AccountTransactionInfo>>() {
											}.getType());
									// 转化成功
									onAccountTransactionListChange(list);
								}
								else {
									onAccountTransactionListChange(null);
								}
							}
							else {
								// Shows the server's own failure message, or a general error text
								// if the server sent none.
								showToast(clientResultInfo.getDetail() == null ? "数据访问异常" : clientResultInfo
										.getDetail());
								// 服务器返回失败
								onAccountTransactionListChange(null);
							}
						}
						catch (JsonSyntaxException e) {
							showToast("数据解析失败");
							// 转化失败，访问成功但是数据不正确
							onAccountTransactionListChange(null);
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						showToast("网络请求失败");
						onAccountTransactionListChange(null);
					}

					@Override
					public void onFinish() {
						// Runs after both success and failure, so the pull indicator closes either
						// way.
						mRefreshListView.onRefreshComplete();
					}
				});
	}

	private void showToast(String text) {
		try {
			mToast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
			mToast.show();
		}
		catch (NullPointerException e) {
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		case R.id.topbar_btn_filter:
			// 设置条件
			FilterActivity.setOnFilterClickCallBackListener(this, AccountBalanceInfo.class);
			startActivity(new Intent(this, FilterActivity.class));
			break;
		default:
			break;
		}
	}

	// PullToRefreshListView.OnRefreshListener2<ListView>相关函数

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Clearing first makes mList.size() zero, so a full refresh always asks for rows from
		// offset 0, LIMIT 20 at a time.
		mList.clear();
		mAdapter.notifyDataSetChanged();
		if (mAccountBalanceInfo != null) {
			// 下拉进行完全刷新
			getAccountTransaction(mAccountBalanceInfo.getCompany(), mAccountBalanceInfo.getCard(), mStartDate, mEndDate,
					mList.size(), LIMIT);
		}
		else {
			// With no account there is nothing to load, so the indicator is closed at once instead
			// of spinning.
			mRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The offset is the number of rows held: after two full pages of 20, the next request
		// starts at 40.
		if (mAccountBalanceInfo != null) {
			// 上拉加载更多
			getAccountTransaction(mAccountBalanceInfo.getCompany(), mAccountBalanceInfo.getCard(), mStartDate, mEndDate,
					mList.size(), LIMIT);
		}
		else {
			mRefreshListView.onRefreshComplete();
		}
	}

	// OnFilterClickCallBackListener相关函数
	@Override
	public void onFilterClickCallBackListener(DataCanFilterInfo dataCanFilterInfo, String startDate, String endDate) {
		// The dates change even when the filter returns null or some other kind of data, in which
		// case the account chosen earlier stays.
		mStartDate = startDate;
		mEndDate = endDate;
		if (dataCanFilterInfo != null) {
			if (dataCanFilterInfo instanceof AccountBalanceInfo) {
				mAccountBalanceInfo = (AccountBalanceInfo) dataCanFilterInfo;
			}
		}
		// Forcing pull-from-start makes the refresh run the clear-and-reload path, not the append
		// path.
		mRefreshListView.setCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mRefreshListView.setRefreshing();
	}
}
