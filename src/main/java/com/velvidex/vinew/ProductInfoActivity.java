/*
 * Shows one product's details. onCreate reads the product id and points value from the intent and
 * starts an HTTP request for the product. A successful reply is parsed with Gson into a
 * ProductInfo, and onProductInfoChange fills the views with it. At the same time a background
 * thread reads up to five recently browsed items from the local database and passes them to a
 * Handler, which builds thumbnails on the main thread. isLoading follows the product request's
 * lifecycle and gates the buttons in onClick, while the collect, buy and shopcart buttons also
 * require a non-empty VinewConfig.TOKENING and otherwise open LoginActivity.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.velvidex.view.GalleryView;
import com.velvidex.view.PageIndicator;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.adapter.ProductImgPagerAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.ProductInfo;
import com.velvidex.vinew.bean.ProductInfo.ProductRecommend;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.database.DatabaseProvider;
import com.velvidex.vinew.database.ProductDAO;
import com.velvidex.vinew.httpClient.CollectClient;
import com.velvidex.vinew.httpClient.CollectClient.CollectResult;
import com.velvidex.vinew.httpClient.CollectClient.CollectType;
import com.velvidex.vinew.httpClient.CollectClient.OperateType;
import com.velvidex.vinew.httpClient.ProductInfoClient;
import com.velvidex.vinew.httpClient.ShopcartClient;
import com.velvidex.vinew.httpClient.ShopcartClient.SaveType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 产品详情
 */
