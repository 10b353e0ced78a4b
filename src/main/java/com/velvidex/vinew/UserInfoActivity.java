/*
 * Shows one user's profile and lets the viewer act on it. When the profile's code equals the
 * logged-in user's code, the private fields are shown and editable and the button saves them.
 * Otherwise the button saves a changed memo, deletes the friend or sends a friend request. The
 * profile comes either as a serialized UserInfo in the intent or from a keyword lookup through
 * UserClient, and each load passes through onUserInfoChange, which sets mUserInfo, reloads the
 * image and fills the views. Every server action parses a ClientResultInfo with Gson, reports by
 * toast and, on success, fetches the profile again so the screen follows the server.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.utility.ImageUtility;
import com.velvidex.utility.TimeUtil;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.UserInfo;
import com.velvidex.vinew.bean.UserLgnRgsInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.database.ChatMessageDAO;
import com.velvidex.vinew.httpClient.FriendClient;
import com.velvidex.vinew.httpClient.UserClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

/**
 * 用户详细信息
 */
public class UserInfoActivity extends Activity implements View.OnClickListener,
		SelectCropPicPopup.OnClickCallBack,
		DeleteDialog.OnDeleteItemClickListener<UserInfo> {
	public static final int CROP             = 0x10;
	public static final int CROP_SIZE        = 120;
	
	/** 启动用户信息界面时传入的关键字，对应值为用户查询关键字 */
	public static final String USER_TYPE_FRIEND = "usertypefriend";
	/** 启动用户信息界面时传入的关键字，表示 显示查询用户信息 */
	public static final String USER_TYPE_SEARCH = "usertypesearch";
	/** 用户查询信息 关键字 */
	private String mKeyword               = null;
	/**
	 * The profile on screen. It stays null until one is passed in or fetched, and while it is null
	 * onClick ignores every view except the back button.
	 */
	private UserInfo mUserInfo            = null;
	
	private Toast mToast;
	
	/**
	 * Images are cached in memory and on disk, which is why onUserInfoChange removes the avatar's
	 * entries before displaying it.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
			.build();
	
	private ImageView mUserImg;
	/**
	 * Holds the last avatar loaded from the server or returned by the crop callback. saveSelfInfo
	 * encodes it for upload, so the current avatar is sent again even if the user never picked a
	 * new one.
	 */
	private Bitmap mUserImgBitmap;
	private EditText mUserMemo;
	private TextView mUserName;
	private EditText mUserSign;
	private TextView mUserCode;
	
	private TextView mUserBirthday;
	private View mUserInfoPrivateLayout;
	
	private EditText mUserEmail;
	private EditText mUserIdcode;
	private EditText mUserRealName;
	private EditText mUserQQ;
	private EditText mUserPhone;
	/**
	 * Its content description holds "M" or "F", and that text is the sex value saveSelfInfo sends;
	 * the background only displays it.
	 */
	private View icUserSex;
	
	private TextView mBtnOperate;
	
	/**
	 * The logged-in user's code. Comparing a profile's code with it decides whether the screen is
	 * in self-edit mode or friend mode.
	 */
	private String mCode;
	
	private View mPopup;
	private PopupWindow mPopupWindow;
	
	private DeleteDialog<UserInfo> mDeleteDialog;
	/**
	 * Built only when the own profile is loaded, so a birthday click does nothing on other
	 * profiles.
	 */
	private DatePickerDialog mDatePickerDialog;
	private ChatMessageDAO  mChatMessageDAO;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_user_info));
		initContentView();
		// With extras, a serialized profile under USER_TYPE_SEARCH is shown at once, and a
		// USER_TYPE_FRIEND string becomes the lookup keyword; both may be present. Without extras,
		// the keyword is the configured token, or an empty string when that is null.
		Bundle data  = getIntent().getExtras();
		if(data!=null)
		{
			if(data.containsKey(USER_TYPE_SEARCH))
				mUserInfo = (UserInfo) data.getSerializable(USER_TYPE_SEARCH);
			if(data.containsKey(USER_TYPE_FRIEND))
				mKeyword = data.getString(USER_TYPE_FRIEND);
		}else
		{
			mKeyword = VinewConfig.TOKENING==null?"":VinewConfig.TOKENING;
		}
			
		// The application's login info must already be set, since its code is read here without a
		// null check.
		UserLgnRgsInfo userLgnRgsInfo = ((VinewApplication)getApplication()).getUserInfo();
		mCode = userLgnRgsInfo.getUcode();
		
		mDeleteDialog = new DeleteDialog<>(this, this);
		mChatMessageDAO=new ChatMessageDAO(((VinewApplication)getApplication()).getDatabaseProvider());
		
		// When no profile was passed, the call only stores null and the keyword fetch fills the
		// screen later. mKeyword can be null only when extras exist but hold neither key, and that
		// case ends in the error toast.
		onUserInfoChange(mUserInfo);
		if(mUserInfo==null)
		{
			if(mKeyword==null)
				showToast("获取信息错误！");
			else
				getUserInfo(mKeyword);
		}
	}

	@Override
	protected void onDestroy() {
		if(mUserImgBitmap != null)
			mUserImgBitmap = null;
		super.onDestroy();
	}

	private void initContentView()
	{
		mUserImg = (ImageView) findViewById(R.id.user_img);
		mUserMemo = (EditText) findViewById(R.id.user_memo);
		mUserName = (TextView) findViewById(R.id.user_name);
		mUserRealName = (EditText) findViewById(R.id.user_realname);
		mUserSign = (EditText) findViewById(R.id.user_sign);
		mUserCode = (TextView) findViewById(R.id.user_code);
		mUserQQ = (EditText) findViewById(R.id.user_qq);
		mUserBirthday = (TextView) findViewById(R.id.user_birthday);
		mUserEmail = (EditText) findViewById(R.id.user_email);
		mUserIdcode = (EditText) findViewById(R.id.user_idcode);
		mUserPhone = (EditText) findViewById(R.id.user_phone);
		icUserSex = findViewById(R.id.ic_user_sex);
		mUserInfoPrivateLayout = findViewById(R.id.user_info_private_layout);
		mBtnOperate = (TextView) findViewById(R.id.btn_operate);
	}
	
	/**
	 * Built lazily on the first click on the sex icon. The empty background drawable, together
	 * with outside-touchable and focusable, lets a touch outside the window close it.
	 */
	private void initPopup()
	{
		mPopup = PhoneDisplayAdapter.computeLayout(getApplicationContext(), R.layout.popup_sex_chose);
		mPopup.findViewById(R.id.btn_popup_male).setOnClickListener(mChoseSexClickListener);
		mPopup.findViewById(R.id.btn_popup_female).setOnClickListener(mChoseSexClickListener);
		mPopupWindow = new PopupWindow(mPopup,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,false);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.update();
	}
	
	/**
	 * 监听用户信息的变化，变化时重置相关信息
	 * @param info
	 */
	private void onUserInfoChange(UserInfo info)
	{
		mUserInfo = info;
		if (info != null) {
			// Removes every memory-cache entry keyed to this image URI, and the disk entry as
			// well, so displayImage downloads it again. A reload after a save therefore shows the
			// new avatar instead of the cached one.
			List<String> mCacheKeys = MemoryCacheUtils.findCacheKeysForImageUri(info.getImg(), ImageLoader.getInstance().getMemoryCache());
			for(String key : mCacheKeys){
				ImageLoader.getInstance().getMemoryCache().remove(key);
			}
			DiskCacheUtils.removeFromCache(info.getImg(), ImageLoader.getInstance().getDiscCache());
			ImageLoader.getInstance().displayImage(info.getImg(), mUserImg, mOptions,
					new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							// Keeping the loaded bitmap is what lets saveSelfInfo upload the
							// current avatar.
							mUserImgBitmap = loadedImage;
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
			mUserMemo.setText(info.getMemo()==null?"":info.getMemo());
			mUserName.setText(info.getName()==null?"":info.getName());
			mUserSign.setText(info.getSign()==null?"":info.getSign());
			mUserCode.setText(info.getCode()==null?"":info.getCode());
			
			// A sex value other than "M" or "F" leaves the icon and its description as they were.
			if ("M".equals(info.getSex())) {
				icUserSex.setBackgroundResource(R.drawable.ic_male);
				icUserSex.setContentDescription("M");
			} else if ("F".equals(info.getSex())) {
				icUserSex.setBackgroundResource(R.drawable.ic_female);
				icUserSex.setContentDescription("F");
			}
			// Own profile: the memo box is disabled, the private fields are shown and filled, and
			// the button saves the whole profile.
			if (info.getCode().equals(mCode)) {
				mUserMemo.setEnabled(false);
				mUserInfoPrivateLayout.setVisibility(View.VISIBLE);
				
				mUserRealName.setText(info.getRealname()==null?"":info.getRealname());				
				mUserQQ.setText(info.getQQ()==null?"":info.getQQ());
				mUserBirthday.setText(info.getBirth()==null?"":info.getBirth());
				mUserEmail.setText(info.getEmail()==null?"":info.getEmail());
				mUserIdcode.setText(info.getIdcode()==null?"":info.getIdcode());
				mUserPhone.setText(info.getPhone()==null?"":info.getPhone());
				mBtnOperate.setText("保存信息");
				// The birth text is parsed as yyyy-MM-dd to seed the picker, and a parse failure
				// starts the picker at today. For example, "1990-05-17" gives year 1990, month
				// index 4 (zero-based) and day 17.
				Calendar calendar = null;
				try {
					calendar = TimeUtil.formatFrom(info.getBirth(), "yyyy-MM-dd");
				} catch (ParseException e) {
					e.printStackTrace();
					calendar = Calendar.getInstance();
				}
				mDatePickerDialog = new DatePickerDialog(UserInfoActivity.this,
						mDateListener, calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));

			} else {
				// Another user's profile: the signature is read-only, the private fields and sex
				// chooser are off, and the button label follows the friendship flag.
				mUserSign.setEnabled(false);
				mUserInfoPrivateLayout.setVisibility(View.GONE);
				icUserSex.setClickable(false);
				if(info.isMyFriend()){
					mBtnOperate.setText("删除该好友");
					mUserMemo.setEnabled(true);
				}
				else 
				{
					mBtnOperate.setText("添加到好友");
					mUserMemo.setEnabled(false);
				}
				// Stores the server's memo in the local chat database, keyed by the viewer's code
				// and the friend's code.
				mChatMessageDAO.updateFriendMemo(info.getMemo(), mCode, info.getCode());
			}
			// The label set here must match what the btn_operate branch of onClick will do, since
			// both use the same memo comparison. The watcher reads mUserInfo when the text
			// changes, so after a reload it compares against the new memo.
			mUserMemo.addTextChangedListener(new TextWatcher() {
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
					// This is compared with the memo last loaded from the server, a null memo
					// counting as empty text as it is shown.
					if (!mUserMemo.getText().toString().equals(mUserInfo.getMemo()==null?"":mUserInfo.getMemo())) {
						mBtnOperate.setText("保存备注名");
					} else {
						if (mUserInfo.isMyFriend())
							mBtnOperate.setText("删除该好友");
						else
							mBtnOperate.setText("添加到好友");
					}
				}
			});
		}
	}
	
	/**
	 * 获取用户信息
	 * @param keyword 关键字
	 */
	private void getUserInfo(final String keyword)
	{
		// Only the first user in the returned list is shown. jsonDetail of a successful result is
		// itself a JSON list of UserInfo and is parsed in a second Gson pass.
		UserClient.postGetUserInfo(keyword, 0, 1, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				if (content==null||content.length()==0)
				{
					showToast("数据访问异常");
					return;
				}
				Gson gson = new Gson();
				try {
					ClientResultInfo res = gson.fromJson(content,new TypeToken<ClientResultInfo>() {}.getType());
					if(res.isSuccess())
					{
						List<UserInfo> list = gson.fromJson(res.getJsonDetail(), new TypeToken<List<UserInfo>>(){}.getType());
						// An empty or missing list leaves the screen as it was and only shows a
						// toast.
						if(list==null || list.size() <= 0){
							showToast("无数据");
							return;
						}
						onUserInfoChange(list.get(0));
					}else
					{
						showToast(res.getDetail()==null?"数据访问异常":res.getDetail());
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

	/**
	 * 修改用户信息
	 */
	private void saveSelfInfo() {
		// A fresh UserInfo carries only the editable fields (phone, sex, QQ, email, real name, ID
		// code, birthday and signature). Name, code and memo are left unset, and any text that
		// reads as null is sent as an empty string.
		UserInfo info = new UserInfo();
		CharSequence temp = null;
		String result = null;
		
		temp = mUserPhone.getText();
		result = temp==null?"":temp.toString();
		info.setPhone(result);
		
		temp = icUserSex.getContentDescription();
		result = temp==null?"":temp.toString();
		info.setSex(result);
		
		temp = mUserQQ.getText();
		result = temp==null?"":temp.toString();
		info.setQQ(result);
		
		temp = mUserEmail.getText();
		result = temp==null?"":temp.toString();
		info.setEmail(result);
		
		temp = mUserRealName.getText();
		result = temp==null?"":temp.toString();
		info.setRealname(result);
		
		temp = mUserIdcode.getText();
		result = temp==null?"":temp.toString();
		info.setIdcode(result);
		
		temp = mUserBirthday.getText();
		result = temp==null?"":temp.toString();
		info.setBirth(result);
		
		temp = mUserSign.getText();
		result = temp==null?"":temp.toString();
		info.setSign(result);
		
		// The avatar is sent as Base64 PNG, and a null result from the encoder is sent as an empty
		// string.
		String img = ImageUtility.bitmap2Base64(mUserImgBitmap, Bitmap.CompressFormat.PNG);
		img = img==null?"":img;
		
		UserClient.postSaveUserInfo(info, img,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (content == null || content.length() == 0) {
							showToast("数据访问异常");
							return;
						}
						Gson gson = new Gson();
						try {
							ClientResultInfo res = gson.fromJson(content,
									new TypeToken<ClientResultInfo>() {
									}.getType());
							if (res.isSuccess()) {
								showToast("修改成功");
								// Reloading runs onUserInfoChange again, which clears the image
								// cache and refreshes every field. A profile passed in has no
								// keyword, so it is reloaded by the user's own code.
								getUserInfo(mKeyword==null?mCode:mKeyword);
							} else {
								showToast(res.getDetail() == null ? "修改失败" : res
										.getDetail());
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

	/**
	 * 保存好友备注名
	 * @param userCode 用户id
	 * @param newName  备注名
	 */
	private void saveFriendMemo(final String userCode,String newName) {
		// On success the friend's profile is fetched again, so the saved memo becomes the new
		// comparison baseline and the button returns to its friend action.
		FriendClient.postSaveFriendName(userCode, newName,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (content == null || content.length() == 0) {
							showToast("数据访问异常");
							return;
						}
						Gson gson = new Gson();
						try {
							ClientResultInfo res = gson.fromJson(content,
									new TypeToken<ClientResultInfo>() {
									}.getType());
							if (res.isSuccess()) {
								showToast("修改成功");
								getUserInfo(userCode);
							} else {
								showToast(res.getDetail() == null ? "修改失败" : res
										.getDetail());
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

	/**
	 * 管理好友（包括添加,删除好友）
	 * @param userCode 用户id
	 * @param operateType 操作类型
	 */
	private void manageFriend(final String userCode,
			final FriendClient.OperateType operateType) {
		// The request uses the personal friend type with an empty extra argument. Any operate type
		// other than TYPE_ADD is reported as a deletion. The refetch afterwards updates isMyFriend
		// and so the button label.
		FriendClient.postManageFriend(FriendClient.FriendType.TYPE_PERSONAL, userCode,
				operateType, "", new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (content == null || content.length() == 0) {
							showToast("数据访问异常");
							return;
						}
						Gson gson = new Gson();
						try {
							ClientResultInfo res = gson.fromJson(content,
									new TypeToken<ClientResultInfo>() {
									}.getType());
							if (res.isSuccess()) {
								if (operateType.equals(FriendClient.OperateType.TYPE_ADD))
									showToast("您的请求已发送");
								else
									showToast("删除好友成功");
								getUserInfo(userCode);
							} else {
								showToast(res.getDetail() == null ? "操作失败" : res
										.getDetail());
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
	
	private DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// monthOfYear is zero-based, hence the +1, and no zero padding is added. For example,
			// (2001, 2, 7) becomes "2001-3-7".
			mUserBirthday.setText(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
		}
	};

	private View.OnClickListener mChoseSexClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
			// Both the drawable and the description are set, because the description is what gets
			// saved. The popup closes after any click on it.
			if (v.getId()==R.id.btn_popup_male)
			{
				icUserSex.setBackgroundResource(R.drawable.ic_male);
				icUserSex.setContentDescription("M");
			}
			else if (v.getId() == R.id.btn_popup_female)
			{
				icUserSex.setBackgroundResource(R.drawable.ic_female);
				icUserSex.setContentDescription("F");
			}
			mPopupWindow.dismiss();	
		}
		
	};

	@Override
	public void onClick(View v) {
		// Back works even before any profile has loaded.
		if(v.getId() == R.id.topbar_btn_back)
		{
			onBackPressed();
		}else
		{
			if (mUserInfo == null)
				return;
			switch (v.getId()) {
			case R.id.user_img:
				// Only the own avatar opens the picture picker; the chosen bitmap comes back
				// through onCallBackListener.
				if (mUserInfo.getCode().equals(mCode)) {
					SelectCropPicPopup.setClickCallBack(this);
					startActivity(new Intent(this, SelectCropPicPopup.class));
				}
				break;
			case R.id.btn_operate:
				// The order decides the action. Self always saves the profile. For anyone else, an
				// edited memo wins over the friend actions, so a friend whose memo was changed
				// gets the memo saved, not the delete dialog.
				if (mUserInfo.getCode().equals(mCode))
					saveSelfInfo();
				else {
					if (!mUserMemo.getText().toString().equals(mUserInfo.getMemo()==null?"":mUserInfo.getMemo()))
						saveFriendMemo(mUserInfo.getCode(), mUserMemo.getText()
								.toString());
					else if (mUserInfo.isMyFriend())
						mDeleteDialog.show(mUserInfo);
					else
						manageFriend(mUserInfo.getCode(), FriendClient.OperateType.TYPE_ADD);
				}
				break;
			case R.id.ic_user_sex:
				if (mPopupWindow == null)
					initPopup();
				// A second click on the icon closes an open popup instead of showing it again.
				if (mPopupWindow.isShowing())
					mPopupWindow.dismiss();
				else
					mPopupWindow.showAsDropDown(v);
				break;
			case R.id.user_birthday:
				if (mDatePickerDialog != null)
					mDatePickerDialog.show();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Each call replaces mToast. A NullPointerException while making or showing the toast is
	 * caught, and the message is simply not shown.
	 */
	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onCallBackListener(Bitmap bitmap) {
		// A cropped picture is only shown here and is uploaded with the next profile save, not at
		// once.
		mUserImgBitmap = bitmap;
		mUserImg.setImageBitmap(mUserImgBitmap);
	}

	@Override
	public void onCancleListener() {
		mDeleteDialog.dismiss();
	}

	@Override
	public void onSubmitListener(UserInfo t) {
		// Confirming deletes the user the dialog was shown with, and the later refetch turns the
		// button into "add friend".
		mDeleteDialog.dismiss();
		manageFriend(t.getCode(), FriendClient.OperateType.TYPE_DELETE);
	}
}
