/*
 * Lists account balances in a pull-to-refresh list and opens AccountTransactionActivity for a
 * tapped row. Each refresh clears the shared list and posts a balance request. On a successful
 * reply the jsonDetail string is parsed into AccountBalanceInfo entries, which are appended to the
 * list. The adapter wraps the same list object the activity mutates, so every change is followed
 * by notifyDataSetChanged. onFinish ends the refresh indicator whether the request succeeded or
 * failed.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.AccountBalanceInfo;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.AccountBalanceClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AccountBalanceListActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private PullToRefreshListView mRefreshListView;
	private Toast mToast;

	/**
	 * The list is owned by the activity and handed by reference to the adapter, which stores that
	 * same reference.
	 */
	private List<AccountBalanceInfo> mAccountBalanceList = new ArrayList<AccountBalanceInfo>();
	private AccoountBalanceAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_account_balance_list));

		mRefreshListView = (PullToRefreshListView) findViewById(R.id.ranking_list);
		ListView listView = mRefreshListView.getRefreshableView();
		mAdapter = new AccoountBalanceAdapter(mAccountBalanceList);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		mRefreshListView.setOnRefreshListener(mOnRefreshListener);
		// Puts the list into its refreshing state, which in this library fires mOnRefreshListener
		// and so performs the first load.
		mRefreshListView.setRefreshing(true);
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

	private PullToRefreshBase.OnRefreshListener<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			// Clearing before the request means the reply replaces the old rows instead of being
			// appended after them.
			mAccountBalanceList.clear();
			mAdapter.notifyDataSetChanged();
			// The request is sent with an empty card value.
			getAccountBalanceList("");
		}
	};
	
	/**
	 * A null parse result leaves the list unchanged; otherwise the entries are appended in reply
	 * order.
	 */
	private void onAccountBalanceListChange(List<AccountBalanceInfo> infoList) {
		if (infoList != null) {
			mAccountBalanceList.addAll(infoList);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void getAccountBalanceList(String ucard) {
		AccountBalanceClient.postGetAccountBalance(ucard,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						ClientResultInfo resultInfo = null;
						Gson gson = new Gson();
						// Unlike the about screen's update check, an empty reply here is reported
						// with an error toast.
						if (content == null || content.length() == 0) {
							showToast("数据访问异常");
						} else {
							try {
								resultInfo = gson.fromJson(content,
										new TypeToken<ClientResultInfo>() {
										}.getType());
								// Success with a null jsonDetail adds nothing, so the list stays
								// empty after the clear.
								if (resultInfo.isSuccess()) {
									if (resultInfo.getJsonDetail() != null) {
										List<AccountBalanceInfo> infoList = gson
												.fromJson(
														resultInfo.getJsonDetail(),
														new TypeToken<List<AccountBalanceInfo>>() {
														}.getType());
										onAccountBalanceListChange(infoList);
									}

								} else {
									showToast(resultInfo.getDetail() == null ? "数据访问异常"
											: resultInfo.getDetail());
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

					// onFinish runs after onSuccess or onFailure, so the pull indicator is
					// released in every outcome.
					@Override
					public void onFinish() {
						super.onFinish();
						mRefreshListView.onRefreshComplete();
					}
				});
	}

	/**
	 * 显示Toast信息
	 * 
	 * @param msg
	 */
	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		Intent intent = new Intent(AccountBalanceListActivity.this, AccountTransactionActivity.class);
		// Subtracts one from the list position to get the adapter index, because the
		// pull-to-refresh list places a header row ahead of the adapter's rows.
		AccountBalanceInfo info = mAdapter.getItem(position - 1);
		if (info != null) {
			Bundle bundle = new Bundle();
			// The entry is passed as a Serializable extra under
			// AccountTransactionActivity.ACCOUNT_BALANCE for the next screen to read.
			bundle.putSerializable(AccountTransactionActivity.ACCOUNT_BALANCE, info);
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	public class AccoountBalanceAdapter extends BaseAdapter {

		private List<AccountBalanceInfo> mList;
		
		/**
		 * These options are shared by every row. Logos are cached in memory and on disc, so
		 * scrolling back or reloading reuses downloaded images.
		 */
		private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();

		public AccoountBalanceAdapter(List<AccountBalanceInfo> list) {
			this.mList = list;
		}

		@Override
		public int getCount() {
			return this.mList.size();
		}

		@Override
		public AccountBalanceInfo getItem(int position) {
			return this.mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are located by position instead, as in onItemClick.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AccountBalanceHolder holder = null;
			// A row is inflated only when no recycled view is offered. The holder stored in the
			// tag saves repeated findViewById lookups on reuse.
			if (convertView == null) {
				convertView = PhoneDisplayAdapter.computeLayout(
						parent.getContext(), parent,
						R.layout.list_item_account_balance);
				holder = new AccountBalanceHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (AccountBalanceHolder) convertView.getTag();
			}
			// Even positions get list_item_bg_1 and odd ones list_item_bg_2, so rows 0, 1 and 2
			// alternate 1, 2, 1. The colour is set on every call because a recycled view keeps the
			// colour of its previous position.
			if (position % 2 == 0) {
				convertView
						.setBackgroundColor(parent
								.getContext()
								.getResources()
								.getColor(
										R.color.list_item_bg_1));
			} else {
				convertView
						.setBackgroundColor(parent.getContext()
								.getResources()
								.getColor(
										R.color.list_item_bg_2));
			}
			holder.setData(getItem(position));
			return convertView;
		}

		public class AccountBalanceHolder {
			private ImageView img;
			private TextView name;
			private TextView account;
			private TextView balance;
			public AccountBalanceHolder(View convertView) {
				this.img = (ImageView)convertView.findViewById(R.id.img);
				this.name = (TextView)convertView.findViewById(R.id.name);
				this.account = (TextView)convertView.findViewById(R.id.account);
				this.balance = (TextView)convertView.findViewById(R.id.balance);
			}
			
			public void setData(AccountBalanceInfo info) {
				if (info != null) {
					// Loads the logo from info's URL asynchronously into img, using the adapter's
					// cache options.
					ImageLoader.getInstance().displayImage(info.getUrl(), img, mOptions);
					this.name.setText(info.getCompany());
					this.account.setText(info.getCard());
					this.balance.setText(info.getBalance());
				}
			}
		}
	}
}
