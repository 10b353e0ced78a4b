/*
 * Tab host: the bottom radio group chooses which of six fragments is shown under a shared top bar.
 * onCheckedChanged hides the current fragment, adds the chosen one on its first visit or shows it
 * again, and rewrites the title and top bar buttons from tables indexed like the radio group's
 * children. Clicks from the top bar and from inside tabs go to onFragmentsItemClick, which
 * forwards them to the visible fragment. Unread chat and system counts from the application drive
 * two badges.
 */
package com.velvidex.vinew;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.fragment.TabBrandFragment;
import com.velvidex.vinew.fragment.TabMallFragment;
import com.velvidex.vinew.fragment.TabMineFragment;
import com.velvidex.vinew.fragment.TabRedemptionFragment;
import com.velvidex.vinew.fragment.TabVinewBFragment;
import com.velvidex.vinew.fragment.TabVipFragment;
import com.velvidex.vinew.impl.OnChatMessageChangeListener;
import com.velvidex.vinew.impl.OnSystemMessageChangeListener;

/**
 * 主界面：顶栏加六个标签页（商城、品牌、兑换、VIP、微币、我的）。
 * 顶栏按钮和标签页布局里用 android:onClick="onFragmentsItemClick" 的控件，点击都交给当前标签页处理。
 */
public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener,
		OnChatMessageChangeListener, OnSystemMessageChangeListener {

	/**
	 * 标签页处理主界面转来的点击
	 */
	public interface OnFragmentsItemClickListener {
		public void onFragmentsItemClickListener(View view);
	}

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance, so an
	 * older instance's destroy never clears a newer one.
	 */
	private static MainActivity mInstance;

	/** 各标签页的标题 */
	private static final String[] TAB_TITLES = { "商城", "品牌", "兑换", "VIP", "微币", "我的" };
	/** 各标签页顶栏显示的按钮 */
	private static final int[][] TAB_TOPBAR_BUTTONS = {
			{ R.id.topbar_btn_category, R.id.topbar_btn_search, R.id.topbar_btn_scan },
			{ R.id.topbar_btn_category, R.id.topbar_btn_search, R.id.topbar_btn_scan }, {},
			{ R.id.topbar_btn_msg, R.id.topbar_btn_letter }, {}, { R.id.topbar_btn_shopcart } };
	/**
	 * All top bar buttons; every one is hidden on a tab change before the new tab's row is shown.
	 * The rows of TAB_TOPBAR_BUTTONS follow TAB_TITLES order.
	 */
	private static final int[] TOPBAR_BUTTONS = { R.id.topbar_btn_category, R.id.topbar_btn_search,
			R.id.topbar_btn_scan, R.id.topbar_btn_msg, R.id.topbar_btn_letter, R.id.topbar_btn_shopcart };

	private RadioGroup mTabs;
	private TextView mTitle;
	/**
	 * Each fragment is created on its tab's first visit and then only hidden, never removed, so
	 * every tab keeps its state.
	 */
	private Fragment[] mFragments = new Fragment[TAB_TITLES.length];
	/**
	 * Stays -1 until the first tab is chosen, so the first change has nothing to hide.
	 */
	private int mCurrentTab = -1;

	public static MainActivity getInstance() {
		return mInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_main));
		mTitle = (TextView) findViewById(R.id.topbar_name);
		mTabs = (RadioGroup) findViewById(R.id.tabs_radiogroup);
		mTabs.setOnCheckedChangeListener(this);
		// The listener is registered first so that this selection goes through onCheckedChanged.
		setCheckedTab(0);

		VinewApplication application = (VinewApplication) getApplication();
		application.setOnChatMessageChangeListener(this);
		application.setOnSystemMessageChangeListener(this);
		// The current counts are applied directly so the badges are correct before any change
		// arrives.
		onChatMessageChangeListener(application.getUnreadedChatMsgCount());
		onSystemMessageChangeListener(application.getUnreadedSysMsgCount());
		VinewApplication.checkAppUpdate(this, application.getVersion());
	}

	@Override
	protected void onDestroy() {
		VinewApplication application = (VinewApplication) getApplication();
		application.deleteOnChatMessageChangeListener(this);
		application.deleteOnSystemMessageChangeListener(this);
		if (mInstance == this) {
			mInstance = null;
		}
		super.onDestroy();
	}

	/**
	 * 选中第 index 个标签页（0 为商城）
	 */
	public void setCheckedTab(int index) {
		((RadioButton) mTabs.getChildAt(index)).setChecked(true);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The radio button's position in the group is the tab index; it is -1 if the id is not a
		// direct child.
		int index = group.indexOfChild(group.findViewById(checkedId));
		if (index < 0 || index == mCurrentTab) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (mCurrentTab >= 0) {
			transaction.hide(mFragments[mCurrentTab]);
		}
		if (mFragments[index] == null) {
			mFragments[index] = createFragment(index);
			transaction.add(R.id.tab_content, mFragments[index]);
		} else {
			transaction.show(mFragments[index]);
		}
		transaction.commit();
		mCurrentTab = index;

		mTitle.setText(TAB_TITLES[index]);
		for (int id : TOPBAR_BUTTONS) {
			findViewById(id).setVisibility(View.GONE);
		}
		for (int id : TAB_TOPBAR_BUTTONS[index]) {
			findViewById(id).setVisibility(View.VISIBLE);
		}
	}

	private Fragment createFragment(int index) {
		switch (index) {
		case 0:
			return new TabMallFragment();
		case 1:
			return new TabBrandFragment();
		case 2:
			return new TabRedemptionFragment();
		case 3:
			return new TabVipFragment();
		case 4:
			return new TabVinewBFragment();
		// Index 5, and any index past it, gives the mine tab.
		default:
			return new TabMineFragment();
		}
	}

	/**
	 * 顶栏按钮和标签页内控件的 android:onClick，交给当前标签页
	 */
	public void onFragmentsItemClick(View view) {
		// Fragments that don't implement the interface ignore these clicks.
		if (mCurrentTab >= 0 && mFragments[mCurrentTab] instanceof OnFragmentsItemClickListener) {
			((OnFragmentsItemClickListener) mFragments[mCurrentTab]).onFragmentsItemClickListener(view);
		}
	}

	@Override
	public void onChatMessageChangeListener(int number) {
		// Any non-zero count shows the badge, and only zero hides it.
		findViewById(R.id.ic_has_msg_3).setVisibility(number == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onSystemMessageChangeListener(int number) {
		findViewById(R.id.ic_has_msg_5).setVisibility(number == 0 ? View.GONE : View.VISIBLE);
	}
}
