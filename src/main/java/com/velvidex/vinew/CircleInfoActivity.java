/*
 * Shows one circle, looked up by the code passed in the launching Intent, and lets the user join
 * it, leave it, dissolve it, invite contacts to it or edit its name, type and memo. The server
 * reply to getCircleByCode flows into onCircleInfoChange, which fills the views and builds the
 * edit copy. The text watcher and the type dialog keep that copy in step with the screen and
 * switch the operate button between save and dissolve. Every server action that succeeds ends by
 * calling getCircleByCode again, so the screen is rebuilt from fresh server data.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.LinkManChooseListActivity.OnFriendListChooseCallBackListener;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.UserLgnRgsInfo;
import com.velvidex.vinew.database.ChatMessageDAO;
import com.velvidex.vinew.httpClient.FriendClient;
import com.velvidex.vinew.httpClient.FriendClient.FriendInfo;
import com.velvidex.vinew.httpClient.FriendClient.FriendType;
import com.velvidex.vinew.httpClient.FriendClient.OperateType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.List;

public class CircleInfoActivity extends Activity implements
		OnClickListener, OnFriendListChooseCallBackListener {
	
	/**
	 * Intent extra key holding the code of the circle to show; without it, or with a null value,
	 * nothing is loaded and a toast is shown.
	 */
	public final static String CIRCLE_CODE = "circlecode";
	
	private EditText mCirclerNameEdt;
	private TextView mCircleCodeTv;
	private TextView mCircleMasterTv;
	private TextView mCircleTypeTv;
	private TextView mCircleManTv;
	private EditText mCirclerMemoEdt;
	private TextView mOperateBtn;
	
	private AlertDialog mCircleTypeDialog;
	
	private String mCircleCodeKeyword = null;
	
	/**
	 * Circle as last returned by the server; null until the first load succeeds, and onClick
	 * ignores everything but back until then.
	 */
	private FriendClient.CircleInfo mCircleInfo = null;
	
	/**
	 * Pending edits of name, type and memo, compared against mCircleInfo by checkIsEdit.
	 */
	private FriendClient.CircleInfo mEditCircleInfo;
	
	private Toast mToast;
	
	private ChatMessageDAO mChatMessageDAO;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_circle_info));
		initContentView();
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			if(bundle.containsKey(CIRCLE_CODE)){
				mCircleCodeKeyword = bundle.getString(CIRCLE_CODE);
				if(mCircleCodeKeyword != null){
					getCircleByCode(mCircleCodeKeyword);
				}else{
					showToast("没数据");
				}
			}else{
				showToast("没数据");
			}
		}else{
			showToast("没数据");
		}
		
		// The DAO is only used inside onCircleInfoChange, which runs from the server callback.
		mChatMessageDAO = new ChatMessageDAO(((VinewApplication)getApplication()).getDatabaseProvider());
		
	}
	
	/**
	 * 初始化界面控件
	 */
	private void initContentView(){
		mCirclerNameEdt = (EditText) findViewById(R.id.circle_name);
		mCircleCodeTv = (TextView) findViewById(R.id.circle_code);
		mCircleMasterTv = (TextView) findViewById(R.id.circle_master);
		mCircleTypeTv = (TextView) findViewById(R.id.circle_type);
		mCircleManTv = (TextView) findViewById(R.id.circle_man);
		mCirclerMemoEdt = (EditText) findViewById(R.id.circle_memo);
		mOperateBtn = (TextView) findViewById(R.id.btn_operate);
		TextWatcher contentTextWatch = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// This also runs on every programmatic setText, not only on typing. Name and memo
				// are copied straight from the fields, so the edit copy always mirrors what is
				// shown. Before a circle has loaded there is nothing to copy into.
				if(mCircleInfo == null){
					return;
				}
				// Type is not copied here; only the type dialog changes it.
				mEditCircleInfo.setName(mCirclerNameEdt.getText().toString());
				mEditCircleInfo.setMemo(mCirclerMemoEdt.getText().toString());
				// Members who are not the master can't edit, since their fields are disabled, so
				// their button label is left alone.
				if(mCircleInfo.isMy()){
					if(checkIsEdit()){
						mOperateBtn.setText("保存修改");
					}else{
						mOperateBtn.setText("解散圈子");
					}
				}
			}
		};
		
		mCirclerNameEdt.addTextChangedListener(contentTextWatch);
		mCirclerMemoEdt.addTextChangedListener(contentTextWatch);
		// The type view is watched so that setting its text from the dialog also re-runs the edit
		// check.
		mCircleTypeTv.addTextChangedListener(contentTextWatch);
	}
	
	/**
	 * 数据变化
	 */
	private void onCircleInfoChange(FriendClient.CircleInfo circleInfo){
		// Order matters: setText below fires the text watcher, which returns early unless
		// mCircleInfo is set and writes into mEditCircleInfo, so both must be assigned before any
		// view is filled.
		this.mCircleInfo = circleInfo;
		mEditCircleInfo = new FriendClient.CircleInfo();
		if(circleInfo !=null){
			mEditCircleInfo.setName(mCircleInfo.getName());
			mEditCircleInfo.setType(mCircleInfo.getType());
			mEditCircleInfo.setMemo(mCircleInfo.getMemo());
			mCirclerNameEdt.setText(mCircleInfo.getName() == null ? "" : mCircleInfo.getName());
			mCircleCodeTv.setText(mCircleInfo.getCode() == null ? "" : mCircleInfo.getCode());
			// Shows the master's name, but only when a master code is present.
			mCircleMasterTv.setText(mCircleInfo.getMaster() == null ? "" : mCircleInfo.getMasterName());
			mCircleManTv.setText(mCircleInfo.getMan() == null ? "" : mCircleInfo.getMan());
			mCirclerMemoEdt.setText(mCircleInfo.getMemo() == null ? "" : mCircleInfo.getMemo());
			// Any type other than the three known ones, including null, is shown as the "other"
			// label.
			String typeStr = "";
			if(mCircleInfo.getType() == FriendClient.CircleType.TYPE_FAMILY){
				typeStr = "家人圈";
			}else if(mCircleInfo.getType() == FriendClient.CircleType.TYPE_FIREND){
				typeStr = "朋友圈";
			}else if(mCircleInfo.getType() == FriendClient.CircleType.TYPE_COLLEAGUE){
				typeStr = "同事圈";
			}else{
				typeStr = "其他";
			}
			mCircleTypeTv.setText(typeStr);
			
			// The invite entry is hidden by default and only shown back to the master.
			findViewById(R.id.circle_invite).setVisibility(View.GONE);
			if(mCircleInfo.isMy()){
				if(mCircleInfo.isMaster()){
					mOperateBtn.setText("解散圈子");
					mCirclerNameEdt.setEnabled(true);
					mCirclerMemoEdt.setEnabled(true);
					findViewById(R.id.circle_invite).setVisibility(View.VISIBLE);
				}else{
					mOperateBtn.setText("退出圈子");
					mCirclerNameEdt.setEnabled(false);
					mCirclerMemoEdt.setEnabled(false);
				}
			}else{
				mOperateBtn.setText("加入圈子");
				mCirclerNameEdt.setEnabled(false);
				mCirclerMemoEdt.setEnabled(false);
			}
			
			UserLgnRgsInfo uInfo = ((VinewApplication)getApplication()).getUserInfo();
			// Copies the server name into the local chat store, keyed by the current user's code
			// and the circle code, so local group names follow renames.
			mChatMessageDAO.updateGroupName(mCircleInfo.getName(),uInfo.getUcode(),mCircleInfo.getCode());
		}
	}
	
	/**
	 * 检查是否编辑
	 */
	private boolean checkIsEdit(){
		// Returns true when name, memo or type differ from the server copy. If any of those server
		// values is null, the thrown NullPointerException makes the result false even when an
		// earlier field already differed.
		boolean isEdit = false;
		if(mCircleInfo != null && mEditCircleInfo != null){
			try{
				if(!mCircleInfo.getName().equals(mEditCircleInfo.getName())){
					isEdit = true;
				}
				if(!mCircleInfo.getMemo().equals(mEditCircleInfo.getMemo())){
					isEdit = true;
				}
				if(!mCircleInfo.getType().equals(mEditCircleInfo.getType())){
					isEdit = true;
				}
			}catch(NullPointerException e){
				isEdit = false;
			}
		}
		return isEdit;
	}
	
	/**
	 * 
	 * 根据圈子code获取圈子
	 */
	private void getCircleByCode(String circleCode){
		// Only the first circle in the returned list is used; an empty list or a non-success
		// result leaves the current screen unchanged.
		FriendClient.postGetCircle(true, circleCode, 0, 1, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if(content == null || content.length() == 0){
					showToast("数据访问异常");
				}else{
					Gson gson = new Gson();
					try{
						// The reply is an envelope whose success flag decides between reading the
						// circle list from its JSON detail and toasting its message.
						ClientResultInfo res = gson.fromJson(content,new TypeToken<ClientResultInfo>(){}.getType());
						if(res.isSuccess()){
							List<FriendClient.CircleInfo> circleInfoList = gson.fromJson(res.getJsonDetail(),new TypeToken<List<FriendClient.CircleInfo>>(){}.getType());
							if(circleInfoList != null && circleInfoList.size() > 0){
								onCircleInfoChange(circleInfoList.get(0));
							}else{
								showToast("无数据");
							}
						}else{
							showToast(res.getDetail() == null ? "数据访问异常" : res.getDetail());
						}
					}catch(JsonSyntaxException e){
						showToast("数据解析失败");
					}
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				showToast("网络请求失败");
			}
		});
	}
	
	/**
	 * 保存圈子
	 */
	private void saveEdit(final String circleCode,String name,FriendClient.CircleType type,String memo){
		// On success the circle is reloaded, which also rebuilds the edit copy so the button
		// returns to its dissolve label.
		FriendClient.postSaveCircle(type, name, memo, circleCode,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if(content == null || content.length() == 0){
					showToast("数据访问异常");
				}else{
					Gson gson = new Gson();
					try{
						ClientResultInfo res = gson.fromJson(content,new TypeToken<ClientResultInfo>(){}.getType());
						if(res.isSuccess()){
							showToast("保存成功");
							getCircleByCode(circleCode);
						}else{
							showToast(res.getDetail() == null ? "数据访问异常" : res.getDetail());
							// When the server rejects the save, the screen is closed instead of
							// reloaded.
							onBackPressed();
						}
					}catch(JsonSyntaxException e){
						showToast("数据解析失败");
					}
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				showToast("网络请求失败");
			}
		});
	}
	
	/**
	 * 管理圈子
	 */
	private void manageFriend(final String circleCode,OperateType operate,String codes,final String successToast){
		// Shared by join, leave, dissolve and invite; codes is empty except when inviting, and
		// successToast is the message shown once the server accepts.
		FriendClient.postManageFriend(FriendType.TYPE_GROUP, circleCode, operate, codes, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if(content == null || content.length() == 0){
					showToast("数据访问异常");
				}else{
					Gson gson = new Gson();
					try{
						ClientResultInfo res = gson.fromJson(content,new TypeToken<ClientResultInfo>(){}.getType());
						if(res.isSuccess()){
							showToast(successToast);
							getCircleByCode(circleCode);
						}else{
							showToast(res.getDetail() == null ? "数据访问异常" : res.getDetail());
						}
					}catch(JsonSyntaxException e){
						showToast("数据解析失败");
					}
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				showToast("网络请求失败");
			}
		});
	}

	@Override
	public void onClick(View v) {
		
		// Back works even before a circle has loaded.
		if(v.getId() == R.id.topbar_btn_back){
			onBackPressed();
		}else{
			if(mCircleInfo != null){	
				switch (v.getId()) {
					case R.id.circle_master_layout:
						Intent userIntent = new Intent(this, UserInfoActivity.class);
						userIntent.putExtra(UserInfoActivity.USER_TYPE_FRIEND, mCircleInfo.getMasterCode());
						startActivity(userIntent);
						break;
					case R.id.circle_type_layout:
						// Only the master may change the type.
						if(mCircleInfo.isMaster()){
							showCircleTypeDialog();
						}
						break;
					case R.id.circle_man_layout:
						Intent circleManIntent = new Intent(this, CircleManListActivity.class);
						circleManIntent.putExtra(CircleManListActivity.CIRCLE_CODE_KEY, mCircleInfo.getCode());
						startActivity(circleManIntent);
						break;
					case R.id.circle_invite:
						// The chooser reports its selection through the static listener set here,
						// which ends up in onFriendListChooseCallBackListener.
						LinkManChooseListActivity.setOnFriendListChooseCallBackListener(this);
						Intent linkManIntent = new Intent(this, LinkManChooseListActivity.class);
						startActivity(linkManIntent);
						break;
					case R.id.btn_operate:
						// Master with pending edits saves them, master without edits dissolves,
						// member leaves and non-member asks to join. Dissolve and leave send the
						// same delete operation with no codes.
						if(mCircleInfo.isMy()){
							if(mCircleInfo.isMaster()){
								if(checkIsEdit()){
									saveEdit(mCircleInfo.getCode(),mEditCircleInfo.getName(),mEditCircleInfo.getType(),mEditCircleInfo.getMemo());
								}else{
									manageFriend(mCircleInfo.getCode(), OperateType.TYPE_DELETE, "", "您已成功解散该圈子");
								}
							}else{
								manageFriend(mCircleInfo.getCode(), OperateType.TYPE_DELETE, "", "您已成功退出");
							}
						}else{
							manageFriend(mCircleInfo.getCode(), OperateType.TYPE_ADD, "", "您的请求已发送");
						}
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Keeps the latest toast in mToast and ignores a NullPointerException while showing it.
	 */
	private void showToast(String text){
		try{
			mToast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
			mToast.show();
		}catch(NullPointerException e){
			
		}
	}
	
	/**
	 * 创建圈子类型选择对话框
	 */
	private void showCircleTypeDialog(){	
		// The dialog is built once and reused on later taps.
		if(mCircleTypeDialog == null){
			final CharSequence[] items = { "同事圈","朋友圈","家人圈" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("圈子类型").setIcon(R.drawable.ic_launcher)
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Setting this text also fires the text watcher, which re-copies name and memo
					// into the edit copy.
					mCircleTypeTv.setText(items[which]);
					// List position maps to type: 0 colleague, 1 friend, 2 family; the three-item
					// list never reaches the default branch.
					switch (which) {
						case 0:
							mEditCircleInfo.setType(FriendClient.CircleType.TYPE_COLLEAGUE);
							break;
						case 1:
							mEditCircleInfo.setType(FriendClient.CircleType.TYPE_FIREND);
							break;
						case 2:
							mEditCircleInfo.setType(FriendClient.CircleType.TYPE_FAMILY);
							break;
						default:
							mEditCircleInfo.setType(FriendClient.CircleType.TYPE_OTHER);
							break;
					}
						
					if(mCircleInfo.isMy()){
						if(checkIsEdit()){
							mOperateBtn.setText("保存修改");
						}else{
							mOperateBtn.setText("解散圈子");
						}
					}
				}
			});
			mCircleTypeDialog = builder.create();
		}
		mCircleTypeDialog.show();
	}

	@Override
	public void onFriendListChooseCallBackListener(
			List<FriendInfo> friendInfoList) {
		// Joins the chosen contacts' codes with commas, with no comma before the first, e.g. codes
		// "a" and "b" give "a,b"; an empty list sends an empty string.
		String codes = "";
		for(int i = 0;i<friendInfoList.size();i++){
			if(i == 0){
				codes += friendInfoList.get(i).getCode();
			}else{
				codes += ("," + friendInfoList.get(i).getCode());
			}
		}
		manageFriend(mCircleInfo.getCode(), OperateType.TYPE_ADD, codes, "邀请成功");
	}
}
