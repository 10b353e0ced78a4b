/*
 * Shows one shop's product list, with that shop's product types in a sliding side menu; picking a
 * type reloads the list with that type. onCreate reads the shop and type ids from the Intent and
 * passes them to two fragments as arguments. It then sets up the SlidingMenu and places each
 * fragment in its frame. The type fragment reports clicks back through this activity as its
 * listener, and the list fragment can open the menu through onShowSlidingActivityMenu.
 */
package com.velvidex.vinew;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.velvidex.view.SlidingMenu;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.fragment.ShopOrProductListFragment;
import com.velvidex.vinew.fragment.ShopProductTypeFragment;
import com.velvidex.vinew.impl.OnShowSlidingActivityMenu;

/*
 * 店铺商品列表界面：内容是店铺商品列表（ShopOrProductListFragment，TYPE_FOR_SHOP_PRODUCT），
 * 侧滑菜单是该店铺的商品分类（ShopProductTypeFragment），点分类即按分类重新加载列表。
 * 传递Intent参数：1、SHOP_ID，店铺ID
 * 				  2、PRODUCT_TYPE_ID，商品分类ID（可选）
 */
public class ProductListActivity extends FragmentActivity implements
		View.OnClickListener,
		ShopProductTypeFragment.OnProductTypeItemClickListener, OnShowSlidingActivityMenu {
	/**
	 * These Intent extra keys are reused as keys in the fragments' argument bundles.
	 */
	public static final String SHOP_ID = "shopid";
	public static final String PRODUCT_TYPE_ID = "typeid";
	private ShopOrProductListFragment mContentFragment;
	private ShopProductTypeFragment mMenuFragment;
	private SlidingMenu mMenu;// 滑动分类菜单

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// computeLayout inflates the layout and scales it to the screen. The SlidingMenu looked up
		// below lives inside this layout, so this call must come before findViewById.
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_product_list));
		mContentFragment = new ShopOrProductListFragment();
		mMenuFragment = new ShopProductTypeFragment();

		String shopId = null;
		String typeId = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			shopId = extras.getString(SHOP_ID);
			typeId = extras.getString(PRODUCT_TYPE_ID);
		}
		// The list gets the shop, the optional type and the shop-product mode; the type menu
		// gets the shop only. Missing extras are left out, so the fragments keep their defaults.
		Bundle contentArgs = new Bundle();
		Bundle menuArgs = new Bundle();
		contentArgs.putInt(ShopOrProductListFragment.FragmentType.KEY,
				ShopOrProductListFragment.FragmentType.TYPE_FOR_SHOP_PRODUCT.value);
		if (shopId != null) {
			contentArgs.putString(SHOP_ID, shopId);
			menuArgs.putString(SHOP_ID, shopId);
		}
		if (typeId != null) {
			contentArgs.putString(PRODUCT_TYPE_ID, typeId);
		}
		mContentFragment.setArguments(contentArgs);
		mMenuFragment.setArguments(menuArgs);
		// The listener is set before the fragment is attached, so type clicks can reach this
		// activity.
		mMenuFragment.setListener(this);

		// configure the SlidingMenu
		mMenu = (SlidingMenu) findViewById(R.id.sort_product_list_menu);
		mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mMenu.setShadowWidthRes(R.dimen.shadow_width);
		mMenu.setShadowDrawable(R.drawable.shadow);
		mMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mMenu.setFadeDegree(0.35f);
		// The content and menu frames must exist before the transactions below, which replace into
		// R.id.content_frame and R.id.menu_frame.
		mMenu.setContent(R.layout.content_frame);
		mMenu.setMenu(R.layout.menu_frame);

		// These are two separate commits. Both run asynchronously, so the fragments are not yet
		// attached when onCreate returns.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mContentFragment).commit();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, mMenuFragment).commit();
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

	@Override
	public void onBackPressed() {
		// Back first closes an open type menu and leaves only when the menu is closed.
		if (mMenu.isMenuShowing()) {
			mMenu.showContent();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onProductTypeItemClickListener(String shopid, String productTypeId) {
		// The list reloads with the chosen type, then the menu closes to show it.
		mContentFragment.setSortTypeId(productTypeId);
		if (mMenu.isMenuShowing()) {
			mMenu.showContent();
		}
	}

	@Override
	public void onShowSlidingActivityMenu() {
		mMenu.showMenu(true);
	}
}
