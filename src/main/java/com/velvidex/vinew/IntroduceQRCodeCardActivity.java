/*
 * Shows a referral card for one company: the header image, name and memo come from intent extras,
 * and a QR code encodes a link built from a server-encrypted token. On create, onDataChange joins
 * the user's ucode with the company id and sends it through EncryptClient. On success,
 * onEncryptInfoChange stores the link in mUrl and starts Create2DCode, which renders the bitmap
 * off the UI thread. Each resume checks the global login token and either leaves the screen or
 * fetches an introduce message, which becomes an underlined, clickable link to the company's
 * discount list.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.velvidex.utility.ImageUtility;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.UserLgnRgsInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.httpClient.EncryptClient;
import com.velvidex.vinew.httpClient.IntroduceClient;
import com.velvidex.vinew.httpClient.ShopDiscountClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class IntroduceQRCodeCardActivity extends Activity implements View.OnClickListener {
	/**
	 * Callers put the card fields under these extra keys; any key that is absent leaves its field
	 * at the empty-string default.
	 */
	public static final String KEY_NAME = "namekey";
	public static final String KEY_MEMO = "memokey";
	public static final String KEY_IMG = "imgkey";
	public static final String KEY_COMPANY_ID = "companyidkey";
	private String mName = "";
	private String mMemo = "";
	private String mImg = "";
	private String mCompanyId = "";
	private ImageView mHeaderImg;
	private TextView mNameTxt;
	private TextView mMemoTxt;
	private TextView mMessageTxt;
	private TextView mTipsTxt;
	private ImageView mQRCodeImg;

	/**
	 * Stays null until encryption succeeds, and the share button does nothing while it is null.
	 */
	private String mUrl = null;

	private ProgressDialog mProgressDialog;
	private Toast mToast;

	/**
	 * Held so onDestroy can recycle the generated QR bitmap.
	 */
	private Bitmap m2DCodeBm;

	/**
	 * Caching in memory and on disc lets the header image load again without another download when
	 * the screen reopens.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisc(true).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(IntroduceQRCodeCardActivity.this,R.layout.activity_qrcode_card));

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey(KEY_NAME)) {
				mName = bundle.getString(KEY_NAME);
			}
			if (bundle.containsKey(KEY_MEMO)) {
				mMemo = bundle.getString(KEY_MEMO);
			}
			if (bundle.containsKey(KEY_IMG)) {
				mImg = bundle.getString(KEY_IMG);
			}
			if (bundle.containsKey(KEY_COMPANY_ID)) {
				mCompanyId = bundle.getString(KEY_COMPANY_ID);
			}
		}

		mHeaderImg = (ImageView) findViewById(R.id.img);
		mNameTxt = (TextView) findViewById(R.id.name);
		mMemoTxt = (TextView) findViewById(R.id.memo);
		mMessageTxt = (TextView) findViewById(R.id.msg);
		mTipsTxt = (TextView) findViewById(R.id.tips);
		mQRCodeImg = (ImageView) findViewById(R.id.qrcode);

		// Must run after the views are bound, because it writes to them and starts the encryption
		// request.
		onDataChange();
		mTipsTxt.setText("好友扫描二维码，快速通道加入会员");
	}

	@Override
	protected void onResume() {
		// The user counts as online only when TOKENING is both non-null and non-empty.
		boolean mIsOnline = VinewConfig.TOKENING != null
				&& !VinewConfig.TOKENING.equals("") ? true : false;
		if (!mIsOnline) {
			// Runs on every resume, so a logged-out user is sent back each time, and a logged-in
			// user gets the introduce message fetched again on each return.
			onBackPressed();
		} else {
			getVipIntroduceMsg(mCompanyId);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Recycling frees the pixel memory, and nulling the field stops a second recycle.
		if (m2DCodeBm != null) {
			m2DCodeBm.recycle();
			m2DCodeBm = null;
		}
		// A request still pending would leave its dialog on the closed window.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		case R.id.topbar_btn_share:
			if (mUrl != null) {
				OnekeyShare oks = new OnekeyShare();
				oks.setNotification(R.drawable.ic_launcher,
						getString(R.string.app_name));
				// title标题
				oks.setTitle(mName);
				// titleUrl 标题链接
				oks.setTitleUrl(mUrl);
				// text是分享文本
				oks.setText(mMemo + mUrl);
				// imageUrl网络图片
				if (!mImg.equals("")) {
					// Since mImg defaults to "", a card opened without an image extra shares no
					// image.
					oks.setImageUrl(mImg);
				}
				// url分享链接
				oks.setUrl(mUrl);
				// site是分享此内容的网站名称
				oks.setSite(mName);
				// siteUrl是分享此内容的网站地址
				oks.setSiteUrl(mUrl);

				// 启动分享GUI
				oks.show(IntroduceQRCodeCardActivity.this);
			}
			break;
		// The message view gets this activity as its listener only after getVipIntroduceMsg
		// succeeds, so this case cannot fire before then.
		case R.id.msg:
			Intent intent = new Intent(this, ShopDiscountAllActivity.class);
			intent.putExtra(ShopDiscountAllActivity.GET_DETAIL_FUNC_TYPE_KEY,
					ShopDiscountClient.GetShopDiscountDetailType.DISCOUNT_LIST.value);
			intent.putExtra(ShopDiscountAllActivity.SHOP_DISCOUNT_ITEM_ID_KEY,
					mCompanyId);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void onDataChange() {
		UserLgnRgsInfo userinfo = ((VinewApplication) getApplication())
				.getUserInfo();
		ImageLoader.getInstance().displayImage(mImg, mHeaderImg, mOptions);
		mNameTxt.setText(mName);
		mMemoTxt.setText(mMemo);

		// Packs both ids into one string; for example, ucode 123 and company 45 give "a123|b45".
		String value = "a" + userinfo.getUcode() + "|b" + mCompanyId;
		encryptValue(EncryptClient.EncryptType.ENCRYPT, value);
	}

	private void onEncryptInfoChange(String detail) {
		// The encrypted detail from the server goes into the sid query parameter just as it was
		// returned.
		mUrl = "http://www.shop-portal.example/shopdetail.asp?sid=" + detail;
		new Create2DCode().execute(mUrl);
	}

	private void encryptValue(final EncryptClient.EncryptType type, String value) {
		EncryptClient.post(type, value, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				// The dialog covers the encryption request, and onFinish hides it whether the
				// request succeeded or failed.
				showProgressDialog(true, "正在加载");
				super.onStart();
			}

			@Override
			public void onSuccess(String content) {
				Gson gson = new Gson();
				// An empty body, bad JSON or an unsuccessful result all leave mUrl null, so no QR
				// code is drawn and sharing stays off.
				if (content != null && content.length() != 0) {
					try {
						ClientResultInfo clientresult = gson.fromJson(content,
								new TypeToken<ClientResultInfo>() {
								}.getType());
						if (clientresult.isSuccess()) {
							onEncryptInfoChange(clientresult.getDetail());
						}
					} catch (JsonSyntaxException e) {

					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// A network failure only shows a toast; onFinish still closes the dialog.
				showToast("网络请求失败");
			}

			@Override
			public void onFinish() {
				showProgressDialog(false, null);
				super.onFinish();
			}
		});
	}

	/**
	 * Runs without a progress dialog; on failure or an unsuccessful result the message view is
	 * left as it was.
	 */
	private void getVipIntroduceMsg(String companyid) {
		IntroduceClient.postGetVipIntroduce(companyid,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						Gson gson = new Gson();
						if (content != null && content.length() != 0) {
							try {
								ClientResultInfo clientresult = gson
										.fromJson(
												content,
												new TypeToken<ClientResultInfo>() {
												}.getType());
								if (clientresult.isSuccess()) {
									mMessageTxt.setText(clientresult
											.getDetail());
									// The underline marks the message as a tappable link.
									mMessageTxt.getPaint().setFlags(
											Paint.UNDERLINE_TEXT_FLAG);
									mMessageTxt.setVisibility(View.VISIBLE);
									mMessageTxt
											.setOnClickListener(IntroduceQRCodeCardActivity.this);
								}
							} catch (JsonSyntaxException e) {

							}
						}
					}
				});
	}

	/**
	 * Uses the application context, so the toast does not depend on this window; a
	 * NullPointerException while making it is swallowed.
	 */
	private void showToast(CharSequence msg) {
		try {
			mToast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * One dialog is created lazily and reused for every request; it cannot be cancelled, so the
	 * user waits until onFinish hides it.
	 */
	private void showProgressDialog(boolean isshow, String msg) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(
					IntroduceQRCodeCardActivity.this);
			mProgressDialog.setCancelable(false);
		}
		if (isshow && !mProgressDialog.isShowing()) {
			mProgressDialog.setMessage(msg);
			mProgressDialog.show();
		} else if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * A non-static inner class, so onPostExecute can write m2DCodeBm and mQRCodeImg directly.
	 */
	class Create2DCode extends AsyncTask<String, Void, Bitmap> {
		/**
		 * The base edge length in pixels, scaled by the screen width factor; a factor of 1.5 gives
		 * 540, and the int cast truncates, so 1.333 gives 479.
		 */
		private static final int BITMAP_2DCODE_SIZE = 360;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bm = null;
			try {
				bm = ImageUtility
						.create2DCode(
								params[0],
								(int) (PhoneDisplayAdapter.getScaleWidth() * BITMAP_2DCODE_SIZE),
								Color.BLACK);
			} catch (WriterException e) {
				// On a WriterException the task returns null, and onPostExecute leaves the QR view
				// empty.
				e.printStackTrace();
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				// Kept in the field so onDestroy can recycle it.
				m2DCodeBm = result;
				mQRCodeImg.setImageBitmap(m2DCodeBm);
			}
			super.onPostExecute(result);
		}

	}

}
