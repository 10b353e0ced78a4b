/*
 * Composes and sends a letter made of recipients, a title, content and an optional image
 * attachment. onCreate fills the form from extras put there by LetterDetailActivity: a reply
 * recipient, or a forwarded title, content and attachment URL. Recipients and picked bitmaps
 * arrive through callbacks registered statically on LinkManChooseListActivity and SelectPicPopup.
 * Their handlers update mFriendInfoList or the attachment fields and redraw through
 * onFriendInfoListChange or onAttachChange. Sending checks the form with chackEdit, joins
 * recipient codes with commas and posts through LetterClient while a progress dialog blocks the
 * screen.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.velvidex.vinew.httpClient.FriendClient;
import com.velvidex.vinew.httpClient.LetterClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class LetterEditActivity extends Activity implements View.OnClickListener, SelectPicPopup.OnClickCallBack,LinkManChooseListActivity.OnFriendListChooseCallBackListener{

	/**
	 * Size limit passed to ImageUtility.zoomBitmapToMaxSize before a picked image is encoded.
	 */
	private static final int BITMAP_MAX_SIZE=480;
	

	public static final String LETTER_INFO_TITLE="letterinfotitle";
	public static final String LETTER_INFO_CONTENT="letterinfocontent";
	public static final String LETTER_INFO_ATTACH_URL="letterinfoattachurl";
	public static final String LETTER_INFO_LINKMAN="letterinfolinkman";
	private TextView mLinkmanTv;
	private EditText mTitleEdt;
	private EditText mContentEdt;
	private ImageView mAttachIc;
	
	private View mAttachOperateIc;
	
	private Toast mToast;
	
	/**
	 * "" means no attachment, "url" means mAttachSrc holds a forwarded image URL, and "png" means
	 * it holds Base64 PNG data; the value is sent as the attachment type.
	 */
	private String mAttachType="";
	/**
	 * An empty string means no attachment; onAttachChange and the attach button both branch on
	 * this.
	 */
	private String mAttachSrc="";
	private Bitmap mAttachBitmap=null;
	/**
	 * Selected recipients; their memos are shown separated by ";" and their codes are sent
	 * separated by ",".
	 */
	private List<FriendClient.FriendInfo> mFriendInfoList = new ArrayList<FriendClient.FriendInfo>(); 
	private ProgressDialog mProgressDialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,R.layout.activity_letter_edit));
		
		initContentView();
		
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			//接收从信件详情传递过来的联系人
			if(bundle.containsKey(LETTER_INFO_LINKMAN)){
				// A reply starts with exactly one recipient, the sender of the letter being
				// answered.
				mFriendInfoList.add((FriendClient.FriendInfo) bundle.getSerializable(LETTER_INFO_LINKMAN));
				onFriendInfoListChange();
			}
			//接收从信件详情传递过来的标题
			if(bundle.containsKey(LETTER_INFO_TITLE)){
				mTitleEdt.setText(bundle.getString(LETTER_INFO_TITLE));
			}
			//接收从信件详情传递过来的内容
			if(bundle.containsKey(LETTER_INFO_CONTENT)){
				mContentEdt.setText(bundle.getString(LETTER_INFO_CONTENT));
			}
			//接收从信件详情传递过来的附件URL
			if(bundle.containsKey(LETTER_INFO_ATTACH_URL)){
				mAttachSrc=bundle.getString(LETTER_INFO_ATTACH_URL);
				// An empty forwarded URL leaves the type empty, so the letter is treated as having
				// no attachment.
				if(!mAttachSrc.equals("")){
					mAttachType="url";
				}
			}


		}
		

		// Always called so the attachment icons match the state filled in from the extras,
		// including the no-attachment state.
		onAttachChange();
	}
	
	private void onAttachChange(){
		// No attachment shows a plus button; otherwise a minus button, with a generic icon for URL
		// attachments or the picked bitmap for PNG ones.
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
	
	private void onFriendInfoListChange(){
		String  linkmanStr="";
		// Builds the display text, e.g. memos "Ann" and "Bo" give "Ann;Bo".
		for(int i=0;i<mFriendInfoList.size();i++){
			FriendClient.FriendInfo friendInfo=mFriendInfoList.get(i);
			if(i!=0){
				linkmanStr+=";";
			}
			linkmanStr+=friendInfo.getMemo();
		}
		mLinkmanTv.setText(linkmanStr);
		// Clears the "choose a recipient" error once at least one name is shown.
		if(mLinkmanTv.getText()!=null&&mLinkmanTv.getText().length()!=0){
			mLinkmanTv.setError(null, null);
		}
	}
	
	private void initContentView(){
		mLinkmanTv=(TextViewMarquee) this.findViewById(R.id.linkman);
		mTitleEdt=(EditText) this.findViewById(R.id.title);
		mContentEdt=(EditText) this.findViewById(R.id.content);
		mAttachIc=(ImageView) this.findViewById(R.id.ic_attach);
		mAttachOperateIc=this.findViewById(R.id.ic_attach_operate);
		
	}
	
	/**
	 * 发起信件
	 * @param setky 收件人代码，多个以逗号分隔
	 * @param title 标题
	 * @param content 内容
	 * @param type 附件类型 png 或 url
	 * @param src 附件Base64编码或附件URL
	 */
	private void sendLetter(String setky,String title,String content,String type,String src) {
		// onStart shows the progress dialog and onFinish hides it; success shows a toast and
		// closes the editor.
		LetterClient.postSendLetter(setky, "0", title, content, type, src, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String t) {
				if(t!=null&&t.length()!=0){
					Gson gson = new Gson();
					try {
						ClientResultInfo clientInfo = gson.fromJson(t,new TypeToken<ClientResultInfo>(){}.getType());
						if(clientInfo.isSuccess()){	
							//连接成功
							showToast("发送成功");
							onBackPressed();
						}else{
							//连接成功但发送失败	
							showToast(clientInfo.getDetail()==null?"数据访问异常":clientInfo.getDetail());
						}
					} catch (JsonSyntaxException e) {
						showToast("数据解析失败");
					}
				}else{
					showToast("数据访问异常");
				}
			}
			
			@Override
			public void onFailure(Throwable t, String strMsg) {
				showToast("网络请求失败");
			}
			
			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog(true, null);
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				showProgressDialog(false, "");
			}
		});
		
	}
	/**
	 * 检查编辑的内容是否完整可发送
	 * @return true 可发送 false 不可发送
	 */
	private boolean chackEdit(){
		// Checks recipients, then title, then content; the first empty field gets a red error and
		// focus, and the rest are not checked.
		if(mLinkmanTv.getText()==null||mLinkmanTv.getText().toString().equals("")){
			setError(mLinkmanTv, "请至少选择一名收件人");
			return false;
		}
		
		if(mTitleEdt.getText()==null||mTitleEdt.getText().toString().equals("")){
			setError(mTitleEdt, "信件标题不能未空");
			return false;
		}
		if(mContentEdt.getText()==null||mContentEdt.getText().toString().equals("")){
			setError(mContentEdt, "信件内容不能未空");
			return false;
		}
		return true;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.topbar_btn_back:
			this.onBackPressed();
			break;
		case R.id.linkman:
		case R.id.btn_letter_edit_linkman_add://选择收件人
			// The chooser reports back through a static listener, so it is registered before the
			// chooser starts; the current list is passed in as its initial selection.
			LinkManChooseListActivity.setOnFriendListChooseCallBackListener(this);
			Intent linkmanEditIntent = new Intent(LetterEditActivity.this,LinkManChooseListActivity.class);
			Bundle bundle=new Bundle();
			bundle.putParcelableArrayList(LinkManChooseListActivity.FRIEND_CHOOSE, (ArrayList<? extends Parcelable>) mFriendInfoList);
			linkmanEditIntent.putExtras(bundle);
			this.startActivity(linkmanEditIntent);
			break;
		case R.id.ic_attach_operate://附件
			if(mAttachSrc.equals("")){
				SelectPicPopup.setClickCallBack(this);
				Intent selectPicIntent = new Intent(LetterEditActivity.this,SelectPicPopup.class);
				this.startActivity(selectPicIntent);
			}else{
				// Removes the attachment: clears the preview, the bitmap, the source and the type,
				// then redraws the icons so the button returns to plus.
				mAttachIc.setImageBitmap(null);
				if(mAttachBitmap!=null){
					mAttachBitmap=null;
				}
				mAttachSrc="";mAttachType="";
				onAttachChange();
			}
			break;
		case R.id.topbar_btn_send://发送信件
			if(chackEdit()){
				String linkmanStr="";
				// Joins codes with commas, e.g. codes "c1" and "c2" give "c1,c2", the format the
				// setky parameter expects.
				for(int i=0;i<mFriendInfoList.size();i++){
					FriendClient.FriendInfo friendInfo=mFriendInfoList.get(i);
					if(i!=0){
						linkmanStr+=",";
					}
					linkmanStr+=friendInfo.getCode();
				}
				sendLetter(linkmanStr,mTitleEdt.getText().toString(),mContentEdt.getText().toString(),mAttachType,mAttachSrc);
			}
			break;
		}
	}
	/**
	 * 显示消息
	 * @param str
	 */
	private void showToast(String str){
		try{
			mToast=Toast.makeText(LetterEditActivity.this, str, Toast.LENGTH_SHORT);
			mToast.show();
		}
		catch(NullPointerException e){
			
		}
	}
	/**
	 * 显示进度条
	 * @param b 是否显示
	 * @param  str 显示内容
	 */
	private void showProgressDialog(boolean b,String str){
		if(mProgressDialog==null){
			mProgressDialog = new ProgressDialog(LetterEditActivity.this);
			mProgressDialog.setCancelable(false);
		}
		// Shows the dialog only when asked to and not already visible; any other call while it is
		// visible dismisses it.
		if(b&&!mProgressDialog.isShowing()){
			mProgressDialog.setMessage(str);
			mProgressDialog.show();
		}else if(mProgressDialog.isShowing()){
			mProgressDialog.dismiss();	
		}
	}
	/**
	 * 设置那哟个错误提示 
	 * @param editText
	 * @param text 错误内容
	 */
	private void setError(TextView editText,CharSequence text){
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(text);
		// Colors the whole message red before handing it to setError.
		ssbuilder.setSpan(fgcspan, 0, text.length(), 0);  
		editText.setError(ssbuilder);  		
		editText.requestFocus();
	}
	
	@Override
	//接收图片反馈的bitMap
	public void onCallBackListener(Bitmap bitmap) {
		
		// A null scaled bitmap leaves the previous mAttachSrc and mAttachType unchanged, and only
		// the preview is cleared.
		mAttachBitmap=ImageUtility.zoomBitmapToMaxSize(bitmap,BITMAP_MAX_SIZE);
		mAttachIc.setImageBitmap(mAttachBitmap);
		if(mAttachBitmap!=null){
			// The attachment is sent inline as a Base64-encoded PNG of the scaled bitmap.
			mAttachSrc=ImageUtility.bitmap2Base64(mAttachBitmap,Bitmap.CompressFormat.PNG);
			mAttachType="png";
		}
		onAttachChange();
	}

	@Override
	public void onFriendListChooseCallBackListener(
			List<FriendClient.FriendInfo> friendInfoList) {
		// A null list keeps the current recipients; otherwise the chooser's selection fully
		// replaces them.
		if(friendInfoList!=null){
			mFriendInfoList.clear();
			
			mFriendInfoList.addAll(friendInfoList);
		}
		onFriendInfoListChange();
	}
}
