/*
 * On each resume with a login token set, fetches the current user's profile by its ucode and shows
 * avatar, name and signature. It then posts the profile's code to an encryption endpoint and draws
 * a QR code of a personcard URL built from the encrypted result. Control runs getUserInfo,
 * onUserInfoChange, encryptValue, onEncryptInfoChange, then Create2DCode, each started from the
 * previous step's success callback, so a failure at any step ends the chain. The generated bitmap
 * is kept in m2DCodeBm and recycled in onDestroy, and one lazily created progress dialog covers
 * only the profile request.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.utility.ImageUtility;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.UserInfo;
import com.velvidex.vinew.bean.UserLgnRgsInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.httpClient.EncryptClient;
import com.velvidex.vinew.httpClient.UserClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class UserQRCodeCardActivity extends Activity implements View.OnClickListener {

	private ImageView mHeaderImg;
	private TextView mNameTxt;
	private TextView mMemoTxt;
	private ImageView mQRCodeImg;
	
	private Toast mToast;
	private ProgressDialog mProgressDialog;
	/**
	 * Avatar images are cached in memory and on disc, so repeated resumes can reuse the loaded
	 * header image.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
			.cacheOnDisc(true).build();

	/**
	 * Holds the latest QR bitmap shown in mQRCodeImg; onDestroy recycles it.
	 */
	private Bitmap m2DCodeBm;
	
	private UserLgnRgsInfo mUserLgnRgsInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_user_qrcode_card));

		mHeaderImg = (ImageView) findViewById(R.id.img);
		mNameTxt = (TextView) findViewById(R.id.name);
		mMemoTxt = (TextView) findViewById(R.id.memo);
		mQRCodeImg = (ImageView) findViewById(R.id.qrcode);
	}
	
	@Override
	protected void onResume() {
		
		boolean isLogin = VinewConfig.TOKENING != null && !VinewConfig.TOKENING.equals(""); //是否已经登录，登录：加载用户二维码名片
		if (isLogin) {
			mUserLgnRgsInfo = ((VinewApplication)getApplication()).getUserInfo();
			// Runs on every resume, so coming back to this screen requests the profile again and
			// regenerates the QR code.
			getUserInfo(mUserLgnRgsInfo.getUcode());
		}
		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Recycling frees the bitmap's pixel memory, and nulling the field stops a second recycle.
		if (m2DCodeBm != null) {
			m2DCodeBm.recycle();
			m2DCodeBm = null;
		}
		// The dialog is attached to this activity's window, so it is dismissed before the activity
		// goes away.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			this.onBackPressed();
			break;
		default:
			break;
		}
	}

	private void onUserInfoChange(UserInfo info) {
		ImageLoader.getInstance().displayImage(info.getImg(), mHeaderImg,mOptions);
		mNameTxt.setText(info.getName());
		mMemoTxt.setText(info.getSign());
		
		// The profile's code, not the displayed name, is what gets encrypted and put into the QR
		// code.
		encryptValue(EncryptClient.EncryptType.ENCRYPT, info.getCode());
	}
	
	private void onEncryptInfoChange(String detail) {
		// For example, an encrypted detail of "abc" gives "vinew/personcard?uid=abc" as the QR
		// payload.
		String userUrl = "vinew/personcard?uid=" + detail;
		new Create2DCode().execute(userUrl);
	}
	
	private void encryptValue(EncryptClient.EncryptType type, String value) {
		EncryptClient.post(type, value, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {

				Gson gson = new Gson();
				// An empty body, an unsuccessful result or malformed JSON is ignored with no
				// message, leaving the QR image as it was.
				if (content != null && content.length() != 0) {
					try {
						ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>() {}.getType());
						if (info.isSuccess()) {
							onEncryptInfoChange(info.getDetail());
						}
					} catch (JsonSyntaxException e) {
					}
				}

			}
		});
	}
	
	private void getUserInfo(String name) {
		UserClient.postGetUserInfo(name, 0, 1, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {

				if (content == null || content.length() == 0) {
					showToast("数据访问异常");
					return;
				}

				Gson gson = new Gson();
				try {
					ClientResultInfo cliInfo = gson.fromJson(content, new TypeToken<ClientResultInfo>() {}.getType());
					if (cliInfo.isSuccess()) {

						// The detail is itself a JSON string, parsed a second time into a list of
						// which only the first entry is shown.
						List<UserInfo> list = gson.fromJson(cliInfo.getJsonDetail(), new TypeToken<List<UserInfo>>() {}.getType());

						if (list != null && list.size() > 0) {
							onUserInfoChange(list.get(0));
						} else {
							showToast("无数据");
						}
					} else {
						// Shows the server's own message when it gives one, else the generic
						// access-error text.
						showToast(cliInfo.getDetail() == null ? "数据访问异常" : cliInfo.getDetail());
					}
				} catch (JsonSyntaxException e) {
					showToast("数据解析失败");
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				showToast("网络请求失败");
			}

			@Override
			public void onStart() {
				// onStart and onFinish bracket the request, so the dialog is shown while it runs
				// and hidden after either success or failure.
				showProgressDialog(true, null);
				super.onStart();
			}

			@Override
			public void onFinish() {
				showProgressDialog(false, null);
				super.onFinish();
			}

		});
	}
	
	private void showToast(String msg) {
		try {
			// Uses the application context, so showing a toast does not depend on this activity
			// still being alive.
			mToast = Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_SHORT);
			mToast.show();
		}catch (NullPointerException  e) {
			
		}
	}
	
	private void showProgressDialog(boolean isShow, String msg) {
		
		// Created once and reused; setCancelable(false) keeps the back key from closing it while a
		// request runs.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}
		
		if (isShow && !mProgressDialog.isShowing()) {
			mProgressDialog.setMessage(msg);
			mProgressDialog.show();
		} else if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	class Create2DCode extends AsyncTask<String, Void, Bitmap> {
		
		private static final int BITMAP_2DCODE_SIZE = 360; //二维码图片尺寸
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... values) {
			
			// Stays null if encoding throws WriterException, and onPostExecute then keeps whatever
			// image was shown before.
			Bitmap bm = null;
			try {
				// The side length is 360 scaled by getScaleWidth() and truncated to an int, so a
				// value of 1.5 gives 540.
				bm = ImageUtility.create2DCode(values[0], (int)(BITMAP_2DCODE_SIZE * PhoneDisplayAdapter.getScaleWidth()),
						Color.BLACK);
			} catch (WriterException e) {
				e.printStackTrace();
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			
			// Runs on the UI thread, which is why the field and the ImageView are updated here
			// rather than in doInBackground.
			if (result != null) {
				m2DCodeBm = result;
				mQRCodeImg.setImageBitmap(m2DCodeBm);
			}
			super.onPostExecute(result);
		}
		
	}
}
