/*
 * Shows the mall screen: a pull-to-refresh product list whose header holds an auto-switching ad
 * gallery and two centre ad images, plus a floating channel selector. Each refresh clears the list
 * and starts three asynchronous posts (shop data, top ads, centre ads) that run side by side. Each
 * request raises its own loading flag in onStart and lowers it in onFinish, and the refresh
 * indicator is closed only once all three flags are down. The shop response is kept in mShopInfo,
 * and the checked channel decides which of its sublists fills mVinewShopProductList, the list the
 * adapter shows. Taps on ads and products open the product screen, and the top-bar buttons and
 * scan results open the search screen.
 */
package com.velvidex.vinew;

import static com.velvidex.vinew.bean.ClientResultInfo.ClientType.TYPE_SUCCESS_DATA;
import static com.velvidex.vinew.httpClient.AdImageClient.AdImgType.AD_MALL_CENTER;
import static com.velvidex.vinew.httpClient.AdImageClient.AdImgType.AD_MALL_TOP;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint.Style;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;

import com.velvidex.view.GalleryView;
import com.velvidex.view.PageIndicator;
import com.velvidex.vinew.CaptureActivity.OnCaptureCallBackListener;
import com.velvidex.vinew.adapter.HeaderAdPagerAdapter;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.adapter.TabMallListAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.AdImageClient;
import com.velvidex.vinew.httpClient.AdImageClient.AdImageBean;
import com.velvidex.vinew.httpClient.VinewShopClient;
import com.velvidex.vinew.httpClient.VinewShopClient.VinewShopInfo;
import com.velvidex.vinew.httpClient.VinewShopClient.VinewShopProduct;
import com.velvidex.vinew.impl.OnGridListItemClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for refresh, gallery item clicks, product grid clicks, centre
 * ad clicks and scan results, so these callbacks arrive as methods of this class.
 */
