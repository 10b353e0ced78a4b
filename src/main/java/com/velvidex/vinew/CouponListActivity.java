/*
 * Shows coupons in a pull-to-refresh list, filtered by a status chosen from a drop-down popup, and
 * opens CouponActivity with the tapped coupon passed as a Serializable extra. The current status
 * code is kept in the status TextView's content description ("2", "1" or "0", beside the labels
 * 全部, 有效 and 无效). That code is read back as the type for every request. A pull-down clears
 * mCouponInfoList and loads from offset 0, and a pull-up loads from the current size. Each reply
 * is checked against the status and offset used when it was sent, and only then are its coupons
 * appended to the list the adapter shares.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.CouponInfo;
import com.velvidex.vinew.httpClient.CouponClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CouponListActivity extends Activity implements OnClickListener,
		OnItemClickListener {
	/**
	 * Page size: each request asks for at most 20 coupons.
	 */
	private static final int LIMIT = 20;
	private TextView mCouponStatus;
	private PullToRefreshListView mRefreshListView;
	private CouponListAdapter mAdapter;
	/**
	 * The adapter reads this very list, so it is changed only in the refresh listener and
	 * onCouponInfoListChange, and each change is followed by notifyDataSetChanged.
	 */
	private List<CouponInfo> mCouponInfoList = new ArrayList<CouponInfo>();
	private View mPopup;
	private PopupWindow mPopupWindow;
	private Toast mToast;// 提示

	private OnRefreshListener2<ListView> mOnRefreshListener = new OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			mCouponInfoList.clear();
			mAdapter.notifyDataSetChanged();
			// Clearing first makes the offset 0, so the first page for the current status replaces
			// the old rows.
			getCouponList(mCouponStatus.getContentDescription().toString(),
					mCouponInfoList.size(), LIMIT);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Asks for the next page at the current size: 20 coupons held gives start 20 with
			// limit 20.
			getCouponList(mCouponStatus.getContentDescription().toString(),
					mCouponInfoList.size(), LIMIT);
		}

	};

	private View.OnClickListener mCouponStatusClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_popup_all:
				// Choosing the status that is already in force only closes the popup and skips the
				// reload.
				if (mCouponStatus.getContentDescription().toString()
						.equals("2")) {
					mPopupWindow.dismiss();
					return;
				}
				mCouponStatus.setText("全部");
				mCouponStatus.setContentDescription("2");
				break;
			case R.id.btn_popup_effective:
				if (mCouponStatus.getContentDescription().toString()
						.equals("1")) {
					mPopupWindow.dismiss();
					return;
				}
				mCouponStatus.setText("有效");
				mCouponStatus.setContentDescription("1");
				break;
			case R.id.btn_popup_invalid:
				if (mCouponStatus.getContentDescription().toString()
						.equals("0")) {
					mPopupWindow.dismiss();
					return;
				}
				mCouponStatus.setText("无效");
				mCouponStatus.setContentDescription("0");
				break;
			default:
				break;
			}
			// A load still running would make setRefreshing do nothing, so it is ended first;
			// its late reply is dropped in getCouponList.
			mRefreshListView.onRefreshComplete();
			// Pull-from-start mode makes setRefreshing take the pull-down path, which clears the
			// list and loads offset 0 with the new code.
			mRefreshListView.setCurrentMode(Mode.PULL_FROM_START);
			mRefreshListView.setRefreshing();
			mPopupWindow.dismiss();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_coupon_list));
		mCouponStatus = (TextView) findViewById(R.id.topbar_btn_status);
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.coupon_list);
		ListView listView = mRefreshListView.getRefreshableView();
		mAdapter = new CouponListAdapter(mCouponInfoList);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		mRefreshListView.setOnRefreshListener(mOnRefreshListener);
		// The first load on opening also runs through the pull-down path, using whatever status
		// code the layout gives the TextView.
		mRefreshListView.setCurrentMode(Mode.PULL_FROM_START);
		mRefreshListView.setRefreshing();
	}

	/**
	 * Built only on the first status tap; the three buttons share one listener, which tells them
	 * apart by id.
	 */
	private void initPopup() {
		mPopup = PhoneDisplayAdapter.computeLayout(this,
				R.layout.popup_coupon_status_chose);
		mPopup.findViewById(R.id.btn_popup_all).setOnClickListener(
				mCouponStatusClickListener);
		mPopup.findViewById(R.id.btn_popup_effective).setOnClickListener(
				mCouponStatusClickListener);
		mPopup.findViewById(R.id.btn_popup_invalid).setOnClickListener(
				mCouponStatusClickListener);
		mPopupWindow = new PopupWindow(mPopup, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, false);
		// A background drawable together with outside-touchable lets a tap outside the popup close
		// it, and focusable lets the popup take key events such as back.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.update();
	}

	/**
	 * 代金券列表变化
	 * 
	 * 
	 * @param infoList
	 */
	private void onCouponInfoListChange(List<CouponInfo> infoList) {
		if (infoList != null) {
			mCouponInfoList.addAll(infoList);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 根据状态获取代金券列表
	 * 
	 * @param type
	 * @param start
	 * @param limit
	 */
	private void getCouponList(final String type, final int start, int limit) {
		// type and start are final so the reply handler can compare them with the state at the
		// moment the reply arrives.
		CouponClient.postGetCoupon(type, start, limit,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						// A reply for a status or an offset the list no longer has is dropped.
						if (!type.equals(mCouponStatus.getContentDescription().toString())
								|| start != mCouponInfoList.size()) {
							return;
						}
						Gson gson = new Gson();
						if (content != null && content.length() != 0) {
							try {
								ClientResultInfo info = gson.fromJson(content,
										new TypeToken<ClientResultInfo>() {
										}.getType());
								if (info.isSuccess()) {
									List<CouponInfo> infoList = null;
									// A successful reply with a null detail adds nothing and shows
									// no message.
									if (info.getJsonDetail() != null) {
										infoList = gson
												.fromJson(
														info.getJsonDetail(),
														new TypeToken<List<CouponInfo>>() {
														}.getType());
										onCouponInfoListChange(infoList);
									}
								} else {
									showToast(info.getDetail() == null ? "数据访问异常"
											: info.getDetail());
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
						// Runs whether the reply was used, dropped or failed, and ends the refresh
						// indicator in every case.
						mRefreshListView.onRefreshComplete();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		case R.id.topbar_btn_status:
			if (mPopupWindow == null) {
				// 延时加载popup
				initPopup();
			}
			// The same button toggles the popup: a second tap closes it while it is showing.
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			} else {
				mPopupWindow.showAsDropDown(v);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the list's pull-to-refresh header, so the item index is the position minus
		// one.
		CouponInfo info = mAdapter.getItem(position - 1);
		if (info != null) {
			Intent intent = new Intent(CouponListActivity.this,
					CouponActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable(CouponActivity.COUPON_KEY, info);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}

	public class CouponListAdapter extends BaseAdapter {

		private List<CouponInfo> mInfoList;

		/**
		 * One set of options is shared by all rows, so images are cached in memory and on disk.
		 */
		private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).build();

		public class CouponHolder {
			private ImageView img;
			private TextView name;
			private TextView voucher;
			private TextView price;
			private TextView time;
			private TextView content;

			public CouponHolder(View convertView) {
				img = (ImageView) convertView.findViewById(R.id.img);
				name = (TextView) convertView.findViewById(R.id.name);
				voucher = (TextView) convertView.findViewById(R.id.voucher);
				price = (TextView) convertView.findViewById(R.id.price);
				time = (TextView) convertView.findViewById(R.id.time);
				content = (TextView) convertView.findViewById(R.id.content);

			}

			/**
			 * Fields are copied straight from the bean with no substitution for null values; a
			 * null item leaves a recycled row unchanged.
			 */
			public void setData(CouponInfo info) {
				if (info != null) {
					ImageLoader.getInstance().displayImage(info.getUrl(), img,
							mOptions);
					name.setText(info.getCompanyName());
					voucher.setText(info.getVoucher());
					price.setText(info.getValue());
					time.setText(info.getTime());
					content.setText(info.getMemo());
				}
			}
		}

		public CouponListAdapter(List<CouponInfo> infoList) {
			mInfoList = infoList;
		}

		@Override
		public int getCount() {
			return mInfoList.size();
		}

		@Override
		public CouponInfo getItem(int position) {
			return mInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CouponHolder holder = null;
			// Each row is inflated once, and its holder is kept in the tag so recycled rows skip
			// findViewById.
			if (convertView == null) {
				convertView = PhoneDisplayAdapter.computeLayout(
						parent.getContext(), parent, R.layout.list_item_coupon);

				holder = new CouponHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (CouponHolder) convertView.getTag();
			}

			// Even positions get list_item_bg_1 and odd ones list_item_bg_2. The colour is set on
			// every bind because a recycled view keeps the colour of the row it showed last.
			if (position % 2 == 0) {
				convertView.setBackgroundColor(parent.getContext()
						.getResources().getColor(R.color.list_item_bg_1));
			} else {
				convertView.setBackgroundColor(parent.getContext()
						.getResources().getColor(R.color.list_item_bg_2));
			}
			holder.setData(getItem(position));
			return convertView;
		}
	}

}
