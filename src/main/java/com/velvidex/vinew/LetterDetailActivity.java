/*
 * Shows one letter passed in the intent, refreshes it from the server, and lets the user reply to
 * it, forward it, delete it or view its image attachment. onCreate binds the views and renders the
 * intent's LetterInfo through onLetterInfoChange. When that letter has an id, it requests the full
 * letter and renders the first entry of the reply through the same method. Each render posts a
 * type "1" request through setLetter, while confirming the delete dialog posts type "2" and leaves
 * the screen once the server reports success. Reply and forward both open LetterEditActivity with
 * extras that its onCreate reads.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.view.PhotoView;
import com.velvidex.view.lib.PhotoViewAttacher;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.LetterInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.httpClient.FriendClient;
import com.velvidex.vinew.httpClient.LetterClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class LetterDetailActivity extends Activity implements View.OnClickListener,DeleteDialog.OnDeleteItemClickListener<Object>{
	
	/**
	 * Extra key under which callers put a Serializable LetterInfo; onCreate renders it only when
	 * the key is present.
	 */
	public static final String LETTER_INFO_KEY="letterinfo";
	
	private TextView mLinkmanIdentityTv;
	private TextView mLinkmanTv;
	private TextView mTimeTv;
	private TextView mTitleTv;
	private TextView mContentTv;
	private View mAttachlayout;

	private DeleteDialog<Object> mDeleteDialog;
	
	/**
	 * Letter last rendered by onLetterInfoChange; the click handlers and the delete confirmation
	 * read its id, sender, title, content and image URL.
	 */
	private LetterInfo mLetterInfo;
	
	private Toast mToast;
	
	/**
	 * Attachment images are cached in memory and on disk, so opening the same attachment again can
	 * be served without a new download.
	 */
	private DisplayImageOptions mOptions=new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(PhoneDisplayAdapter.computeLayout(this,R.layout.activity_letter_detail));
		
		initContentView();
		
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null&&bundle.containsKey(LETTER_INFO_KEY)){
			LetterInfo letterinfo=(LetterInfo) bundle.getSerializable(LETTER_INFO_KEY);
			onLetterInfoChange(letterinfo);
		}
		
		// Runs after the intent letter is rendered, so the id comes from that letter; without an
		// intent letter no detail request is made.
		if(mLetterInfo!=null&&mLetterInfo.getId()!=null){
			getLetterDetail(mLetterInfo.getId());
		}
		
		// Created last because only click handlers use it; its confirm and cancel buttons call
		// back into onSubmitListener and onCancleListener of this activity.
		mDeleteDialog=new DeleteDialog<Object>(this,this);
	}
	
	@Override
	protected void onResume() {
		// A null or empty token opens the login screen; this activity is not finished, so it stays
		// beneath the login screen in the back stack.
		if(VinewConfig.TOKENING==null||VinewConfig.TOKENING.equals("")){
			Intent loginIntent=new Intent(LetterDetailActivity.this,LoginActivity.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(loginIntent);
		}
		super.onResume();
	}
	
	private void initContentView(){
		mLinkmanIdentityTv=(TextView) this.findViewById(R.id.linkman_identity);
		mLinkmanTv=(TextView) this.findViewById(R.id.linkman);
		mTimeTv=(TextView) this.findViewById(R.id.time);
		mTitleTv=(TextView) this.findViewById(R.id.title);
		mContentTv=(TextView) this.findViewById(R.id.content);
		mAttachlayout=this.findViewById(R.id.layout_attach);
	}
	
	private void onLetterInfoChange(LetterInfo letterInfo){
		// Keeps the sendToMe flag of the previously shown letter, so the server copy rendered
		// after getLetterDetail keeps the direction taken from the intent letter.
		if(mLetterInfo!=null)
			letterInfo.setSendToMe(mLetterInfo.isSendToMe());
		mLetterInfo=letterInfo;
		if(letterInfo!=null){
			mTimeTv.setText(letterInfo.getTime()==null?"":letterInfo.getTime());
			mTitleTv.setText(letterInfo.getTitle()==null?"":letterInfo.getTitle());
			mContentTv.setText(letterInfo.getContent()==null?"":letterInfo.getContent());
			
			// Incoming letters show the reply button with the sender's name; outgoing letters hide
			// it and show the recipient instead.
			if(letterInfo.isSendToMe()){
				this.findViewById(R.id.btn_letter_edit).setVisibility(View.VISIBLE);
				mLinkmanIdentityTv.setText("发件人：");
				mLinkmanTv.setText(letterInfo.getSend());
			}else{
				this.findViewById(R.id.btn_letter_edit).setVisibility(View.GONE);
				mLinkmanIdentityTv.setText("收件人：");
				mLinkmanTv.setText(letterInfo.getRcv());
			}
			
			if(letterInfo.haveImg()){
				mAttachlayout.setVisibility(View.VISIBLE);
			}else{
				mAttachlayout.setVisibility(View.GONE);
			}
			
			// Every render posts a type "1" request, including the second render after the detail
			// loads; setLetter ignores responses for this type.
			setLetter(letterInfo.getId(), "1");
		}
	}
	/**
	 * 获取信件详细内容
	 * @param sid
	 */
	private void getLetterDetail(String sid){
		// The reply is a ClientResultInfo envelope whose jsonDetail holds a JSON list of letters;
		// only element 0 is rendered, and an empty or null list leaves the current display
		// unchanged.
		LetterClient.postGetLetterDetail(sid, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String t) {
				if(t!=null&&t.length()!=0){
					Gson gson = new Gson();
					try {
						ClientResultInfo clientInfo = gson.fromJson(t,new TypeToken<ClientResultInfo>(){}.getType());
						if(clientInfo.isSuccess()){	
							//连接成功
							List<LetterInfo> letterInfoList =gson.fromJson(clientInfo.getJsonDetail(),new TypeToken<List<LetterInfo>>(){}.getType());
							if(letterInfoList!=null&&letterInfoList.size()>0){
								onLetterInfoChange(letterInfoList.get(0));
							}
						}else{
							//连接成功但获取失败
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
		});
	}
	/**
	 * 设置信件属性
	 * @param sid
	 * @param type  1已读 2删除
	 */
	private void setLetter(String sid,final String type){
		// type is final so the anonymous handler can read it; only type "2" (delete) reacts to the
		// response, closing the screen on success and toasting otherwise.
		LetterClient.postSetLetter(sid, type, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String t) {
				if(type.equals("2")){
					if(t!=null&&t.length()!=0){
						Gson gson = new Gson();
						try {
							ClientResultInfo clientInfo = gson.fromJson(t,new TypeToken<ClientResultInfo>(){}.getType());
							if(clientInfo.isSuccess()){	
								//连接成功
								onBackPressed();
							}else{
								//连接成功但删除失败	
								showToast(clientInfo.getDetail()==null?"删除失败":clientInfo.getDetail());
							}
						} catch (JsonSyntaxException e) {
							showToast("数据解析失败");
						}
					}else{
						showToast("数据访问异常");
					}
				}
			}
			@Override
			public void onFailure(Throwable t, String strMsg) {
				if(type.equals("2")){
					showToast("网络请求失败");
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.topbar_btn_back:
			this.onBackPressed();
			break;
		case R.id.layout_attach:
			// Opens the full-screen viewer on the current letter's image URL; the attachment row
			// is visible only when haveImg() was true at the last render.
			showAttach(mLetterInfo.getImgurl());
			break;
		case R.id.btn_letter_edit:
			Intent intent= new Intent(LetterDetailActivity.this,LetterEditActivity.class);
			// The reply goes to the letter's sender; LetterEditActivity adds this FriendInfo as
			// its only initial recipient.
			FriendClient.FriendInfo friendInfo = new FriendClient.FriendInfo("", mLetterInfo.getSendCode(), mLetterInfo.getSend(), "", "");
			Bundle bundle=new Bundle();
			bundle.putSerializable(LetterEditActivity.LETTER_INFO_LINKMAN, friendInfo);
			intent.putExtras(bundle);
			this.startActivity(intent);
			break;
		case R.id.btn_letter_forward:
			intent=new Intent(LetterDetailActivity.this,LetterEditActivity.class);
			intent.putExtra(LetterEditActivity.LETTER_INFO_TITLE, mLetterInfo.getTitle());
			intent.putExtra(LetterEditActivity.LETTER_INFO_CONTENT, mLetterInfo.getContent());
			// The attachment URL is forwarded only when the letter has an image;
			// LetterEditActivity then marks its attachment type as "url".
			if(mLetterInfo.haveImg()){
				intent.putExtra(LetterEditActivity.LETTER_INFO_ATTACH_URL, mLetterInfo.getImgurl());
			}
			
			this.startActivity(intent);
			break;
		case R.id.btn_letter_delete:
			// Deletion happens only after the user confirms, through onSubmitListener.
			mDeleteDialog.show();
			break;
		}
	}
	
	private void showToast(String msg){
		// Any NullPointerException while creating or showing the toast is swallowed, so a failed
		// message never interrupts the response handlers that call this.
		try{
			mToast=Toast.makeText(LetterDetailActivity.this, msg, Toast.LENGTH_SHORT);
			mToast.show();
		}
		catch(NullPointerException e){
			
		}
	}
	
	private void showAttach(String src){
		// The dialog is stretched to fill the screen both through the view's layout params and
		// through the window attributes set below.
		final Dialog dialog=new Dialog(LetterDetailActivity.this,R.style.MyDialog);
		PhotoView attach=new PhotoView(LetterDetailActivity.this);
		WindowManager.LayoutParams params=new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
		attach.setLayoutParams(params);
		attach.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		attach.setBackgroundColor(Color.BLACK);
		attach.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			
			@Override
			public void onViewTap(View view, float x, float y) {
				// A single tap anywhere on the image closes the viewer.
				dialog.dismiss();
			}
		});
		dialog.setContentView(attach);
		dialog.getWindow().getAttributes().height=WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().getAttributes().width=WindowManager.LayoutParams.MATCH_PARENT;
		dialog.show();
		
		// Loading starts after the dialog is shown, so the empty black viewer appears first and
		// the image fills in once it loads; a failure only shows a toast.
		ImageLoader.getInstance().displayImage(src, attach, mOptions,new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				showToast("加载失败");
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
	}

	@Override
	public void onCancleListener() {
		mDeleteDialog.dismiss();
	}

	@Override
	public void onSubmitListener(Object t) {
		mDeleteDialog.dismiss();
		// Sends the delete request (type "2") for the current letter; the screen closes only if
		// the server reports success.
		setLetter(mLetterInfo.getId(), "2");
	}
}
