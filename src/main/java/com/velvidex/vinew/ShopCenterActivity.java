/*
 * Shows one shop's content fragment with a sliding product-type menu behind it, handing both
 * fragments the same launch extras. Top-bar clicks either go back or, when a token is set, post a
 * VIP registration for the shop. The progress dialog brackets that request, and toasts report its
 * outcome. Picking a product type opens the product list for that shop and type.
 */
package com.velvidex.vinew;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.velvidex.view.SlidingMenu;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.fragment.ShopCenterFragment;
import com.velvidex.vinew.fragment.ShopProductTypeFragment;
import com.velvidex.vinew.httpClient.LoginRegisterClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class ShopCenterActivity extends FragmentActivity implements
		View.OnClickListener, ShopProductTypeFragment.OnProductTypeItemClickListener {
	private SlidingMenu mMenu;
	private ShopCenterFragment mContentFragment;
	private ShopProductTypeFragment mMenuFragment;
	// 接收传递过来的店铺的ID
	private String mShopId;
	/**
	 * Extras key for the shop id; the same literal is written again when launching the product
	 * list.
	 */
	public static final String SHOP_ID = "shopid";
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_shop_center));
		mContentFragment = new ShopCenterFragment();
		mMenuFragment = new ShopProductTypeFragment();
		// The extras may be null; then mShopId stays null and both fragments get null arguments,
		// which later blocks VIP registration.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(SHOP_ID)) {
			mShopId = bundle.getString(SHOP_ID);
		}
		mContentFragment.setArguments(bundle);
		mMenuFragment.setArguments(bundle);
		mMenuFragment.setListener(this);
		mMenu = (SlidingMenu) findViewById(R.id.shop_center_menu);
		mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mMenu.setShadowWidthRes(R.dimen.shadow_width);
		mMenu.setShadowDrawable(R.drawable.shadow);
		mMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mMenu.setFadeDegree(0.35f);
		// Content and menu frames are set here so the two fragment transactions below have their
		// container views.
		mMenu.setContent(R.layout.content_frame);
		mMenu.setMenu(R.layout.menu_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mContentFragment).commit();

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, mMenuFragment).commit();
	}

	public void showMenu() {
		mMenu.showMenu(true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The content fragment exists from onCreate onward, so focus changes are forwarded to it
		// unconditionally.
		mContentFragment.onActivityWindowFocusChanged();
	}

	private Toast mToast;

	/**
	 * Each call replaces the held toast reference, and a null pointer during creation is swallowed
	 * without a message.
	 */
	private void showToast(String info) {
		try {
			mToast = Toast.makeText(getApplicationContext(), info,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * The dialog is created lazily, once, and cannot be cancelled by the user; with show false it
	 * is dismissed only if visible, and the message is ignored.
	 */
	private void showProgressDialog(boolean show, String message) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}
		if (show && !mProgressDialog.isShowing()) {
			mProgressDialog.setMessage(message);
			mProgressDialog.show();
		} else if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void registerVip(String id, String vipSrc) {
		LoginRegisterClient.postRegisterVip(id, vipSrc,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Gson gson = new Gson();
						// A null or empty body produces no toast at all; only parse failures and
						// network failures report an error.
						if (response != null && response.length() != 0) {
							try {
								ClientResultInfo info = gson
										.fromJson(
												response,
												new TypeToken<ClientResultInfo>() {
												}.getType());
								showToast(info.getDetail());
							} catch (JsonSyntaxException e) {
								showToast("数据解析失败");
							}
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						showToast("网络请求失败");
					}

					// onStart and onFinish open and close the dialog around the request whether it
					// succeeds or fails.
					@Override
					public void onStart() {
						showProgressDialog(true, "操作处理中...");
						super.onStart();
					}

					@Override
					public void onFinish() {
						showProgressDialog(false, null);
						super.onFinish();
					}

				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		case R.id.topbar_btn_apply:// 要判断用户的登陆，登陆了才能进行操作，要获得vipSrc
			// A null or empty token sends the user to log in instead of registering.
			if (VinewConfig.TOKENING == null || VinewConfig.TOKENING.equals("")) {
				// 都没有tokening
				startActivity(new Intent(this, LoginActivity.class));
			} else {
//进行Vip的注册
if(mShopId!=null){
				registerVip(mShopId, VinewApplication.getInstance()
						.getVipIntroduceKey());
}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open menu; only a second press leaves the activity.
		if (mMenu.isMenuShowing()) {
			mMenu.showContent();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onProductTypeItemClickListener(String id, String typeId) {
		Intent intent = new Intent(this, ProductListActivity.class);
		// Ids are passed only when both are non-empty; otherwise the product list starts with no
		// extras.
		if (id != null && !id.equals("") && typeId != null
				&& !typeId.equals("")) {
			intent.putExtra("shopid", id);
			intent.putExtra("typeid", typeId);
		}
		startActivity(intent);
	}
}
