/*
 * Form screen for adding, updating or deleting a shipping address. The launching intent's extras
 * choose the mode: update pre-fills the form from a serialized ReceivingInfo and keeps the delete
 * button, any other type hides it. The area is picked in SeleteAreaActivity, which reports back
 * through onCallBackListener(CityInfo). Saving checks that all five fields are filled, copies them
 * into mReceivingInfo and posts an insert or update, while confirming the delete dialog posts a
 * delete; on server success the static listener receives the info, is cleared, and the screen
 * closes.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.view.TextViewMarquee;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.CityInfo;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.ReceivingInfoClient;
import com.velvidex.vinew.httpClient.ReceivingInfoClient.ReceivingInfo;
import com.velvidex.vinew.httpClient.ReceivingInfoClient.SaveType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * @discrition 收货信息
 */
public class ReceivingInfoActivity extends Activity implements OnClickListener, SeleteAreaActivity.OnCallBackListener, DeleteDialog.OnDeleteItemClickListener<Object> {

	/** 收获信息 **/
	public final static String RECEIVING_INFO = "receivinginfo";
	/** 收获类型 **/
	public final static String RECEIVING_TYPE = "receivingtype";
	/** 默认收货信息(添加) **/
	public final static String RECEIVING_TYPE_DEFAULT = "receivingtypeadd";
	/** 更新收货信息 **/
	public final static String RECEIVING_TYPE_UPDATE = "receivingtypeupdate";
	/** 添加收货信息 **/
	public final static String RECEIVING_TYPE_ADD = "receivingtypeadd";

	/**
	 * Add mode is assumed when the intent carries no type.
	 */
	private String mType = RECEIVING_TYPE_ADD;
	/**
	 * Replaced by the passed-in record in update mode, so save and delete send that record with
	 * the form values written over it.
	 */
	private ReceivingInfo mReceivingInfo;
	private DeleteDialog<Object> mDeleteDialog;

