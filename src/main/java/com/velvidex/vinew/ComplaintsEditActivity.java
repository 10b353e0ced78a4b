/*
 * A complaint-letter form. The recipient shop's id and name come from intent extras, and the user
 * enters a title and content and may attach one picture. The attach button toggles between opening
 * SelectPicPopup, which returns a bitmap through onCallBackListener, and clearing the attachment.
 * A picked bitmap is scaled and encoded as Base64 PNG in mAttachSrc. Sending validates the fields
 * in order, then posts through LetterClient behind a progress dialog and leaves the screen on
 * success.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.utility.ImageUtility;
import com.velvidex.view.TextViewMarquee;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.LetterClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class ComplaintsEditActivity extends Activity implements View.OnClickListener, SelectPicPopup.OnClickCallBack {
	/**
	 * Size limit passed to ImageUtility.zoomBitmapToMaxSize before the picked picture is encoded.
	 */
	private static final int BITMAP_MAX_SIZE = 480;

	public static final String COMPLAINTS_INFO_LINKMAN_ID = "letterinfolinkmanid";
	public static final String COMPLAINTS_INFO_LINKMAN_NAME = "letterinfolinkmanname";
	/**
	 * Stays empty when the intent has no id extra, and is passed to sendLetter as its first
	 * argument.
	 */
	private String mComplaintsShopId = "";
	private String mComplaintsShopName = "";
	
	/**
	 * An empty mAttachSrc means there is no attachment; onAttachChange and the attach button both
	 * test it. The type is "png" for a picked bitmap, while "url" shows a fixed icon instead of a
	 * preview.
	 */
	private String mAttachType = "";
	private String mAttachSrc = "";
	private Bitmap mAttachBitmap = null;
	
	private Toast mToast;
	

	private EditText mTitleEdt;
	private EditText mContentEdt;
	private TextView mLinkmanTv;
	
	private View mAttachOperateIc;
	private ImageView mAttachIc;
	
	private ProgressDialog mProgressDialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_letter_edit));
		
		initContentView();
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			if(bundle.containsKey(COMPLAINTS_INFO_LINKMAN_ID)){
				mComplaintsShopId = bundle.getString(COMPLAINTS_INFO_LINKMAN_ID);
			}
			if(bundle.containsKey(COMPLAINTS_INFO_LINKMAN_NAME)){
				mComplaintsShopName = bundle.getString(COMPLAINTS_INFO_LINKMAN_NAME);
				mLinkmanTv.setText(mComplaintsShopName);
			}
		}
		
		TextView titleName = (TextView) this.findViewById(R.id.topbar_name);
		// The letter-edit layout is reused here, so the title is set and the add-recipient button
		// is hidden, since the recipient is fixed by the extras.
		titleName.setText("投诉信");
		View linkmanAddBtn = this.findViewById(R.id.btn_letter_edit_linkman_add);
		linkmanAddBtn.setVisibility(View.GONE);
	}
	
	
	/**
	 * Brings the attachment views in line with the state: with no attachment the preview is hidden
	 * and a plus icon is shown, otherwise the preview is visible and the icon becomes a minus.
	 */
	private void onAttachChange(){
		if(mAttachSrc.equals("")){
			mAttachIc.setVisibility(View.GONE);
			mAttachOperateIc.setBackgroundResource(R.drawable.ic_plus);
		}else{
			mAttachIc.setVisibility(View.VISIBLE);
			mAttachOperateIc.setBackgroundResource(R.drawable.ic_minus);
			
			if(mAttachType.equals("url")){
				mAttachIc.setImageResource(R.drawable.ic_letter_attach);
			}else{
				mAttachIc.setImageBitmap(mAttachBitmap);
			}
		}
	}
	
	
	private void initContentView() {
		mLinkmanTv = (TextViewMarquee) findViewById(R.id.linkman);
		mTitleEdt = (EditText) findViewById(R.id.title);
		mContentEdt = (EditText) findViewById(R.id.content);
		
		mAttachIc = (ImageView) findViewById(R.id.ic_attach);
		mAttachOperateIc = findViewById(R.id.ic_attach_operate);
	}
	
	

	/**
	 * The arguments are forwarded in order to LetterClient.postSendLetter, with a fixed "1"
	 * inserted after the first. The send button passes the shop id, title and content as setky,
	 * sid and value.
	 */
	private void sendLetter(final String setky,final String sid,final String value,final String type,final String src){
		LetterClient.postSendLetter(setky, "1", sid, value, type, src, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				// The non-cancelable dialog opened here is closed in onFinish, which runs after
				// both success and failure.
				showProgressDialog(true, "正在发送...");
			}
			
			@Override
			public void onSuccess(String content) {
				if (content == null || content.length() == 0) {
					ComplaintsEditActivity.this.showToast("数据访问异常");
				} else {
					Gson gson = new Gson();
					try {
						ClientResultInfo mResultInfo = gson.fromJson(content, new TypeToken<ClientResultInfo>() {
						}.getType());
						if (mResultInfo.isSuccess()) {
							ComplaintsEditActivity.this.showToast("投诉成功，可在“信件”查看");
							// The screen is left only on success; on failure the form stays filled
							// so the user can send again.
							ComplaintsEditActivity.this.onBackPressed();
						} else {
							ComplaintsEditActivity.this.showToast(mResultInfo.getDetail() == null ? "数据访问异常" : mResultInfo
									.getDetail());
						}
					} catch (JsonSyntaxException e) {
						ComplaintsEditActivity.this.showToast("数据解析失败");
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				ComplaintsEditActivity.this.showToast("网络请求失败");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				showProgressDialog(false, null);
			}
		});
	}
	
	
	/**
	 * Checks recipient, title and content in that order and marks only the first empty one.
	 * Returns true only when all three are non-empty; text of only spaces counts as filled.
	 */
	private boolean chackEdit(){
		boolean isVerify = false;
		
		if(mLinkmanTv.getText() == null || mLinkmanTv.getText().toString().equals("")){
			this.setError(mLinkmanTv, "请至少选择一名收件人");
		}else if(mTitleEdt.getText() == null || mTitleEdt.getText().toString().equals("")){
			this.setError(mTitleEdt, "投诉标题不能未空");
		}else if(mContentEdt.getText() == null || mContentEdt.getText().toString().equals("")){
			this.setError(mContentEdt, "投诉内容不能未空");
		}else{
			isVerify = true;
		}
		
		return isVerify;
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			this.onBackPressed();
			break;
		case R.id.ic_attach_operate:
			// With no attachment, the callback is registered on SelectPicPopup before the popup
			// starts, so the picked bitmap reaches onCallBackListener. Otherwise the attachment
			// state is reset and the views are updated.
			if(mAttachSrc.equals("")){
				SelectPicPopup.setClickCallBack(ComplaintsEditActivity.this);
				startActivity(new Intent(ComplaintsEditActivity.this,SelectPicPopup.class));
			}else{
				mAttachIc.setImageBitmap(null);
				if(mAttachBitmap != null){
					mAttachBitmap = null;
				}
				mAttachSrc = "";
				mAttachType = "";
				onAttachChange();
			}
			break;
		case R.id.topbar_btn_send:
			if(chackEdit()){
				sendLetter(mComplaintsShopId, mTitleEdt.getText().toString(), mContentEdt.getText().toString(), mAttachType, mAttachSrc);
			}
			break;
		}
	}
	
	
	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(ComplaintsEditActivity.this, msg,Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}
	
	/**
	 * The dialog is created on first use and cannot be cancelled by the user. Passing false always
	 * dismisses a showing dialog, and the message is set only when the dialog is opened.
	 */
	private void showProgressDialog(boolean isShow,String msg){
		if(mProgressDialog == null){
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}
		
		if(isShow && !mProgressDialog.isShowing()){
			mProgressDialog.setMessage(msg);
			mProgressDialog.show();
		}else if(mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
	}
	
	
	
	/**
	 * The whole message is colored red before setError, and focus moves to the view that failed.
	 */
	private void setError(TextView view,CharSequence message){
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(message);
		ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
		view.setError(ssbuilder); 
		view.requestFocus();
	}
	


	@Override
	public void onCallBackListener(Bitmap bitmap) {
		// When scaling returns null, the preview is cleared but mAttachSrc and mAttachType keep
		// their previous values, so onAttachChange still reflects the old attachment state.
		mAttachBitmap = ImageUtility.zoomBitmapToMaxSize(bitmap, BITMAP_MAX_SIZE);
		mAttachIc.setImageBitmap(mAttachBitmap);
		if(mAttachBitmap != null){
			mAttachSrc = ImageUtility.bitmap2Base64(mAttachBitmap, Bitmap.CompressFormat.PNG);
			mAttachType = "png";
		}

		this.onAttachChange();
	}
	
	
	
}
