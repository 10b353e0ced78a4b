/*
 * Coupon detail screen, filled once in onCreate from the intent extras; the image loads
 * asynchronously through ImageLoader with memory and disk caching, and the text fields are set
 * directly.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.CouponInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 代金券详情：显示 CouponListActivity 通过 Intent 参数 COUPON_KEY（"couponkey"，Serializable）传入的代金券。
 */
public class CouponActivity extends Activity implements View.OnClickListener {
	public static final String COUPON_KEY = "couponkey";

	/**
	 * Shared display options; caching in memory and on disk lets the same coupon image be reused
	 * without downloading it again.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisc(true).build();
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_coupon));

		CouponInfo info = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(COUPON_KEY)) {
			// The cast assumes the extra holds a CouponInfo; any other type throws
			// ClassCastException.
			info = (CouponInfo) bundle.getSerializable(COUPON_KEY);
		}
		// Without a coupon the fields keep their empty layout text.
		if (info == null) {
			showToast("代金券信息为空");
			return;
		}
		// ImageLoader must be initialised before getInstance().displayImage can be used.
		ImageLoader.getInstance().displayImage(info.getUrl(),
				(ImageView) findViewById(R.id.img), mOptions);
		((TextView) findViewById(R.id.name)).setText(info.getCompanyName());
		((TextView) findViewById(R.id.voucher)).setText(info.getVoucher());
		((TextView) findViewById(R.id.price)).setText(info.getValue());
		((TextView) findViewById(R.id.time)).setText(info.getTime());
		((TextView) findViewById(R.id.content)).setText(info.getMemo());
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

	private void showToast(String msg) {
		// A NullPointerException while showing the toast is swallowed, so a failed toast never
		// crashes the screen.
		try {
			mToast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}
}
