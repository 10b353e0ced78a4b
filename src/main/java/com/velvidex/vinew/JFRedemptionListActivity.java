/*
 * Lists the items a card can redeem points for, all loaded in one request with no paging. The
 * refresh listener is registered only when the USER_CARD extra is present, so without it the list
 * stays empty and pulling loads nothing. Each refresh clears mList, posts the card number through
 * getJFRedemptionList and appends the parsed items. Tapping a redeemable item opens
 * ProductInfoActivity with its id and points value; items marked "0" only show a toast.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.JFRedemptionListAdapter;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.JFRedemptionInfo;
import com.velvidex.vinew.bean.UserCardInfo;
import com.velvidex.vinew.httpClient.JFClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class JFRedemptionListActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<ListView> {
	public static final String USER_CARD = "usercard";
	private PullToRefreshListView mRefreshListView;
	private JFRedemptionListAdapter mAdapter;
	private UserCardInfo mUserCardInfo;
	private List<JFRedemptionInfo> mList = new ArrayList<JFRedemptionInfo>();
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(
				JFRedemptionListActivity.this,
				R.layout.activity_jf_redemption_list));

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey(USER_CARD)) {
				mUserCardInfo = (UserCardInfo) bundle.getSerializable(USER_CARD);
			}
		}

		mRefreshListView = (PullToRefreshListView) findViewById(R.id.jf_redemption_list);
		ListView mListView = mRefreshListView.getRefreshableView();
		mAdapter = new JFRedemptionListAdapter(mList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		if (mUserCardInfo != null) {
			// The listener is set before setRefreshing, so the first refresh reaches onRefresh and
			// loads the list.
			mRefreshListView.setOnRefreshListener(this);
			mRefreshListView.setRefreshing();
		}
	}

	private void onRedemptionInfoListChange(
			List<JFRedemptionInfo> redemptioninfo_list) {
		// A null list leaves the rows unchanged.
		if (redemptioninfo_list != null) {
			mList.addAll(redemptioninfo_list);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void getJFRedemptionList(String ucard) {
		JFClient.postJFRedemption(ucard, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Gson gson = new Gson();
				if (content != null && content.length() != 0) {
					try {
						ClientResultInfo clientresult = gson
								.fromJson(content,
										new TypeToken<ClientResultInfo>() {
										}.getType());
						if (clientresult.isSuccess()) {
							// A success with no JSON detail leaves the list empty and shows no
							// message.
							if (clientresult.getJsonDetail() != null) {
								List<JFRedemptionInfo> redemptioninfo_list = gson
										.fromJson(
												clientresult.getJsonDetail(),
												new TypeToken<List<JFRedemptionInfo>>() {
												}.getType());
								onRedemptionInfoListChange(redemptioninfo_list);
							}
						} else {
							showToast(clientresult.getDetail() == null ? "数据访问异常"
									: clientresult.getDetail());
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
				// Ends the refresh indicator whether the request succeeded or failed.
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
		default:
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Clears the old rows before the reload, since results are appended.
		mList.clear();
		mAdapter.notifyDataSetChanged();
		if (mUserCardInfo != null) {
			getJFRedemptionList(mUserCardInfo.getCard());
		} else {
			mRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position includes the pull-to-refresh header row
		JFRedemptionInfo info = mAdapter.getItem(position - 1);
		if (info != null) {
			// "0" marks an item that cannot be redeemed; any other value opens the product page.
			if (info.getCanUse().equals("0")) {
				showToast("该商品不可兑换");
			} else {
				Intent intent = new Intent(JFRedemptionListActivity.this,
						ProductInfoActivity.class);
				// Sends the product id and its points value, which ProductInfoActivity reads under
				// these keys.
				intent.putExtra(ProductInfoActivity.PRODUCT_ID,
						info.getGoodId());
				intent.putExtra(ProductInfoActivity.PRODUCT_JF,
						info.getValue());
				startActivity(intent);
			}
		}
	}

}
