/*
 * Lets the user confirm a delivery address in a full-window popup. On creation it fetches the
 * saved addresses and shows the first one, or an empty-state layout if none comes back. The
 * other-address and add-address actions open ReceivingInfoListActivity or ReceivingInfoActivity
 * with this popup registered as their callback, and each address delivered to onCallBackListener
 * replaces the one shown. Submitting hands the shown address's area, street, name, phone and
 * postcode to the static listener set by the caller through setBackListener, then closes.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.ReceivingInfoClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.List;

public class OrderReceivingPopup extends Activity implements View.OnClickListener, ReceivingInfoListActivity.OnCallBackListener, ReceivingInfoActivity.OnCallBackListener {
	
	private LinearLayout mReceivingEmptyLayout;	// 收货地址为空布局
	private LinearLayout mReceivingLayout;			// 收货地址布局
	
	private TextView mName;							// 收货名称
	private TextView mPhone;						// 收货电话
	private TextView mZipCode;						// 收货邮编
	private TextView mAddr;							// 收货地址
	private TextView mDefaultTxt;					// 默认
	/**
	 * This is static, so the last registered listener is shared by every instance. It is cleared
	 * after one submit, or when the popup is closed without one, so each registration is notified
	 * at most once.
	 */
	private static OnCallBackListener mBackListener;
	/**
	 * Address currently shown; it is null while none is loaded, which also keeps submit from doing
	 * anything.
	 */
	private ReceivingInfoClient.ReceivingInfo mReceivingInfo;			// 收货地址对象

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.popup_order_receiving_layout));
		
		// Makes the popup window fill the screen in both directions.
		WindowManager.LayoutParams lay = this.getWindow().getAttributes();
		lay.height = WindowManager.LayoutParams.MATCH_PARENT;
		lay.width = WindowManager.LayoutParams.MATCH_PARENT;
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.layout);
		// The empty listener makes the content area consume its own clicks.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 不执行任何操作
			}
		});
		
		mReceivingEmptyLayout = (LinearLayout)findViewById(R.id.receiving_empty_layout);
		mReceivingLayout = (LinearLayout)findViewById(R.id.receiving_layout);
		
		mName = (TextView)findViewById(R.id.name);
		mPhone = (TextView)findViewById(R.id.phone);
		mZipCode = (TextView)findViewById(R.id.zipcode);
		mAddr = (TextView)findViewById(R.id.addr);
		mDefaultTxt = (TextView)findViewById(R.id.is_default);
		getReceivingInfo();
	}
	
	public static void setBackListener(OnCallBackListener backListener) {
		OrderReceivingPopup.mBackListener = backListener;
	}

	@Override
	protected void onPause() {
		// Kept while the screen is only paused or recreated, dropped as it closes, before the
		// caller resumes and may set it again.
		if (isFinishing()) {
			mBackListener = null;
		}
		super.onPause();
	}
	
	private void getReceivingInfo() {
		// Only the first address of the returned list is used. A failed result or a parse error
		// still calls onCallBackListener with null, which shows the empty layout. An empty body or
		// a network failure returns without touching the views.
		ReceivingInfoClient.postGet("1", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (content == null || content.length() == 0) {
					showToast("数据访问异常");
					return;
				}
				Gson gson = new Gson();
				ClientResultInfo clientResultInfo;
				
				ReceivingInfoClient.ReceivingInfo info = null;
				try {
					clientResultInfo = gson.fromJson(content, new TypeToken<ClientResultInfo>(){}.getType());
					if (clientResultInfo.isSuccess()) {
						List<ReceivingInfoClient.ReceivingInfo> receivingInfoList = gson.fromJson(clientResultInfo.getJsonDetail(), new TypeToken<List<ReceivingInfoClient.ReceivingInfo>>(){}.getType());
						if (receivingInfoList != null && receivingInfoList.size() > 0) {
							info = receivingInfoList.get(0);
						}
					} else {
						showToast(clientResultInfo.getDetail() == null ? "数据访问异常" : clientResultInfo.getDetail());
					}
				} catch (JsonSyntaxException exception) {
					showToast("数据解析失败");
				}
				onCallBackListener(info);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				showToast("网络请求失败");
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	private Toast mToast;
	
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
		case R.id.btn_popup_cancle:
			onBackPressed();
			break;
			
		case R.id.btn_popup_other:
			ReceivingInfoListActivity.setOnCallBackListener(this);
			Intent intent = new Intent(this, ReceivingInfoListActivity.class);
			startActivity(intent);
			break;
			
		case R.id.btn_popup_submit:
			// Does nothing until both a listener and an address exist. After notifying, it clears
			// the listener so the listener fires once, then closes the popup.
			if (mBackListener != null && mReceivingInfo != null) {
				// The argument order maps area, street address, name, phone and postcode onto
				// targetCity, desAddr, consignee, phone and zipCode.
				mBackListener.onCallBackListener(mReceivingInfo.getXarea(), mReceivingInfo.getXadress(), mReceivingInfo.getXman(), mReceivingInfo.getXphone(), mReceivingInfo.getXpcode());
				mBackListener = null;
				onBackPressed();
			}
			break;
		
		case R.id.receiving_empty_layout:
			// Reached from the empty-state layout, so the user can add a first address; this popup
			// registers itself before the screen starts.
			ReceivingInfoActivity.setOnCallBackListener(this);
			Intent infoIntent = new Intent(this, ReceivingInfoActivity.class);
			infoIntent.putExtra("receivingtype", "receivingtypeadd");
			startActivity(infoIntent);
			break;
			
		default:
			break;
		}
	}

	/**
	 * Implemented by the screen that opens the popup and registered through setBackListener.
	 */
	public interface OnCallBackListener {
		public void onCallBackListener(final String targetCity, final String desAddr, final String consignee, final String phone, final String zipCode);
	}
	
	@Override
	public void onCallBackListener(ReceivingInfoClient.ReceivingInfo receivingInfo) {
		mReceivingInfo = receivingInfo;
		if (receivingInfo != null) {
			mName.setText(receivingInfo.getXman());
			mPhone.setText(receivingInfo.getXphone());
			// Area and street address share one line, separated by a single space.
			mAddr.setText(new StringBuilder().append(receivingInfo.getXarea()).append(" ").append(receivingInfo.getXadress()).toString());
			mZipCode.setText(receivingInfo.getXpcode());
			mDefaultTxt.setVisibility(receivingInfo.isDefault() ? View.VISIBLE : View.GONE);
			
			mReceivingLayout.setVisibility(View.VISIBLE);
			mReceivingEmptyLayout.setVisibility(View.GONE);
		} else {
			mReceivingLayout.setVisibility(View.GONE);
			mReceivingEmptyLayout.setVisibility(View.VISIBLE);
		}
	}

}