public class MallActivity extends Activity implements OnRefreshListener<ListView>, OnItemClickListener,
		OnGridListItemClickListener<VinewShopClient.VinewShopProduct>, OnClickListener, OnCaptureCallBackListener {
	private PullToRefreshListView mRefreshListView;
	private GalleryView mHeaderPager;
	private PageIndicator mHeaderIndicator;
	private ImageView mCenterAd1;
	private ImageView mCenterAd2;
	private HeaderAdPagerAdapter mHeaderAdapter;
	/**
	 * The adapter is given this list, so it is only cleared and refilled in place, followed by
	 * notifyDataSetChanged; assigning a new list would leave the adapter showing the old one.
	 */
	private List<VinewShopClient.VinewShopProduct> mVinewShopProductList = new ArrayList<VinewShopClient.VinewShopProduct>();
	/**
	 * The header gallery adapter is bound to this list, so onAdTopImgDataChange replaces its
	 * contents in place.
	 */
	private List<AdImageBean> mAdImageBeanList = new ArrayList<AdImageBean>();
	private TabMallListAdapter mListAdapter;
	/**
	 * Each request sets its flag in onStart and clears it in onFinish; the refresh indicator stops
	 * only when all three flags are false.
	 */
	private boolean isLoadingAdTop = false;
	private boolean isLoadingAdCenter = false;
	private boolean isLoadingShop = false;
	private Toast mToast;
	private RadioGroup mChannelView;
	/**
	 * A floating copy of the channel selector, shown only after the list has scrolled past its
	 * first positions.
	 */
	private View mChannelLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.fragment_tab_mall));
		mChannelLayout = findViewById(R.id.mall_channel);
		mChannelView = (RadioGroup) mChannelLayout.findViewById(R.id.rdg_tab_mall_goods_type);
		this.mRefreshListView = (PullToRefreshListView) findViewById(R.id.mall_list);
		View headerView = this.initListHeader();
		View footerView = initListFooter();
		ListView mListView = this.mRefreshListView.getRefreshableView();
		// Header and footer are added before setAdapter, which older ListView versions require.
		mListView.addHeaderView(headerView);
		mListView.addFooterView(footerView);
		this.mListAdapter = new TabMallListAdapter(mVinewShopProductList, this);
		mListView.setAdapter(mListAdapter);
		this.mRefreshListView.setOnRefreshListener(this);
		mListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// While position 0 or 1 is the first visible item, the floating selector stays
				// hidden; at firstVisibleItem 2 or more it is shown.
				if (firstVisibleItem <= 1) {
					mChannelLayout.setVisibility(View.GONE);
				} else {
					mChannelLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		mChannelView.setOnCheckedChangeListener(mCheckedChangeListener);
		// Both radio groups share one listener, so a check in either group is mirrored to the
		// other and the product list is rebuilt.
		mListAdapter.setCheckedChangeListener(mCheckedChangeListener);
		mRefreshListView.setCurrentMode(Mode.PULL_FROM_START);
		// Puts the list into its refreshing state at launch; the data itself is loaded by
		// onRefresh.
		mRefreshListView.setRefreshing();
	}

	/**
	 * Binds the gallery to mAdImageBeanList, which is still empty here; the indicator's total and
	 * cursor are set again when the top ads arrive.
	 */
	private View initListHeader() {
		View headerView = PhoneDisplayAdapter.computeLayout(MallActivity.this, R.layout.header_tab_mall);
		this.mHeaderPager = (GalleryView) headerView.findViewById(R.id.header_pager);
		this.mHeaderIndicator = (PageIndicator) headerView.findViewById(R.id.header_pager_indicator);
		this.mCenterAd1 = (ImageView) headerView.findViewById(R.id.btn_center_ad1);
		this.mCenterAd2 = (ImageView) headerView.findViewById(R.id.btn_center_ad2);
		this.mHeaderAdapter = new HeaderAdPagerAdapter(mAdImageBeanList);
		this.mHeaderPager.setAdapter(mHeaderAdapter);
		this.mHeaderIndicator.setDefaultStyle(Style.STROKE, 2);
		this.mHeaderIndicator.setCursor(0);
		this.mHeaderIndicator.setTotal(this.mHeaderAdapter.getCount());
		this.mHeaderPager.setOnItemSelectedListener(mOnAdItemSelectedListener);
		this.mHeaderPager.setAutoSwitch(true, 5000, 5000);
		// Gallery item clicks go to onItemClick, which opens the tapped ad's product.
		this.mHeaderPager.setOnItemClickListener(this);

		return headerView;
	}

	private View initListFooter() {
		return PhoneDisplayAdapter.computeLayout(MallActivity.this, R.layout.footer_wavy_lines);
	}

	/**
	 * Options that cache images in memory and on disk; they are used when loading the centre ad
	 * images.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
			.build();
	/**
	 * Keeps the page indicator on the same position as the gallery's selected item, including
	 * automatic switches.
	 */
	private OnItemSelectedListener mOnAdItemSelectedListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			mHeaderIndicator.setCursor(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	/**
	 * The group that did not fire is updated only when its checked id differs. The mirrored
	 * setChecked calls this listener again for the other group, which already matches, so the
	 * chain stops there. onCheckedChange can run twice for one user tap, and each run rebuilds the
	 * list from mShopInfo, so the result is the same.
	 */
	private OnCheckedChangeListener mCheckedChangeListener = new OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			RadioGroup listChannelView = mListAdapter.getChannelView();
			// If the adapter has not created its selector yet, nothing is mirrored, but the list
			// is still rebuilt.
			if (listChannelView != null && mChannelView != null) {
				if (group == mChannelView) {
					if (listChannelView.getCheckedRadioButtonId() != checkedId) {
						((RadioButton) listChannelView.findViewById(checkedId)).setChecked(true);
					}
				} else if (group == listChannelView) {
					if (mChannelView.getCheckedRadioButtonId() != checkedId) {
						((RadioButton) mChannelView.findViewById(checkedId)).setChecked(true);
					}
				}
			}
			onCheckedChange();
		}
	};

	/**
	 * Reads only the floating group's checked id and relies on the mirroring above to keep it
	 * current. The list is cleared first, so it stays empty when there is no shop data, no
	 * matching channel is checked, or the chosen sublist is null.
	 */
	private void onCheckedChange() {
		mVinewShopProductList.clear();
		if (mShopInfo != null) {
			if (mChannelView.getCheckedRadioButtonId() == R.id.radio_type_boutique) {
				if (mShopInfo.getSrcBoutique() != null) {
					mVinewShopProductList.addAll(mShopInfo.getSrcBoutique());
				}
			} else if (mChannelView.getCheckedRadioButtonId() == R.id.radio_type_hot_sell) {
				if (mShopInfo.getSrcHotSell() != null) {
					mVinewShopProductList.addAll(mShopInfo.getSrcHotSell());
				}
			} else if (mChannelView.getCheckedRadioButtonId() == R.id.radio_type_special_offer) {
				if (mShopInfo.getSrcSpecialOffer() != null) {
					mVinewShopProductList.addAll(mShopInfo.getSrcSpecialOffer());
				}
			}
		}
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * The last parsed shop response, null until the first one arrives. Keeping it means a channel
	 * switch rebuilds the list without a new request.
	 */
	private VinewShopInfo mShopInfo;

	/**
	 * Stores the new data and redraws with the channel that is checked now.
	 */
	private void onVinewShopListChange(VinewShopInfo shopInfo) {
		this.mShopInfo = shopInfo;
		onCheckedChange();
	}

	/**
	 * A null list keeps the previous ads. The cursor goes back to 0 because the old position may
	 * be past the end of the new list.
	 */
	private void onAdTopImgDataChange(List<AdImageBean> adImageList) {
		if (adImageList != null) {
			this.mAdImageBeanList.clear();
			this.mAdImageBeanList.addAll(adImageList);
			this.mHeaderAdapter.notifyDataSetChanged();
			this.mHeaderIndicator.setCursor(0);
			this.mHeaderIndicator.setTotal(this.mHeaderAdapter.getCount());
		}
	}

	/**
	 * The ad id is stored as the image's content description, which onClick reads back. With null
	 * or zero ads both images are hidden, with one ad only the first is shown, and with two or
	 * more the first two are shown and the rest are ignored.
	 */
	private void onAdCenterImgDataChange(List<AdImageBean> adImageList) {
		if (adImageList != null) {
			if (adImageList.size() > 0) {
				ImageLoader.getInstance().displayImage(adImageList.get(0).getSadurl(), mCenterAd1, mOptions);
				mCenterAd1.setContentDescription(adImageList.get(0).getSid());
				mCenterAd1.setOnClickListener(MallActivity.this);
				mCenterAd1.setVisibility(View.VISIBLE);
				if (adImageList.size() > 1) {
					ImageLoader.getInstance().displayImage(adImageList.get(1).getSadurl(), mCenterAd2, mOptions);
					mCenterAd2.setContentDescription(adImageList.get(1).getSid());
					mCenterAd2.setOnClickListener(MallActivity.this);
					mCenterAd2.setVisibility(View.VISIBLE);
				} else {
					mCenterAd2.setVisibility(View.GONE);
				}
			} else {
				mCenterAd1.setVisibility(View.GONE);
				mCenterAd2.setVisibility(View.GONE);
			}
		} else {
			mCenterAd1.setVisibility(View.GONE);
			mCenterAd2.setVisibility(View.GONE);
		}
	}

	/**
	 * Parses the reply in two steps: first into the ClientResultInfo envelope, then its jsonDetail
	 * into VinewShopInfo. A success of any other type is ignored. A failure shows the server's
	 * detail text, or a generic message when the detail is null.
	 */
	private void getVinewShopList() {
		VinewShopClient.post(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Gson gson = new Gson();
				if (content == null || content.length() == 0) {
					showToast("数据访问异常");
				} else {
					try {
						ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>() {
						}.getType());
						if (info.isSuccess()) {
							if (info.getType().equals(TYPE_SUCCESS_DATA) && info.getJsonDetail() != null) {
								VinewShopClient.VinewShopInfo shopInfo = gson.fromJson(info.getJsonDetail(),
										new TypeToken<VinewShopInfo>() {
										}.getType());
								onVinewShopListChange(shopInfo);
							}
						} else {
							showToast(info.getDetail() == null ? "数据访问异常" : info.getDetail());
						}
					} catch (JsonSyntaxException e) {
						showToast("数据解析失败");
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				showToast("网络请求失败");
			}

			@Override
			public void onStart() {
				isLoadingShop = true;
			}

			// If, for example, both ad requests have already finished, this is the last flag to
			// drop and it closes the refresh indicator; the other handlers follow the same rule,
			// so whichever finishes last does it.
			@Override
			public void onFinish() {
				isLoadingShop = false;
				if (!isLoadingAdTop && !isLoadingAdCenter && !isLoadingShop) {
					mRefreshListView.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Same envelope handling as getVinewShopList, except that the detail is parsed as a list of
	 * AdImageBean and goes to the header gallery.
	 */
	private void getAdTopImage() {
		AdImageClient.post(AD_MALL_TOP, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Gson gson = new Gson();
				if (content == null || content.length() == 0) {
					showToast("数据访问异常");
				} else {
					try {
						ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>() {
						}.getType());
						if (info.isSuccess()) {
							if (info.getType().equals(TYPE_SUCCESS_DATA)) {
								if (info.getJsonDetail() != null) {
									List<AdImageBean> adImageList = gson.fromJson(info.getJsonDetail(),
											new TypeToken<List<AdImageBean>>() {
											}.getType());
									onAdTopImgDataChange(adImageList);
								}
							}
						} else {
							showToast(info.getDetail() == null ? "数据访问异常" : info.getDetail());
						}
					} catch (JsonSyntaxException e) {
						showToast("数据解析失败");
					}
				}

			}

			@Override
			public void onFailure(Throwable error, String content) {
				showToast("网络请求失败");
			}

			@Override
			public void onStart() {
				isLoadingAdTop = true;
			}

			@Override
			public void onFinish() {
				isLoadingAdTop = false;
				if (!isLoadingAdTop && !isLoadingAdCenter && !isLoadingShop) {
					mRefreshListView.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Same pattern as getAdTopImage, but for the centre slot; the result goes to
	 * onAdCenterImgDataChange.
	 */
	private void getAdCenterImage() {
		AdImageClient.post(AD_MALL_CENTER, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Gson gson = new Gson();
				if (content == null || content.length() == 0) {
					showToast("数据访问异常");
				} else {
					try {
						ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>() {
						}.getType());
						if (info.isSuccess()) {
							if (info.getType().equals(TYPE_SUCCESS_DATA)) {
								if (info.getJsonDetail() != null) {
									List<AdImageBean> adImageList = gson.fromJson(info.getJsonDetail(),
											new TypeToken<List<AdImageBean>>() {
											}.getType());
									onAdCenterImgDataChange(adImageList);
								}
							}
						} else {
							showToast(info.getDetail() == null ? "数据访问异常" : info.getDetail());
						}
					} catch (JsonSyntaxException e) {
						showToast("数据解析失败");
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				showToast("网络请求失败");
			}

			@Override
			public void onStart() {
				isLoadingAdCenter = true;
			}

			@Override
			public void onFinish() {
				isLoadingAdCenter = false;
				if (!isLoadingAdTop && !isLoadingAdCenter && !isLoadingShop) {
					mRefreshListView.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Each call replaces the mToast reference. A NullPointerException while building or showing
	 * the toast is caught and dropped, so a message never breaks the calling network callback.
	 */
	private void showToast(String msg) {
		try {
			this.mToast = Toast.makeText(MallActivity.this, msg, Toast.LENGTH_SHORT);
			this.mToast.show();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * 顶部栏按钮监听函数（搜索、分类、扫码）
	 * 
	 * @param view
	 */
	public void TabMallItemOnClick(View view) {
		switch (view.getId()) {
		case R.id.topbar_btn_search:
			Intent intentSearch = new Intent(MallActivity.this, SearchListActivity.class);
			startActivity(intentSearch);
			break;
		case R.id.topbar_btn_category:
			// The category button opens the same search screen, with isopentype set to true.
			Intent intentCategory = new Intent(MallActivity.this, SearchListActivity.class);
			intentCategory.putExtra("isopentype", true);
			startActivity(intentCategory);
			break;
		case R.id.topbar_btn_scan:
			// The listener is registered on CaptureActivity before that activity starts, so the
			// scan result comes back through onCaptureCallBackListener.
			CaptureActivity.setOnCaptureCallBackListener(MallActivity.this);
			Intent intentScan = new Intent(MallActivity.this, CaptureActivity.class);
			startActivity(intentScan);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The gallery position is used directly as an index into the header adapter.
		AdImageBean mAdImageBean = this.mHeaderAdapter.getItem(position);
		Intent productInfoIntent = new Intent(MallActivity.this, ProductInfoActivity.class);
		// The product screen opens even when the ad has no id; the productid extra is added only
		// when the id is non-empty.
		if (mAdImageBean != null) {
			if (mAdImageBean.getSid() != null && !mAdImageBean.getSid().equals("")) {
				productInfoIntent.putExtra("productid", mAdImageBean.getSid());
			}
		}
		startActivity(productInfoIntent);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// The old products disappear at once. The three requests below then run together and
		// refill the list and the ads.
		mVinewShopProductList.clear();
		mListAdapter.notifyDataSetChanged();
		this.getVinewShopList();
		this.getAdTopImage();
		this.getAdCenterImage();
	}

	@Override
	public void onGridListItemClickListener(VinewShopProduct item) {
		if (item != null) {
			Intent productInfoIntent = new Intent(MallActivity.this, ProductInfoActivity.class);
			// As with the ads, the product screen opens even when the id is missing or empty.
			if (item.getId() != null && !item.getId().equals("")) {
				productInfoIntent.putExtra("productid", item.getId());
			}
			startActivity(productInfoIntent);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the centre ad images register this listener; an empty description means no id, so
		// the tap does nothing.
		if (v.getContentDescription() != null && !v.getContentDescription().toString().equals("")) {
			String productid = v.getContentDescription().toString();
			Intent productInfoIntent = new Intent(MallActivity.this, ProductInfoActivity.class);
			productInfoIntent.putExtra("productid", productid);
			startActivity(productInfoIntent);
		}
	}

	@Override
	public void onCaptureCallBackListener(String msg) {
		// The scanned text becomes the search keyword.
		Intent intent = new Intent(MallActivity.this, SearchListActivity.class);
		intent.putExtra("keyword", msg);
		startActivity(intent);
	}
}