public class ProductInfoActivity extends Activity implements OnClickListener,
		OnItemSelectedListener, OnItemClickListener {

	/**
	 * Shared with ProductDAO; each background thread polls lock() before using the DAO and calls
	 * unlock() with the same owner object afterwards.
	 */
	private DatabaseProvider mDatabaseProvider;
	private ProductDAO mProductDAO;

	/** 此类 Activity 是否正在等待网络请求结果 */
	private boolean isLoading;

	/**
	 * Passed as a string to selectByLimit, so the recently browsed strip holds at most five
	 * thumbnails.
	 */
	private static final String LIST_LIMIT = "5";

	/**
	 * Replaced on every showToast call, so it always refers to the most recently created toast.
	 */
	private Toast mToast;

	/**
	 * Intent extra keys; PRODUCT_JF carries the points price as a string and is also the level
	 * sent to the shopcart.
	 */
	public static final String PRODUCT_ID = "productid";
	public static final String PRODUCT_JF = "productjf";
	/**
	 * mPid stays null when the extra is absent, and then getProductInfo sends no request at all.
	 */
	private String mPid = null;
	private String mProductJf = null;

	// 图像缓存参数
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisc(true).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter
				.computeLayout(this, R.layout.activity_product_info));

		// Either extra may be missing; the fields then keep their null defaults.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey(PRODUCT_ID)) {
				mPid = bundle.getString(PRODUCT_ID);
			}
			if (bundle.containsKey(PRODUCT_JF)) {
				mProductJf = bundle.getString(PRODUCT_JF);
			}
		}

		mDatabaseProvider = new DatabaseProvider(this);
		mProductDAO = new ProductDAO(mDatabaseProvider);

		// The request starts before the views below are looked up; the response handler delivers
		// its callbacks after onCreate returns, so the views are assigned by the time
		// onProductInfoChange runs.
		getProductInfo(mPid);

		mImgPager = (GalleryView) findViewById(R.id.product_pager);
		// 设置 indicator
		mImgPagerIndicator = (PageIndicator) findViewById(R.id.product_pager_indicator);
		// 设置 Adapter
		mPagerAdapter = new ProductImgPagerAdapter(null);
		mImgPager.setAdapter(mPagerAdapter);
		// 设置 Indicator 风格
		mImgPagerIndicator.setDefaultStyle(Paint.Style.STROKE, 2f);
		mImgPagerIndicator.setCursor(0);
		mImgPagerIndicator.setTotal(mPagerAdapter.getCount());
		mImgPager.setOnItemSelectedListener(this);
		mImgPager.setAutoSwitch(false, 5000L, 5000L);
		mImgPager.setOnItemClickListener(this);

		mProductName = (TextView) findViewById(R.id.product_name);
		mPriceRmb = (TextView) findViewById(R.id.product_price_rmb);
		mPriceVnb = (TextView) findViewById(R.id.product_price_vnb);
		mPriceVjf = (TextView) findViewById(R.id.product_price_vjf);
		icRmb = findViewById(R.id.ic_rmb);
		icVnb = findViewById(R.id.ic_vnb);
		icVjf = findViewById(R.id.ic_vjf);
		mProductMemo = (TextView) findViewById(R.id.product_info_txt);

		mTJLayout = (LinearLayout) findViewById(R.id.product_xgtj_layout);
		mZJLayout = (LinearLayout) findViewById(R.id.product_zjll_layout);

		mBtnAddShopCart = (TextView) findViewById(R.id.btn_add_shopcart);
		// A value such as "120" switches the button text to points exchange. If the value is null,
		// "" or "0", it is normalized to "0", and that "0" is later sent as the level by
		// putToShopcart.
		if (mProductJf != null && !mProductJf.equals("")
				&& !mProductJf.equals("0")) {
			mBtnAddShopCart.setText("加入积分兑换");
		} else {
			mProductJf = "0";
		}


		// Reads recently browsed items off the main thread, retrying the lock every 10 ms, then
		// posts the list to mZJProductHandler because views may only be touched on the main
		// thread. If the sleep is interrupted, no message is sent and the strip stays empty.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The Runnable itself is the lock owner and is passed to unlock in the same
					// way.
					while (!mDatabaseProvider.lock(this)) {
						Thread.sleep(10L);
					}
					List<ProductRecommend> productList = mProductDAO
							.selectByLimit(LIST_LIMIT);
					mDatabaseProvider.unlock(this);
					Message msg = new Message();
					msg.obj = productList;
					mZJProductHandler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/** 产品信息 */
	private ProductInfo mProduct;

	/**
	 * Image carousel; its selection changes drive the indicator cursor through onItemSelected.
	 */
	private GalleryView mImgPager;
	private PageIndicator mImgPagerIndicator;
	private ProductImgPagerAdapter mPagerAdapter;
	private TextView mPriceRmb;
	private TextView mPriceVnb;
	private TextView mPriceVjf;
	/**
	 * Each icon is shown or hidden together with its price text.
	 */
	private View icRmb;
	private View icVnb;
	private View icVjf;
	private TextView mProductName;
	private TextView mProductMemo;
	/**
	 * mTJLayout holds recommended images from the server reply; mZJLayout holds recently browsed
	 * items loaded from the database.
	 */
	private LinearLayout mTJLayout;
	private LinearLayout mZJLayout;
	private TextView mBtnAddShopCart;

	/** 收藏改变 */
	private void onCollectChange() {
		// Needs mProduct to be non-null; it runs after the product loads and after every collect
		// reply, so the button mirrors havedCollect().
		TextView btnCollect = (TextView) findViewById(R.id.btn_add_collect);
		if (mProduct.havedCollect()) {
			btnCollect.setBackgroundResource(R.drawable.btn_remove_collect);
			btnCollect.setText("已 收 藏");
		} else {
			btnCollect.setBackgroundResource(R.drawable.btn_add_collect);
			btnCollect.setText("收    藏");
		}
	}

	/** 产品信息改变 */
	private void onProductInfoChange(final ProductInfo data) {
		// A null result is ignored and any product already shown stays on screen.
		if (data != null) {
			mProduct = data;

			mProductName.setText(mProduct.getName());
			// Each price row appears only for a non-empty string. The points row depends on
			// mProductJf from the intent, not on the server data.
			if (mProduct.getPriceRmb() != null
					&& !mProduct.getPriceRmb().equals("")) {
				icRmb.setVisibility(View.VISIBLE);
				mPriceRmb.setVisibility(View.VISIBLE);
				mPriceRmb.setText(mProduct.getPriceRmb());
			} else {
				icRmb.setVisibility(View.GONE);
				mPriceRmb.setVisibility(View.GONE);
			}
			if (mProduct.getPriceVnb() != null
					&& !mProduct.getPriceVnb().equals("")) {
				icVnb.setVisibility(View.VISIBLE);
				mPriceVnb.setVisibility(View.VISIBLE);
				mPriceVnb.setText(mProduct.getPriceVnb());
			} else {
				icVnb.setVisibility(View.GONE);
				mPriceVnb.setVisibility(View.GONE);
			}
			if (mProductJf != null && !mProductJf.equals("")
					&& !mProductJf.equals("0")) {
				icVjf.setVisibility(View.VISIBLE);
				mPriceVjf.setVisibility(View.VISIBLE);
				mPriceVjf.setText(mProductJf);
			} else {
				icVjf.setVisibility(View.GONE);
				mPriceVjf.setVisibility(View.GONE);
			}
			mProductMemo.setText(mProduct.getMemo());

			// 收藏
			onCollectChange();
			// 轮播图片
			mPagerAdapter.setData(mProduct.getSrcList());
			// Resets the cursor to the first image and recomputes the total, because setData
			// changes the adapter count.
			mImgPagerIndicator.setCursor(0);
			mImgPagerIndicator.setTotal(mPagerAdapter.getCount());
			// 相关图片
			if (mProduct.getSrcRecommend() != null) {
				for (ProductRecommend item : mProduct.getSrcRecommend()) {
					ImageView iv = (ImageView) PhoneDisplayAdapter
							.computeLayout(this, mTJLayout,
									R.layout.item_product_img);
					ImageLoader.getInstance().displayImage(item.getSrc(), iv,
							mOptions);
					iv.setContentDescription(item.getSid());
					mTJLayout.addView(iv);
					iv.setOnClickListener(onClickListener);
				}
			}

			// Records this product in the local database under its server id and master image,
			// using the same polling lock, so it can appear in the recently browsed strip next
			// time.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (!mDatabaseProvider.lock(this)) {
							Thread.sleep(10L);
						}
						ProductRecommend product = new ProductRecommend();
						// 使用了服务器端的产品编号
						product.setSid(mProduct.getId());
						product.setSrc(mProduct.getMasterSrc());
						mProductDAO.update(product);
						mDatabaseProvider.unlock(this);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * 获取网络数据
	 */
	private void getProductInfo(String pid) {
		// When pid is null the screen keeps its empty views and isLoading stays false.
		if (pid != null) {
			ProductInfoClient.post(pid,
					new AsyncHttpResponseHandler() {
						@Override
						public void onFailure(Throwable error, String content) {
							showToast("网络请求失败");
						}

						@Override
						public void onSuccess(String resultContent) {
							// An empty body leads to an access-error toast. The outer
							// ClientResultInfo is parsed first, and only a TYPE_SUCCESS_DATA reply
							// with a non-null jsonDetail is parsed again into a ProductInfo. A
							// failed result shows the server's detail or a fallback message, and
							// malformed JSON shows a parse-failure toast.
							if (resultContent != null
									&& resultContent.length() != 0) {
								Gson gson = new Gson();
								try {
									ClientResultInfo result = gson
											.fromJson(
													resultContent,
													new TypeToken<ClientResultInfo>() {
													}.getType());
									if (result.isSuccess()) {
										if (result.getType().equals(
												ClientResultInfo.ClientType.TYPE_SUCCESS_DATA)
												&& result.getJsonDetail() != null) {
											ProductInfo product = gson
													.fromJson(
															result.getJsonDetail(),
															new TypeToken<ProductInfo>() {
															}.getType());
											onProductInfoChange(product);
										}
									} else {
										showToast(result.getDetail() == null ? "数据访问异常"
												: result.getDetail());
									}
								} catch (JsonSyntaxException e) {
									showToast("数据解析失败");
								}
							} else {
								showToast("数据访问异常");
							}
						}

						@Override
						public void onStart() {
							super.onStart();
							// isLoading stays true from onStart to onFinish, and onFinish is
							// reached after both success and failure, so the buttons unlock either
							// way.
							isLoading = true;
						}

						@Override
						public void onFinish() {
							super.onFinish();
							isLoading = false;
						}
					});
		}
	}

	/** 进行收藏操作 */
	private void doCollect(String targetId, OperateType operateType) {
		// The new collected state is taken from the server's csresult, not from the requested
		// operation, so the button follows what the server reports. A successful reply with a null
		// jsonDetail changes nothing and shows no toast.
		CollectClient.postDoCollect(targetId, CollectType.COLLECT_PRODUCT,
				operateType, new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, String content) {
						showToast("网络请求失败");
					}

					@Override
					public void onSuccess(String resultContent) {
						if (resultContent != null
								&& resultContent.length() != 0) {
							Gson gson = new Gson();
							try {
								ClientResultInfo result = gson
										.fromJson(
												resultContent,
												new TypeToken<ClientResultInfo>() {
												}.getType());
								if (result.isSuccess()) {
									if (result.getJsonDetail() != null) {
										CollectResult data = gson
												.fromJson(
														result.getJsonDetail(),
														new TypeToken<CollectResult>() {
														}.getType());
										mProduct.setHavedCollect(data
												.getCsresult());
										onCollectChange();
										// The message is chosen by the parsed result's
										// hasCollect(), so a SAVE the server did not apply reports
										// a removal.
										showToast(data.hasCollect() ? "成功添加收藏"
												: "成功移除收藏");
									}
								} else {
									showToast(result.getDetail() == null ? "数据访问异常"
											: result.getDetail());
								}
							} catch (JsonSyntaxException e) {
								showToast("数据解析失败");
							}
						} else {
							showToast("数据访问异常");
						}
					}
				});
	}

	/** 添加到购物车或立即购买 */
	private void putToShopcart(final boolean isBuyNow, String level) {
		// Always sends the id received in the intent, mPid, with SAVE_INSERT and the points level.
		// On success, buy-now opens ShopcartActivity and add-to-cart only shows a toast. This
		// request does not set isLoading.
		ShopcartClient.postSave(mPid, 0, SaveType.SAVE_INSERT, level,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, String content) {
						showToast("网络请求失败");
					}

					@Override
					public void onSuccess(String resultContent) {
						if (resultContent != null
								&& resultContent.length() != 0) {
							Gson gson = new Gson();
							try {
								ClientResultInfo result = gson
										.fromJson(
												resultContent,
												new TypeToken<ClientResultInfo>() {
												}.getType());
								if (result.isSuccess()) {
									if (isBuyNow) {
										startActivity(new Intent(
												ProductInfoActivity.this,
												ShopcartActivity.class));
									} else {
										showToast("成功添加到购物车");
									}
								} else {
									showToast(result.getDetail() == null ? "数据访问异常"
											: result.getDetail());
								}
							} catch (JsonSyntaxException e) {
								showToast("数据解析失败");
							}
						} else {
							showToast("数据访问异常");
						}
					}
				});
	}

	// 最近浏览产品 Handler
	private Handler mZJProductHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// The element type cannot be checked at runtime, so the list is cast unchecked; any
			// other or null payload is ignored.
			if (msg.obj != null && msg.obj instanceof List<?>) {
				List<ProductRecommend> productList = (List<ProductRecommend>) msg.obj;
				for (ProductRecommend item : productList) {
					ImageView iv = (ImageView) PhoneDisplayAdapter
							.computeLayout(ProductInfoActivity.this,
									mZJLayout, R.layout.item_product_img);
					ImageLoader.getInstance().displayImage(item.getSrc(), iv,
							mOptions);
					iv.setContentDescription(item.getSid());
					// Thumbnails are appended in the order returned by selectByLimit, each tagged
					// with its sid like the recommended images.
					mZJLayout.addView(iv);
					iv.setOnClickListener(onClickListener);
				}
			}
		}
	};

	/**
	 * Shared by recommended and recently browsed thumbnails. It opens a new instance of this
	 * activity for the sid stored in the view's content description.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A view without a description does nothing. An empty sid still starts the activity,
			// but without PRODUCT_ID, so that screen sends no request.
			if (v.getContentDescription() != null) {
				String sid = v.getContentDescription().toString();
				Intent intent = new Intent(ProductInfoActivity.this,
						ProductInfoActivity.class);
				if (!sid.equals("")) {
					intent.putExtra(PRODUCT_ID, sid);
				}
				startActivity(intent);
			}
		}
	};

	/**
	 * A NullPointerException while creating or showing the toast is swallowed, so the message is
	 * just dropped.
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
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		// TopBar
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		// 进入店铺
		case R.id.btn_go_shop:
			// Needs the product loaded and its company id present; the id is passed under the
			// "shopid" key.
			if (!isLoading && mProduct != null && mProduct.getCompanyId() != null) {
				intent = new Intent(ProductInfoActivity.this,
						ShopCenterActivity.class);
				intent.putExtra("shopid",
						mProduct.getCompanyId());
				startActivity(intent);
			}
			break;
		// 分享
		case R.id.btn_share:
			// The memo serves as title and site name, and the detail value serves as the title
			// URL, page URL and site URL; the share text joins memo and detail with no separator.
			if (!isLoading && mProduct != null) {
				OnekeyShare oks = new OnekeyShare();
				oks.setNotification(R.drawable.ic_launcher,
						getString(R.string.app_name));
				oks.setTitle(mProduct.getMemo());
				oks.setTitleUrl(mProduct.getDetail());
				oks.setText(mProduct.getMemo() + mProduct.getDetail());
				oks.setImageUrl(mProduct.getMasterSrc());
				oks.setUrl(mProduct.getDetail());
				oks.setSiteUrl(mProduct.getDetail());
				oks.setSite(mProduct.getMemo());
				oks.show(this);
			}
			break;
		// 查看详情
		case R.id.btn_view_details:
			// Opens the detail value in WebActivity under "urlkey", but only after a product with
			// a non-null detail has loaded.
			if (!isLoading && mProduct != null && mProduct.getDetail() != null) {
				intent = new Intent(ProductInfoActivity.this,
						WebActivity.class);
				intent.putExtra("urlkey", mProduct.getDetail());
				startActivity(intent);
			}
			break;
		// 收藏
		case R.id.btn_add_collect:
			if (!isLoading) {
				// A null or empty token counts as logged out and sends the user to LoginActivity
				// instead.
				if (VinewConfig.TOKENING != null
						&& !VinewConfig.TOKENING.equals("")) {
					if (mPid != null && !mPid.equals("") && mProduct != null) {
						// The operation comes from the local collected flag: an already collected
						// product is deleted, otherwise it is saved.
						doCollect(mPid,
								mProduct.havedCollect() ? OperateType.DELETE
										: OperateType.SAVE);
					}
				} else {
					startActivity(new Intent(this, LoginActivity.class));
				}
			}
			break;
		// 立即购买
		case R.id.btn_buy_now:
			if (!isLoading) {
				if (VinewConfig.TOKENING != null
						&& !VinewConfig.TOKENING.equals("")) {
					// Sends the normalized points value, so a plain product goes out with level
					// "0".
					putToShopcart(true, mProductJf);
				} else {
					startActivity(new Intent(this, LoginActivity.class));
				}
			}
			break;
		// 添加到购物车
		case R.id.btn_add_shopcart:
			if (!isLoading) {
				if (VinewConfig.TOKENING != null
						&& !VinewConfig.TOKENING.equals("")) {
					putToShopcart(false, mProductJf);
				} else {
					startActivity(new Intent(this, LoginActivity.class));
				}
			}
			break;
		default:
			break;
		}
	}

	// OnItemSelectedListener
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Keeps the indicator cursor in step with the carousel's selected page, including manual
		// swipes.
		mImgPagerIndicator.setCursor(position);
	}

	/**
	 * Nothing is selected only when the adapter is empty, and the indicator then keeps its last
	 * cursor.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	// OnItemClickListener
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

}
