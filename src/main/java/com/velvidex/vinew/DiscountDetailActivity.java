/*
 * Lists the items of one promotion receipt in a pull-to-refresh list, loaded page by page from
 * ReceiptClient. The company and discount id come from Intent extras. Pulling down clears the
 * shared mReceiptInfoList and reloads from offset 0, while pulling up asks for the next LIMIT rows
 * after those already shown. Each successful reply appends to that list, which the adapter reads
 * directly, and every request ends by closing the refresh indicator.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.ReceiptClient;
import com.velvidex.vinew.httpClient.ReceiptClient.ReceiptInfo;
import com.velvidex.vinew.httpClient.ReceiptClient.ReceiptType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class DiscountDetailActivity extends Activity implements
		OnClickListener, OnItemClickListener,
		OnRefreshListener2<ListView> {

	/**
	 * Page size sent with every request.
	 */
	private static final int LIMIT = 20;
	
	public static final String SHOP_DISCOUNT_ITEM_COMPANY_KEY = "shopdiscountitemcompanykey";
	public static final String SHOP_DISCOUNT_ITEM_ID_KEY = "shopdiscountitemidkey";

	private PullToRefreshListView mRefreshListView;
	private DiscountDetailAdapter mAdapter;
	/**
	 * Stays empty when the extra is absent, and requests are then sent with the empty value.
	 */
	private String mCompany = "";
	private String mDiscountId = "";
	private Toast mToast;

	/**
	 * The same list object is handed to mAdapter, so any change to it must be followed by
	 * notifyDataSetChanged.
	 */
	private List<ReceiptInfo> mReceiptInfoList = new ArrayList<ReceiptClient.ReceiptInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_discount_detail));

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey(SHOP_DISCOUNT_ITEM_COMPANY_KEY)) {
				mCompany = bundle.getString(SHOP_DISCOUNT_ITEM_COMPANY_KEY);
			}

			if (bundle.containsKey(SHOP_DISCOUNT_ITEM_ID_KEY)) {
				mDiscountId = bundle.getString(SHOP_DISCOUNT_ITEM_ID_KEY);
			}
		}

		mRefreshListView = (PullToRefreshListView) findViewById(R.id.discount_detail_list);
		ListView listView = mRefreshListView.getRefreshableView();
		mAdapter = new DiscountDetailAdapter(mReceiptInfoList);

		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		mRefreshListView.setOnRefreshListener(this);
		// Sets the mode so the refresh started on the next line counts as a pull from the start of
		// the list.
		mRefreshListView.setCurrentMode(Mode.PULL_FROM_START);
		mRefreshListView.setRefreshing();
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

	/**
	 * Appends rather than replaces; the old rows are dropped by the clear in onPullDownToRefresh.
	 * A null list leaves the display unchanged.
	 */
	private void onDiscountDetailChange(List<ReceiptInfo> detailList) {
		if (detailList != null) {
			mReceiptInfoList.addAll(detailList);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void getDiscountDetail(String company, String sid, int start,
			int limit) {
		// start and limit select the page; for example, with 20 rows loaded a pull-up sends start
		// 20 and limit 20.
		ReceiptClient.postGetReceiptDetail(company,
				ReceiptType.PROMOTION, sid, start, limit,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						Gson gson = new Gson();
						ClientResultInfo result;
						if (content == null || content.length() == 0) {
							showToast("数据访问异常");
							return;
						}
						try {
							result = gson.fromJson(content,
									new TypeToken<ClientResultInfo>() {
									}.getType());
							if (result.isSuccess()) {
								// A success reply with no detail adds nothing, so the list stays
								// as it was.
								if (result.getJsonDetail() != null) {
									List<ReceiptInfo> detailList = gson
											.fromJson(
													result.getJsonDetail(),
													new TypeToken<List<ReceiptInfo>>() {
													}.getType());
									onDiscountDetailChange(detailList);
								}
							} else {
								showToast(result.getDetail() == null ? "数据访问异常"
										: result.getDetail());
							}

						} catch (JsonSyntaxException e) {
							showToast("数据解析失败");
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						showToast("网络请求失败");
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Runs after both success and failure, so the pull indicator is closed in
						// either case.
						mRefreshListView.onRefreshComplete();
					}

				});
	}

	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (java.lang.NullPointerException e) {

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Clearing first makes size() zero, so the reload starts at offset 0 and its reply takes
		// the place of the old rows.
		mReceiptInfoList.clear();
		mAdapter.notifyDataSetChanged();
		getDiscountDetail(mCompany, mDiscountId, mReceiptInfoList.size(), LIMIT);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The current row count is the offset of the next page.
		getDiscountDetail(mCompany, mDiscountId, mReceiptInfoList.size(), LIMIT);
	}

	public static class DiscountDetailAdapter extends BaseAdapter {

		private List<ReceiptInfo> mList;

		public DiscountDetailAdapter(List<ReceiptInfo> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return mList == null ? 0 : mList.size();
		}

		@Override
		public ReceiptInfo getItem(int position) {
			// Out-of-range positions yield null, which setData ignores.
			return position < 0 || position >= getCount() ? null : mList
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DiscountDetailHolder holder;

			// Inflates a row only when no recycled view is offered, and keeps its holder in the
			// tag so recycled rows skip the findViewById lookups.
			if (convertView == null) {
				convertView = PhoneDisplayAdapter.computeLayout(
						parent.getContext(), parent,
						R.layout.list_item_discount_detail_list);
				holder = new DiscountDetailHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (DiscountDetailHolder) convertView.getTag();
			}

			holder.setData(getItem(position));
			return convertView;
		}

		/**
		 * Caches the four TextViews of one row.
		 */
		public class DiscountDetailHolder {

			private TextView name;
			private TextView price;
			private TextView amount;
			private TextView format;

			public DiscountDetailHolder(View convertView) {

				name = (TextView) convertView.findViewById(R.id.name);
				price = (TextView) convertView.findViewById(R.id.price);
				amount = (TextView) convertView.findViewById(R.id.amount);
				format = (TextView) convertView.findViewById(R.id.format);

			}

			private void setData(ReceiptInfo info) {
				if (info != null) {
					name.setText(info.getName());
					price.setText(info.getPrice());
					amount.setText(info.getAmount());
					format.setText(info.getFormat());
				}
			}
		}
	}
}
