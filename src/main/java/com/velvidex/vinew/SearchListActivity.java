/*
 * Shows a product list with a slide-in menu of product types beside it. onCreate turns the intent
 * extras into the list fragment's arguments, places the list and type fragments into the sliding
 * menu's content and menu frames, and opens the menu at once if the open-type flag was set. A type
 * chosen in the menu is passed to the list fragment and closes the menu, and back closes an open
 * menu before leaving the screen.
 */
package com.velvidex.vinew;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.velvidex.view.SlidingMenu;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.fragment.ProductTypeFragment;
import com.velvidex.vinew.fragment.ShopOrProductListFragment;
import com.velvidex.vinew.impl.OnShowSlidingActivityMenu;

/*
 * 产品列表界面
 * 传递Intent参数：1、SEARCH_KEYWORD，传递搜索关键字
 * 				  2、IS_OPEN_TYPE，标志是否需要打开产品类型列表
 */
public class SearchListActivity extends FragmentActivity implements
		View.OnClickListener,
		ProductTypeFragment.OnProductTypeItemClickListener,OnShowSlidingActivityMenu {
	private ShopOrProductListFragment mContentFragment;
	private ProductTypeFragment mMenuFragment;
	private SlidingMenu mMenu;// 滑动分类菜单
	public static final String SEARCH_KEYWORD = "keyword";
	public static final String PRODUCT_TYPE_ID = "typeid";
	public static final String IS_OPEN_TYPE = "isopentype";
	private boolean isOpenType = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_product_list));
		mContentFragment = new ShopOrProductListFragment();
		mMenuFragment = new ProductTypeFragment();
		// keyword stays empty unless the extras carry one; an absent IS_OPEN_TYPE leaves
		// isOpenType false.
		String keyword = "";
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			if(bundle.containsKey(IS_OPEN_TYPE)){
				isOpenType = bundle.getBoolean(IS_OPEN_TYPE);
			}
			if (bundle.containsKey(SEARCH_KEYWORD)) {
				keyword = bundle.getString(SEARCH_KEYWORD);
			}
		}else{
			bundle = new Bundle();
		}
		// The incoming extras Bundle is cleared and reused, so only FragmentType and a non-empty
		// keyword reach the list fragment; PRODUCT_TYPE_ID and any other extras are dropped.
		bundle.clear();
		bundle.putInt("FragmentType",
				ShopOrProductListFragment.FragmentType.TYPE_FOR_PRODUCT.value);
		if (keyword != null && !keyword.equals("")) {
			bundle.putString("keyword", keyword);
		}
		mContentFragment.setArguments(bundle); 
		// The menu fragment reports type clicks back to this activity through
		// onProductTypeItemClickListener.
		mMenuFragment.setListener(this);
		// configure the SlidingMenu
		mMenu = (SlidingMenu) findViewById(R.id.sort_product_list_menu);
		mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mMenu.setShadowWidthRes(R.dimen.shadow_width);
		mMenu.setShadowDrawable(R.drawable.shadow);
		mMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mMenu.setFadeDegree(0.35f);
		mMenu.setContent(R.layout.content_frame);
		mMenu.setMenu(R.layout.menu_frame);

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mContentFragment).commit();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, mMenuFragment).commit();		
		if(isOpenType){
			onShowSlidingActivityMenu();
		}
	}

	/**
	 * Lets other code change how touches over the content open the menu, replacing the
	 * TOUCHMODE_MARGIN set in onCreate.
	 */
	public void setTouchModeAbove(int touchMode) {
		mMenu.setTouchModeAbove(touchMode);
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
		if (mMenu.isMenuShowing()) {
			mMenu.showContent();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onProductTypeItemClickListener(String typeId) {
		mContentFragment.setSortTypeId(typeId);
		// The menu is closed only if it is showing, so a type pick made while it is already hidden
		// just changes the list.
		if (mMenu.isMenuShowing()) {
			mMenu.showContent();
		}
	}

	@Override
	public void onShowSlidingActivityMenu() {
		mMenu.showMenu(true);
	}	

}
