/*
 * Shows shop discount listings in two tabs, "mine" and "more", under a header carousel of ad
 * images, and lets the user filter by city, shop type and a search key. A pull-down resets the
 * current tab and fetches its first page plus the ads, and a pull-up fetches the next page. Each
 * tab keeps its own cached list, and the adapter's list is rebuilt from the cache of the checked
 * tab whenever data arrives or the tab changes. The refresh spinner is closed by whichever of the
 * two requests finishes last, using the two loading flags. The city and shop filters travel as the
 * content descriptions of their buttons.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint.Style;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.SlideExpandableList.adapter.SlideExpandableListAdapter;
import com.velvidex.view.GalleryView;
import com.velvidex.view.PageIndicator;
import com.velvidex.vinew.SeleteAreaActivity.OnCallBackListener;
import com.velvidex.vinew.adapter.HeaderAdPagerAdapter;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.adapter.ShopDiscountListAdapter;
import com.velvidex.vinew.adapter.ShopDiscountListAdapter.OnDiscountListItemClickListener;
import com.velvidex.vinew.bean.CityInfo;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.httpClient.AdImageClient;
import com.velvidex.vinew.httpClient.AdImageClient.AdImageBean;
import com.velvidex.vinew.httpClient.AdImageClient.AdImgType;
import com.velvidex.vinew.httpClient.LoginRegisterClient;
import com.velvidex.vinew.httpClient.ShopDiscountClient;
import com.velvidex.vinew.httpClient.ShopDiscountClient.DiscountType;
import com.velvidex.vinew.httpClient.ShopDiscountClient.ShopDiscountItem;
import com.velvidex.vinew.httpClient.ShopTypeClient.ShopTypeBean;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class ShopDiscountActivity extends Activity implements OnClickListener,
		OnCallBackListener, OnDiscountListItemClickListener,OnItemClickListener,
		OnRefreshListener2<ListView>{

	/**
	 * Page size sent with every discount request; a pull-up asks for LIMIT items starting at the
	 * number already shown.
	 */
	private static final int LIMIT = 20;
	// 筛选按钮
	private TextView mFilterCity, mFilterShop;

	/**
	 * Search box; its text is copied into mSearchKey only when the search button is clicked, not
	 * as the user types.
	 */
	private EditText mSearchEdt;
	/**
	 * Sent as the keyappend argument of every discount request; it stays empty until a search is
	 * run.
	 */
	private String mSearchKey = "";
	/********** 列表数据 ***********/
	// 滚动的视图
	private PullToRefreshListView mRefreshListView;
	/**
	 * Wraps mShopDiscountInfoList, so that list object must be cleared and refilled in place,
	 * never replaced, or the adapter would keep showing the old one.
	 */
	private ShopDiscountListAdapter mAdapter;
	// 打折信息
	private List<ShopDiscountItem> mShopDiscountInfoList = new ArrayList<ShopDiscountItem>();
	/**
	 * Cache of every page fetched for the "mine" tab; null means the tab has not been loaded yet,
	 * which the tab listener uses to decide whether to start a load.
	 */
	private List<ShopDiscountItem> mShopDiscountInfoListMine;
	/**
	 * Same rule as the "mine" cache, but for the "more" tab.
	 */
	private List<ShopDiscountItem> mShopDiscountInfoListMore;

	// 广告数据
	private List<AdImageBean> mAdImageBeanList = new ArrayList<AdImageBean>();
	private HeaderAdPagerAdapter mHeaderAdapter;

	// 列表头部
	private GalleryView mHeaderPager;
	private PageIndicator mHeaderIndicator;
	private RadioGroup mRadioGroup;

	/**
	 * Set while the ad request is running, so the discount request's onFinish does not close the
	 * spinner too early.
	 */
	private boolean isLoadingAd = false;
	/**
	 * Counterpart of isLoadingAd; the spinner closes only once both flags are false.
	 */
	private boolean isLoadingDiscount = false;

	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order of steps matters here: initListHeader must run before the radio button is
		// checked, because it assigns mRadioGroup and attaches its listener. The adapter must also
		// exist first, because the listener refreshes it.
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_shop_discount));

		// 上部按钮
		mFilterCity = ((TextView) findViewById(R.id.btn_filter_city));
		mFilterShop = ((TextView) findViewById(R.id.btn_filter_shop));
		mSearchEdt = (EditText) findViewById(R.id.edit_search);
		/****************** 列表相关初始化 **********************/
		// 滚动的列表
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.shop_discount_list);
		// 增加列表头视图
		View headerView = initListHeader();
		// 具体的ListView
		ListView listView = mRefreshListView.getRefreshableView();
		// listView的头视图
		listView.addHeaderView(headerView);

		// 创建ListView适配器
		mAdapter = new ShopDiscountListAdapter(mShopDiscountInfoList, this);

		// 使用侧滑ListView工具
		SlideExpandableListAdapter slideExpandableListAdapter = new SlideExpandableListAdapter(
				mAdapter, R.id.expandable_toggle_layout, R.id.expandable);

		// 设置适配器
		listView.setAdapter(slideExpandableListAdapter);

		// 下拉刷新监听
		mRefreshListView.setOnRefreshListener(this);

		// 设置"我的"打折信息选中
		((RadioButton) mRadioGroup.findViewById(R.id.shop_discount_radio_mine))
				.setChecked(true);
	}

	// 初始化列表头
	private View initListHeader() {
		// 加载列表头布局
		View headerView = PhoneDisplayAdapter.computeLayout(this,
				R.layout.header_diacount_list);
		// 查找控件
		mHeaderPager = (GalleryView) headerView.findViewById(R.id.header_pager);
		mHeaderIndicator = (PageIndicator) headerView
				.findViewById(R.id.header_pager_indicator);
		// 创建适配器
		mHeaderAdapter = new HeaderAdPagerAdapter(mAdImageBeanList);

		// 设置适配器
		mHeaderPager.setAdapter(mHeaderAdapter);
		// 配置指示器样式
		mHeaderIndicator.setDefaultStyle(Style.STROKE, 2.0f);
		// 设置指示器控件
		mHeaderIndicator.setCursor(0);
		// The adapter's ad list is still empty here; the total is set again in onAdImgDataChange
		// once the ads arrive.
		mHeaderIndicator.setTotal(mHeaderAdapter.getCount());
		// 设置监听在指示器发生变化时
		mHeaderPager.setOnItemSelectedListener(mOnAdItemSelectedListener);
		// 打开自动切换
		mHeaderPager.setAutoSwitch(true, 5000, 5000);
		// 设置点击事件
		mHeaderPager.setOnItemClickListener(this);

		// 列表头部的视图
		mRadioGroup = (RadioGroup) headerView
				.findViewById(R.id.shop_discount_radiogroup);
		// 设置监听
		mRadioGroup.setOnCheckedChangeListener(mCheckedChangeListener);
		return headerView;
	}

	// "我的"、"更多"RadioGroup发生变化监听
	private OnCheckedChangeListener mCheckedChangeListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// For either tab, a null cache means no data yet: create an empty cache and start a
			// pull-down refresh. A cache that already exists is copied into the shown list without
			// a network call.
			if (checkedId == R.id.shop_discount_radio_mine) {
				if (mShopDiscountInfoListMine == null) {
					mShopDiscountInfoListMine = new ArrayList<ShopDiscountClient.ShopDiscountItem>();
					mRefreshListView
							.setCurrentMode(Mode.PULL_FROM_START);
					// setRefreshing is ignored while the other tab's load is still running, so
					// this tab's load is then started directly.
					if (mRefreshListView.isRefreshing()) {
						onPullDownToRefresh(mRefreshListView);
					} else {
						mRefreshListView.setRefreshing();
					}
				} else {
					// Clear and then addAll keeps the same list object the adapter holds; for
					// example, switching back to a tab with 40 cached items shows those 40 at
					// once.
					mShopDiscountInfoList.clear();
					mShopDiscountInfoList.addAll(mShopDiscountInfoListMine);
					mAdapter.notifyDataSetChanged();
				}
			} else if (checkedId == R.id.shop_discount_radio_more) {
				if (mShopDiscountInfoListMore == null) {
					mShopDiscountInfoListMore = new ArrayList<ShopDiscountClient.ShopDiscountItem>();
					mRefreshListView
							.setCurrentMode(Mode.PULL_FROM_START);
					if (mRefreshListView.isRefreshing()) {
						onPullDownToRefresh(mRefreshListView);
					} else {
						mRefreshListView.setRefreshing();
					}
				} else {
					mShopDiscountInfoList.clear();
					mShopDiscountInfoList.addAll(mShopDiscountInfoListMore);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	// 在列表头广告上"选中"时改变"指示器"
	private OnItemSelectedListener mOnAdItemSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Keeps the indicator dot in step with the carousel page, whether the user swiped or
			// auto-switch moved it.
			mHeaderIndicator.setCursor(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * 广告信息数据变化监听
	 * 
	 * @param adImageList
	 */
	private void onAdImgDataChange(List<AdImageBean> adImageList) {
		// A null parse result leaves the current ads and indicator unchanged.
		if (adImageList != null) {
			mAdImageBeanList.clear();
			mAdImageBeanList.addAll(adImageList);
			// 通知适配值改变
			mHeaderAdapter.notifyDataSetChanged();
			// 设置指示器控件
			mHeaderIndicator.setCursor(0);
			mHeaderIndicator.setTotal(mHeaderAdapter.getCount());
		}
	}

	/**
	 * "我的"打折数据变化监听
	 * 
	 * @param infoList
	 */
	private void onMineShopDiscountListChange(List<ShopDiscountItem> infoList) {
		// New pages are appended to the "mine" cache even if the user has switched tabs, so the
		// data is ready when they switch back; the shown list is rebuilt only when "mine" is still
		// checked.
		if (infoList != null) {
			// 内存信息改变
			mShopDiscountInfoListMine.addAll(infoList);
			// 如果当前选中的是"我的"，加入新的信息，并通知改变
			if (mRadioGroup.getCheckedRadioButtonId() == R.id.shop_discount_radio_mine) {
				mShopDiscountInfoList.clear();
				mShopDiscountInfoList.addAll(mShopDiscountInfoListMine);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * "更多"打折数据变化监听
	 * 
	 * @param infoList
	 */
	private void onMoreShopDiscountListChange(List<ShopDiscountItem> infoList) {
		// Mirror of the "mine" handler: append to the "more" cache and redraw only if "more" is
		// checked.
		if (infoList != null) {
			// 内存信息改变
			mShopDiscountInfoListMore.addAll(infoList);
			// 如果当前选中的是"更多"，加入新的信息，并通知改变
			if (mRadioGroup.getCheckedRadioButtonId() == R.id.shop_discount_radio_more) {
				mShopDiscountInfoList.clear();
				mShopDiscountInfoList.addAll(mShopDiscountInfoListMore);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	private void getAdImage() {
		AdImageClient.post(AdImgType.AD_DISCOUNT, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				Gson gson = new Gson();
				// An empty body shows an error toast and stops; onFinish still runs afterwards, so
				// the spinner can still close.
				if (content == null || content.length() == 0) {
					showToast("数据访问异常");
					return;
				}
				try {
					ClientResultInfo info = gson.fromJson(content,
							new TypeToken<ClientResultInfo>() {
							}.getType());
					if (info.isSuccess()) {
						// Ads are applied only when the result type says it carries data and the
						// detail JSON is present; any other successful result changes nothing.
						if (info.getType().equals(
								ClientResultInfo.ClientType.TYPE_SUCCESS_DATA)
								&& info.getJsonDetail() != null) {
							List<AdImageBean> adImageList = gson.fromJson(info
									.getJsonDetail(),
									new TypeToken<List<AdImageBean>>() {
									}.getType());
							onAdImgDataChange(adImageList);
						}
					} else {
						showToast(info.getDetail() == null ? "数据访问异常" : info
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

			@Override
			public void onStart() {
				isLoadingAd = true;
			}

			@Override
			public void onFinish() {
				isLoadingAd = false;
				// Closes the spinner only if the discount request is not still running; otherwise
				// that request's onFinish closes it.
				if (!isLoadingDiscount) {
					mRefreshListView.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Sends one page request with the given filters, offset and length; the level captured here
	 * decides which tab's cache the parsed items are added to.
	 */
	private void getShopDiscountList(final DiscountType level, String location,
			String functype, String keyappend, int offset, int length) {
		ShopDiscountClient.postGetShopDiscountList(level, location, functype,
				keyappend, offset, length, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						// 判断结果是否有异常
						Gson gson = new Gson();
						if (content == null || content.length() == 0) {
							showToast("数据访问异常");
							return;
						}
						try {
							ClientResultInfo info = gson
									.fromJson(
											content,
											new TypeToken<ClientResultInfo>() {
											}.getType());
							if (info.isSuccess()) {
								if (info.getJsonDetail() != null) {
									List<ShopDiscountItem> infoList = gson
											.fromJson(
													info.getJsonDetail(),
													new TypeToken<List<ShopDiscountItem>>() {
													}.getType());
									// Any level other than DISCOUNT_MINE goes to the "more" cache.
									if (level == DiscountType.DISCOUNT_MINE) {
										onMineShopDiscountListChange(infoList);
									} else {
										onMoreShopDiscountListChange(infoList);
									}
								}
							} else {
								showToast(info.getDetail() == null ? "数据访问异常"
										: info.getDetail());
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
						isLoadingDiscount = true;
					}

					@Override
					public void onFinish() {
						isLoadingDiscount = false;
						// Closes the spinner unless the ad request is still running; on a pull-up
						// no ad request is made, so the spinner closes here.
						if (!isLoadingAd) {
							mRefreshListView.onRefreshComplete();
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		// 选择城市按钮
		case R.id.btn_filter_city:
			// 打开选择城市界面
			SeleteAreaActivity.setCallBackListener(true, this);
			startActivity(new Intent(this, SeleteAreaActivity.class));
			break;
		// 选择商铺按钮
		case R.id.btn_filter_shop:
			// 显示选择列表
			showFilterDataChoseList();
			break;

		case R.id.btn_search:
			// Triggering a pull-down refresh clears the current tab, so the search results start
			// from offset 0.
			if (mSearchEdt.getText() != null) {
				mSearchKey = mSearchEdt.getText().toString();
				// 执行刷新获取数据
				mRefreshListView.setCurrentMode(Mode.PULL_FROM_START);
				mRefreshListView.setRefreshing();
			}
			break;
		}
	}

	// 显示选择界面
	private void showFilterDataChoseList() {
		// 从全局变量中获取数据
		final List<ShopTypeBean> list = new ArrayList<ShopTypeBean>();
		// 获取分类数据
		if (((VinewApplication) getApplication()).getShopTypeList() != null) {
			list.addAll(((VinewApplication) getApplication()).getShopTypeList());
		}

		// 创建商铺类型选择列表提示框
		final CharSequence[] items = new CharSequence[list.size()];
		for (int i = 0; i < list.size(); i++) {
			items[i] = list.get(i).getFuncName();
		}
		// 创建对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择商铺类型").setCancelable(false)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The first entry is labelled as all shops whatever its name is. The
						// chosen type's id is stored in the content description, which each
						// refresh later reads as the functype filter.
						mFilterShop.setText(which == 0 ? "全部商铺"
								: items[which]);
						mFilterShop.setContentDescription(list.get(which)
								.getId());
						// 执行刷新数据
						mRefreshListView.setCurrentMode(Mode.PULL_FROM_START);
						mRefreshListView.setRefreshing();
					}
				});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	// 显示提示框
	private void showToast(String msg) {
		// A NullPointerException while building or showing the toast is swallowed, so a failed
		// toast never interrupts the network callback that called it.
		try {
			mToast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onCallBackListener(final CityInfo cityInfo) {
		// A null city is turned into an empty string so that the comparison and the content
		// description below work. An empty city then means no city filter and shows the all-cities
		// label.
		if (cityInfo.getCity() == null) {
			cityInfo.setCity("");
		}
		if (cityInfo.getCity().equals("")) {
			mFilterCity.setText("全部城市");
		} else {
			mFilterCity.setText(cityInfo.getCity());
		}
		mFilterCity.setContentDescription(cityInfo.getCity());
		// 执行刷新数据，清空列表
		mRefreshListView.setCurrentMode(Mode.PULL_FROM_START);
		mRefreshListView.setRefreshing();
	}

	@Override
	public void onToApplyButtomClickListener(ShopDiscountItem info) {
		// 未登录时先登录，与商户中心的申请相同
		if (VinewConfig.TOKENING == null || VinewConfig.TOKENING.equals("")) {
			startActivity(new Intent(this, LoginActivity.class));
		} else if (info != null && info.getId() != null) {
			LoginRegisterClient.postRegisterVip(info.getId(), VinewApplication
					.getInstance().getVipIntroduceKey(),
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(String content) {
							// An empty response is ignored without a toast.
							if (content == null || content.length() == 0) {
								return;
							}
							try {
								ClientResultInfo result = new Gson().fromJson(
										content,
										new TypeToken<ClientResultInfo>() {
										}.getType());
								showToast(result.getDetail());
								// 申请成功后重新加载当前列表，另一列表在切换时重新获取
								if (result.isSuccess()) {
									// After a successful application, the other tab's cache is set
									// to null so it reloads when the user switches to it. The
									// current tab is reloaded right away by the refresh below.
									if (mRadioGroup.getCheckedRadioButtonId() == R.id.shop_discount_radio_mine) {
										mShopDiscountInfoListMore = null;
									} else {
										mShopDiscountInfoListMine = null;
									}
									mRefreshListView
											.setCurrentMode(Mode.PULL_FROM_START);
									mRefreshListView.setRefreshing();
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
	}

	@Override
	public void onAllButtomClickListener(ShopDiscountItem info) {
		// Items without an id are ignored, since the id is the only thing passed to the next
		// screen.
		if (info == null || info.getId() == null) {
			return;
		}
		// 启动全部界面
		Intent intent = new Intent(this, ShopDiscountAllActivity.class);
		// 以列表形式启动
		intent.putExtra(
				"getdetailfunctypekey",
				ShopDiscountClient.GetShopDiscountDetailType.DISCOUNT_LIST.value);
		// 设置具体ID
		intent.putExtra("shopdiscountitemidkey",
				info.getId());
		// 启动活动
		startActivity(intent);

	}

	@Override
	public void onDetailButtomClickListener(ShopDiscountItem info) {
		// Both the name and the tsoId are required, because both are passed as extras.
		if (info == null || info.getTsoId() == null || info.getName() == null) {
			return;
		}
		Intent intent = new Intent(this, DiscountDetailActivity.class);
		intent.putExtra("shopdiscountitemcompanykey", info.getName());
		intent.putExtra("shopdiscountitemidkey", info.getTsoId());
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The carousel position is used directly as the index into the ad adapter. Ads without an
		// sid do nothing.
		AdImageBean adImageBean = mHeaderAdapter.getItem(position);
		if (adImageBean == null || adImageBean.getSid() == null) {
			return;
		}
		// 启动全部界面
		Intent intent = new Intent(this, ShopDiscountAllActivity.class);
		// 以广告形式启动
		intent.putExtra(
				"getdetailfunctypekey",
				ShopDiscountClient.GetShopDiscountDetailType.DISCOUNT_AD.value);
		// 设置具体广告ID
		intent.putExtra("shopdiscountitemidkey",
				adImageBean.getSid());
		// 启动活动
		startActivity(intent);

	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// 删除当前列表下数据
		mShopDiscountInfoList.clear();
		mAdapter.notifyDataSetChanged();
		// 默认更新"我的"的打折信息
		DiscountType type = DiscountType.DISCOUNT_MINE;
		// Only the checked tab's cache is cleared; the other tab keeps its cached pages.
		if (mRadioGroup.getCheckedRadioButtonId() == R.id.shop_discount_radio_mine) {
			type = DiscountType.DISCOUNT_MINE;
			mShopDiscountInfoListMine.clear();
		} else if (mRadioGroup.getCheckedRadioButtonId() == R.id.shop_discount_radio_more) {
			type = DiscountType.DISCOUNT_MORE;
			mShopDiscountInfoListMore.clear();
		}
		// 获取打折信息
		getShopDiscountList(type, mFilterCity.getContentDescription()
				.toString(), mFilterShop.getContentDescription().toString(),
				mSearchKey, mShopDiscountInfoList.size(), LIMIT);
		// 获取广告图片信息
		getAdImage();
	}

	/**
	 * Nothing is cleared on a pull-up; the offset is the number of items shown. For example, with
	 * 20 shown, items 20 to 39 are requested and then appended to the checked tab's cache.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// 默认更新"我的"的打折信息
		DiscountType type = DiscountType.DISCOUNT_MINE;
		if (mRadioGroup.getCheckedRadioButtonId() == R.id.shop_discount_radio_mine) {
			type = DiscountType.DISCOUNT_MINE;
		} else if (mRadioGroup.getCheckedRadioButtonId() == R.id.shop_discount_radio_more) {
			type = DiscountType.DISCOUNT_MORE;
		}
		// 获取打折信息
		getShopDiscountList(type, mFilterCity.getContentDescription()
				.toString(), mFilterShop.getContentDescription().toString(),
				mSearchKey, mShopDiscountInfoList.size(), LIMIT);
	}
}