	private TextViewMarquee mTxtArea;
	private EditText mEditAddr;
	private EditText mEditName;
	private EditText mEditPhone;
	private EditText mEditZipCode;

	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_receiving_info));
		// Registers this screen as receiver of the picked area.
		SeleteAreaActivity.setCallBackListener(false, this);
		mTxtArea = (TextViewMarquee) findViewById(R.id.txt_area);
		mEditAddr = (EditText) findViewById(R.id.edit_addr);
		mEditName = (EditText) findViewById(R.id.edit_name);
		mEditPhone = (EditText) findViewById(R.id.edit_phone);
		mEditZipCode = (EditText) findViewById(R.id.edit_zipcode);

		mReceivingInfo = new ReceivingInfo();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(RECEIVING_TYPE)) {
			mType = bundle.getString(RECEIVING_TYPE);
			if (mType.equals(RECEIVING_TYPE_UPDATE)) {
				// In update mode without a record the form stays empty and the fresh object is
				// used.
				if (bundle.containsKey(RECEIVING_INFO)) {
					mReceivingInfo = (ReceivingInfo) bundle.getSerializable(RECEIVING_INFO);
					setReceivingInfo(mReceivingInfo);
				}
			} else {
				// Delete is hidden for every type other than update.
				findViewById(R.id.btn_expandable_delete).setVisibility(View.GONE);
			}

		}
		mDeleteDialog = new DeleteDialog<Object>(this, this);
	}

	/**
	 * Static, so a caller sets it before starting this screen; it is cleared after each successful
	 * request, so one registration serves one save or delete.
	 */
	private static OnCallBackListener mListener = null;

	public static void setOnCallBackListener(OnCallBackListener l) {
		mListener = l;
	}

	/**
	 * The same handler serves insert, update and delete; on success the listener gets info, or a
	 * toast is shown when none is set, and the screen is closed.
	 */
	private void saveReceivingInfo(final ReceivingInfo info, SaveType type) {
		ReceivingInfoClient.postSave(info, type, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (content == null || content.length() == 0) {
					showToast("数据访问异常");
					return;
				}
				Gson gson = new Gson();
				try {
					ClientResultInfo clientInfo = gson.fromJson(content, new TypeToken<ClientResultInfo>() {
					}.getType());
					if (clientInfo.isSuccess()) {
						// 返回上一级页面
						if (mListener != null) {
							mListener.onCallBackListener(info);
						} else {
							showToast("操作成功");
						}
						// Cleared whether or not a listener was set.
						mListener = null;
						onBackPressed();
					} else {
						showToast(clientInfo.getDetail() == null ? "数据访问异常" : clientInfo.getDetail());
					}

				} catch (JsonSyntaxException e) {
					showToast("数据解析失败");
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				showToast("网络请求失败");
			}
		});
	}

	private void setReceivingInfo(ReceivingInfo receivingInfo) {
		// A null record leaves the fields untouched.
		if (receivingInfo != null) {
			mTxtArea.setText(receivingInfo.getXarea());
			mEditAddr.setText(receivingInfo.getXadress());
			mEditName.setText(receivingInfo.getXman());
			mEditPhone.setText(receivingInfo.getXphone());
			mEditZipCode.setText(receivingInfo.getXpcode());
		}
	}

	private boolean checkReceivingInfo() {
		// Fields are checked in screen order and only the first empty one is flagged and focused;
		// e.g. with an area chosen but no address, only the address shows an error. Only length is
		// tested, so spaces pass.
		boolean isPass = false;
		if (mTxtArea.getText() == null || mTxtArea.getText().length() == 0) {
			setError(mTxtArea, "请选择收件地区");
		} else if (mEditAddr.getText() == null || mEditAddr.getText().length() == 0) {
			setError(mEditAddr, "请输入收件地址");
		} else if (mEditName.getText() == null || mEditName.getText().length() == 0) {
			setError(mEditName, "请输入收件人姓名");
		} else if (mEditPhone.getText() == null || mEditPhone.getText().length() == 0) {
			setError(mEditPhone, "请输入收件人联系电话");
		} else if (mEditZipCode.getText() == null || mEditZipCode.getText().length() == 0) {
			setError(mEditZipCode, "请输入邮政编码");
		} else {
			isPass = true;
		}
		return isPass;
	}

	/**
	 * 设置错误提示语
	 * 
	 * @param view
	 * @param message
	 */
	private void setError(TextView view, CharSequence message) {
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(message);
		// Colours the whole message red.
		ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
		// Makes views that are not normally focusable, such as the area text, able to take focus
		// so the error is shown.
		view.setFocusable(true);
		view.setError(ssbuilder);
		view.requestFocus();
	}

	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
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
		case R.id.txt_area:
			// Registering again right before opening the picker makes this instance the receiver
			// of the chosen area.
			SeleteAreaActivity.setCallBackListener(false, this);
			startActivity(new Intent(this, SeleteAreaActivity.class));
			break;
		case R.id.btn_expandable_delete:
			mDeleteDialog.show();
			break;
		case R.id.btn_expandable_save:
			if (checkReceivingInfo()) {
				// Form values are copied into the existing object only after every field has
				// passed the check.
				mReceivingInfo.setXarea(mTxtArea.getText().toString());
				mReceivingInfo.setXadress(mEditAddr.getText().toString());
				mReceivingInfo.setXman(mEditName.getText().toString());
				mReceivingInfo.setXphone(mEditPhone.getText().toString());
				mReceivingInfo.setXpcode(mEditZipCode.getText().toString());
				// Every type other than update saves as a new record.
				if (mType.equals(RECEIVING_TYPE_UPDATE)) { // 更新收货地址
					saveReceivingInfo(mReceivingInfo, SaveType.SAVE_UPDATE);
				} else { // 添加收获地址
					saveReceivingInfo(mReceivingInfo, SaveType.SAVE_INSERT);
				}
			}
			break;
		}
	}

	@Override
	public void onCallBackListener(CityInfo info) {
		// Province and city are joined with no separator, e.g. "A" and "B" give "AB".
		mTxtArea.setText(info.getProvince() + info.getCity());
	}

	@Override
	public void onCancleListener() {
		mDeleteDialog.dismiss();
	}

	@Override
	public void onSubmitListener(Object t) {
		mDeleteDialog.dismiss();
		// In add mode confirming only closes the dialog, because there is no stored record to
		// delete.
		if (mType.equals(RECEIVING_TYPE_UPDATE) && mReceivingInfo != null) {
			saveReceivingInfo(mReceivingInfo, SaveType.SAVE_DELETE);
		}
	}

	public interface OnCallBackListener {
		void onCallBackListener(ReceivingInfo info);
	}

}
