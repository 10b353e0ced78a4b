/*
 * Shows a paged, pull-to-refresh list of orders in one state, pending by default or the state
 * passed as an intent extra, and lets the user pay, open a product, or get an encrypted pickup
 * code. Orders arrive through mOrderListHandler, which parses the JSON reply and appends it to
 * mOrderInfoList, the list the adapter reads. A pull-down clears that list first, while a pull-up
 * appends the next page. Adapter item callbacks lead either to payment, which reloads the list
 * afterwards, or to encryption of "order code|user code", whose result becomes a QR code dialog or
 * a map screen.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.utility.ImageUtility;
import com.velvidex.vinew.adapter.OrderListAdapter;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.OrderInfo;
import com.velvidex.vinew.bean.UserLgnRgsInfo;
import com.velvidex.vinew.httpClient.EncryptClient;
import com.velvidex.vinew.httpClient.OrderClient;
import com.velvidex.vinew.httpClient.PayVinewbClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class OrderListActivity extends Activity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, OrderListAdapter.OnOrderListItemClickListener {

	private TextView mTopbarName;
	private PullToRefreshListView mRefreshListView;
	
	/**
	 * Backing list shared with mAdapter by reference; it is only changed in place (clear, addAll),
	 * and each change is followed by notifyDataSetChanged so the adapter sees it.
	 */
	private List<OrderInfo> mOrderInfoList = new ArrayList<OrderInfo>();
	private OrderListAdapter mAdapter;
	/**
	 * Page size sent with each order request; a pull-up asks for the next 10 orders starting at
	 * the current list size.
	 */
	private static final int ORDER_LIST_LIMIT = 10;
	
	public static final String ORDER_LIST_TYPE = "orderlisttype";
	public static final String ORDER_LIST_TYPE_PENDING = OrderClient.OrderState.PENDING.value;
	public static final String ORDER_LIST_TYPE_PAYMENT = OrderClient.OrderState.PAYMENT.value;
	/**
	 * Defaults to the pending state; onCreate replaces it when the intent carries ORDER_LIST_TYPE.
	 */
	private OrderClient.OrderState mOrderState = OrderClient.OrderState.fromValue(ORDER_LIST_TYPE_PENDING);
	
	/**
	 * Token seen at the last resume; it is null until the first resume, so the first resume always
	 * counts as a change.
	 */
	private String mTokening = null;
	
	private Toast mToast;
	/**
	 * Last generated QR bitmap, shown in the dialog and recycled in onDestroy.
	 */
	private Bitmap m2DCodeBm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_order_list)); 
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(ORDER_LIST_TYPE)) {
			mOrderState = OrderClient.OrderState.fromValue(bundle.getString(ORDER_LIST_TYPE));
		}
		
		mTopbarName = (TextView)findViewById(R.id.topbar_name);
		// Any state other than PENDING gets the second title.
		mTopbarName.setText(mOrderState.equals(OrderClient.OrderState.PENDING) ? "待支付订单" : "已支付订单");
		
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.order_list);
		
		mRefreshListView.setOnRefreshListener(this);
		
		final ListView listView = mRefreshListView.getRefreshableView();
		mAdapter = new OrderListAdapter(mOrderInfoList, OrderListActivity.this);
		listView.setAdapter(mAdapter);
		
		mRefreshListView.setRefreshing();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Acts only when the application's token differs from the one seen last, so simply
		// returning to this screen does not reload it.
		if (mTokening == null || !mTokening.equals(((VinewApplication)getApplication()).getTokening())) {
			mTokening = ((VinewApplication)getApplication()).getTokening();
			// An empty token leaves the screen instead of loading orders.
			if (mTokening.equals("")) {
				onBackPressed();
			} else {
				mRefreshListView.setRefreshing();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Recycling frees the bitmap's pixel memory, and clearing the field stops later code from
		// reaching the recycled bitmap.
		if (m2DCodeBm != null) {
			m2DCodeBm.recycle();
			m2DCodeBm = null;
		}

		super.onDestroy();
	}
	
	/**
	 * Appends rather than replaces, so paging works by adding pages; a full reload clears the list
	 * first in onPullDownToRefresh. A null page leaves both list and adapter untouched.
	 */
	private void onOrderInfosChange(List<OrderInfo> orderInfoList) {
		if (orderInfoList != null) {
			mOrderInfoList.addAll(orderInfoList);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * start is the offset of the first order wanted; with 20 orders shown, start 20 together with
	 * the limit asks for orders 20 to 29.
	 */
	private void getOrderList(int start) {
		OrderClient.postGetOrders(mOrderState, 12, 0, start,
				ORDER_LIST_LIMIT, mOrderListHandler);
	}
	
	/**
	 * Shared by every order request. The reply is a ClientResultInfo whose JSON detail holds one
	 * page as a List<OrderInfo>. An empty body, a failed result, a syntax error or a network
	 * failure each only show a toast and leave the list as it was.
	 */
	private AsyncHttpResponseHandler mOrderListHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			if (content == null || content.length() == 0) {
				showToast("数据访问异常");
				return;
			}
			Gson gson = new Gson();
			ClientResultInfo clientResultInfo;
			
			try {
				clientResultInfo = gson.fromJson(content, new TypeToken<ClientResultInfo>(){}.getType());
				if (clientResultInfo.isSuccess()) {
					// A successful reply with no detail adds nothing.
					if (clientResultInfo.getJsonDetail() != null) {
						List<OrderInfo> orderInfoList = gson.fromJson(clientResultInfo.getJsonDetail(), new TypeToken<List<OrderInfo>>(){}.getType());
						onOrderInfosChange(orderInfoList);
					}
				} else {
					showToast(clientResultInfo.getDetail() == null ? "数据访问异常" : clientResultInfo.getDetail());
				}
			} catch (JsonSyntaxException exception) {
				showToast("数据解析失败");
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			showToast("网络请求失败");
		}

		@Override
		public void onFinish() {
			mRefreshListView.onRefreshComplete();
		}
	};
	
	/**
	 * A parsed reply has three outcomes: success, a TYPE_SUCCESS_URL reply whose detail is a
	 * recharge URL shown in a dialog, or any other failure, shown as a toast.
	 */
	private void payVinewb(String orderCode, String orderPrice) {
		PayVinewbClient.post(PayVinewbClient.VinewbPayType.PAY_ORDERS, orderPrice, orderCode, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (content == null || content.length() == 0) {
					showToast("数据访问异常");
					return;
				}
				Gson gson = new Gson();
				ClientResultInfo clientResultInfo;
				try {
					clientResultInfo = gson.fromJson(content, new TypeToken<ClientResultInfo>(){}.getType());
					if (clientResultInfo.isSuccess()) {
						showToast("支付成功");
					} else if (clientResultInfo.getType().equals(ClientResultInfo.ClientType.TYPE_SUCCESS_URL)) {
						showRechargeVinewDialog(clientResultInfo.getDetail());
					} else {
						showToast(clientResultInfo.getDetail() == null ? "支付异常" : clientResultInfo.getDetail());
					}
				} catch (JsonSyntaxException exception) {
					showToast("数据解析失败");
				}
				// Reloads after any reply that reached the parse step, whether paid, refused or
				// unparsable; an empty body returns before this point and skips the reload.
				mRefreshListView.setRefreshing();
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				showToast("网络请求失败");
			}
		});
	}
	
	/**
	 * The positive button opens WebActivity with the URL under "urlkey"; the negative button only
	 * dismisses the dialog.
	 */
	private void showRechargeVinewDialog(final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("温馨提示")
				.setIcon(R.drawable.ic_launcher)
				.setMessage("您的牛币不足，请到" + url + "充值后再继续购买，建议使用电脑登陆操作。")
				.setPositiveButton("立即充值", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(OrderListActivity.this, WebActivity.class);
						intent.putExtra("urlkey", url);
						startActivity(intent);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Each call builds a new toast and keeps only the latest one in mToast. A NullPointerException
	 * while building or showing it is swallowed, so a message never stops the caller.
	 */
	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException exception) {
			// DO NOTHING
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
	
	/**
	 * detail is the encrypted text from the server. Type 1 puts it as the uid of a person-card
	 * path and renders that path as a QR code off the main thread. Type 2 passes it to
	 * AroundShopMapActivity under "keyencryptordercode". Any other type does nothing.
	 */
	private void onEncryptInfoChange(final String detail, final int operateType) {
		if (operateType == 1) {
			String userUrl = new StringBuilder().append("vinew/personcard?uid=").append(detail).toString();
			new Create2DCode().execute(userUrl);
		} else if (operateType == 2) {
			Intent intent = new Intent(this, AroundShopMapActivity.class);
			intent.putExtra("keyencryptordercode", detail);
			startActivity(intent);
		}
	}
	/**
	 * operateType is carried unchanged to onEncryptInfoChange, which chooses the follow-up action
	 * from it.
	 */
	private void encryptValue(EncryptClient.EncryptType encryptType, String value, final int operateType) {
		EncryptClient.post(encryptType, value, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Gson gson = new Gson();
				ClientResultInfo clientResultInfo;
				// Empty responses, failed results, network failures and parse errors each show a
				// message.
				if (content == null || content.length() == 0) {
					showToast("数据访问异常");
					return;
				}
				
				try {
					clientResultInfo = gson.fromJson(content, new TypeToken<ClientResultInfo>(){}.getType());
					if (clientResultInfo.isSuccess()) {
						onEncryptInfoChange(clientResultInfo.getDetail(), operateType);
					} else {
						showToast(clientResultInfo.getDetail() == null ? "数据访问异常" : clientResultInfo.getDetail());
					}
				} catch (JsonSyntaxException exception) {
					showToast("数据解析失败");
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				showToast("网络请求失败");
			}
		});
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Clearing before the request makes the reply replace the list rather than extend it, so
		// the request starts at offset 0.
		mOrderInfoList.clear();
		mAdapter.notifyDataSetChanged();
		getOrderList(mOrderInfoList.size());
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Starts at the current count, so after two full pages (20 orders) the next request begins
		// at 20.
		getOrderList(mOrderInfoList.size());
	}
	
	/**
	 * Renders the given text as a QR bitmap in the background, then shows it in a full-screen
	 * dialog on the main thread; a tap anywhere on the layout closes the dialog.
	 */
	class Create2DCode extends AsyncTask<String, Void, Bitmap> {

		/**
		 * Base edge length, scaled by the screen's width factor; a factor of 1.5 gives (int)(360 *
		 * 1.5) = 540.
		 */
		private static final int BITMAP_2DCODE_SIZE = 360;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap mBitmap = null;
			try {
				mBitmap = ImageUtility.create2DCode(params[0], (int)(BITMAP_2DCODE_SIZE * PhoneDisplayAdapter.getScaleWidth()), Color.BLACK);
			} catch (WriterException e) {
				e.printStackTrace();
			}
			return mBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				
				m2DCodeBm = result;
				
				final Dialog dialog = new Dialog(OrderListActivity.this, R.style.MyDialog);
				View layout = PhoneDisplayAdapter.computeLayout(OrderListActivity.this, R.layout.dialog_order_qrcode);
				
				ImageView img = (ImageView)layout.findViewById(R.id.img);
				
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				img.setImageBitmap(m2DCodeBm);
				
				dialog.setContentView(layout);
				// Stretches the dialog window to fill the screen in both directions.
				dialog.getWindow().getAttributes().height = LayoutParams.MATCH_PARENT;
				dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
				dialog.show();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onPayBtnClick(String orderCode, String orderPrice) {
		payVinewb(orderCode, orderPrice);
	}

	@Override
	public void onOrderItemClick(String pid) {
		Intent intent = new Intent(this, ProductInfoActivity.class);
		// The product id is attached only when it is non-empty; otherwise ProductInfoActivity
		// starts without it.
		if (pid != null && !pid.equals("")) {
			intent.putExtra("productid" ,pid);
		}
		startActivity(intent);
	}

	@Override
	public void onQRCodeClick(String orderCode) {
		UserLgnRgsInfo userLgnRgsInfo = ((VinewApplication)getApplication()).getUserInfo();
		// QR and store-pickup requests both encrypt the same "order code|user code" string; only
		// the operate type, 1 or 2, differs.
		String content = new StringBuilder().append(orderCode).append("|").append(userLgnRgsInfo.getUcode()).toString();
		encryptValue(EncryptClient.EncryptType.ENCRYPT, content, 1);
	}

	@Override
	public void onStorePickupClick(String orderCode) {
		UserLgnRgsInfo userLgnRgsInfo = ((VinewApplication)getApplication()).getUserInfo();
		String content = new StringBuilder().append(orderCode).append("|").append(userLgnRgsInfo.getUcode()).toString();
		encryptValue(EncryptClient.EncryptType.ENCRYPT, content, 2);
	}
}
