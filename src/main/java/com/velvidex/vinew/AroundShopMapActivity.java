/*
 * Locates the device through LocUtility, then asks a server for shops near that point and shows
 * them both as map markers and as a list. Each location fix sent to onReceiveLocation clears
 * mAroundShopInfoList and starts one of two HTTP requests, chosen by whether an encrypted order
 * code came in the intent. The shared response handling parses the JSON into AroundShopInfo items
 * and hands them to onAroundShopChange. That method fills the shared list and rebuilds MyOverlay
 * from it; the list is also what AroundShopAdapter reads. Tapping a marker fills a popup and
 * records the tapped shop in a static field, and the popup's button offers the shop's numbers to
 * dial.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.velvidex.utility.BMapUtil;
import com.velvidex.utility.LocUtility;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.AroundShopInfo;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.AroundClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AroundShopMapActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, BDLocationListener {
	/**
	 * Intent extra keys read in onCreate; any key that is absent leaves the matching field at its
	 * default below.
	 */
	public final static String KEY_ENCRYPT_ORDER_CODE_STRING = "keyencryptordercode"; //encryptordercode
	public final static String KEY_KEYWORD = "keyword";
	public final static String KEY_TYPE = "type";
	public final static String KEY_RANGE = "range";
	public final static String KEY_APPRAISAL = "appraisal";
	public final static String KEY_CITY = "city";
	
	/**
	 * Null unless the intent supplies it, and null is what makes onReceiveLocation call
	 * getAroundShop instead of vgetAroundShop.
	 */
	private String mEncryptOrderCode = null;
	private String mKeyword = "", mType = "", mRange = "", mAppraisal = "", mCity = "";
	private ProgressDialog mProgressDialog;
	private Toast mToast;
	
	private MyLocationMapView mMapView = null; // 地图View
	private LocationData locData = null;
	private MapController mMapController = null;
	private MyOverlay mOverlay = null;
	private PopupOverlay mPop = null;// 弹出泡泡图层
	private View mLocViewCache = null;
	private PopupOverlay locPop = null;// 弹出泡泡
	private TextView mLocPopupText = null;
	LocationOverlay myLocationOverlay = null;
	
	private GeoPoint mLocPoint;
	private LocUtility mLocUtility;
	
	private Button mBtnPre;//上一条
	private Button mBtnNext;//下一条
	private ImageView mPopupBtn;
	private ImageView mPopupImg;
	private TextView mPopupName;
	private TextView mPopupMemo;
	private View mPopupContentLayout;
	private ListView mListView;
	private AroundShopAdapter mAdapter;
	
	/**
	 * Single backing store for both the marker overlay and the list adapter; only
	 * onAroundShopChange adds to it and only onReceiveLocation clears it.
	 */
	private List<AroundShopInfo> mAroundShopInfoList = new ArrayList<AroundShopInfo>();
	
	/**
	 * Page size sent as the limit argument of getAroundShop.
	 */
	private static final int LIMIT = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        VinewApplication app = (VinewApplication)this.getApplication();
        // The map manager lives on the application and is created once, before setContentView, so
        // it already exists when the layout's MapView is inflated.
        if (app.mBMapManager == null) {
            app.mBMapManager = new BMapManager(this);
            /**
             * 如果BMapManager没有初始化则初始化BMapManager
             */
            app.mBMapManager.init("YOUR_BAIDU_MAP_KEY",new VinewApplication.MyGeneralListener());
        }
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_around_shop_map));
		
		// Location fixes arrive in onReceiveLocation, because this activity is passed as the
		// listener; the dialog shown here is dismissed there.
		mLocUtility = new LocUtility(getApplicationContext(), this);
		mLocUtility.startLocClient();
		showProgressDialog(true, "正在定位...");
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			if(bundle.containsKey(KEY_ENCRYPT_ORDER_CODE_STRING))
				mEncryptOrderCode = bundle.getString(KEY_ENCRYPT_ORDER_CODE_STRING);
			if(bundle.containsKey(KEY_KEYWORD))
				mKeyword = bundle.getString(KEY_KEYWORD);
			if(bundle.containsKey(KEY_TYPE))
				mType = bundle.getString(KEY_TYPE);
			if(bundle.containsKey(KEY_RANGE))
				mRange = bundle.getString(KEY_RANGE);
			if(bundle.containsKey(KEY_APPRAISAL))
				mAppraisal = bundle.getString(KEY_APPRAISAL);
			if(bundle.containsKey(KEY_CITY))
				mCity = bundle.getString(KEY_CITY);
		}
		
		mMapView = (MyLocationMapView) findViewById(R.id.mapView);
		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		mMapController.setZoom(14f);
		mMapView.setBuiltInZoomControls(false);
		//指定定位数据源
		locData = new LocationData();
		// The overlay draws from locData, whose fields onReceiveLocation overwrites and re-sets on
		// each fix.
		myLocationOverlay = new LocationOverlay(mMapView);
		myLocationOverlay.setData(locData);
		mMapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();
		mMapView.refresh();
		
		// Must run after mMapView is assigned, because both popup overlays are built on it.
		createPaopao();
		
		mBtnPre = (Button)findViewById(R.id.route_node_btn_pre);
		mBtnNext = (Button)findViewById(R.id.route_node_btn_next);
		// Both buttons start hidden and their shared listener does nothing.
		mBtnPre.setVisibility(View.INVISIBLE);
		mBtnNext.setVisibility(View.INVISIBLE);
		View.OnClickListener nodeClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		};
		mBtnPre.setOnClickListener(nodeClickListener);
		mBtnNext.setOnClickListener(nodeClickListener);
		
        mListView = (ListView)findViewById(R.id.shop_list);
		mAdapter = new AroundShopAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected void onPause() {
		try {
			mMapView.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Location updates are stopped before the map is destroyed, since onReceiveLocation
		// refreshes and animates the map view.
		mLocUtility.stopLocClient();
		try {
			mMapView.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	

	/**
	 * 创建弹出泡泡图层
	 */
	public void createPaopao() {
		// The view is inflated only so its TextView can be turned into a bitmap; the popup shows
		// that bitmap, not the view.
		mLocViewCache = PhoneDisplayAdapter.computeLayout(this, R.layout.custom_text_view);
		mLocPopupText = (TextView) mLocViewCache.findViewById(R.id.pop_title);
		
		// 泡泡点击响应回调
		PopupClickListener popListener = new PopupClickListener() {
			@Override
			public void onClickedPopup(int index) {
			}
		};
		locPop = new PopupOverlay(mMapView,popListener);
		// Shares locPop through the static pop field of MyLocationMapView.
		MyLocationMapView.pop = locPop;
		
		// Built with the one-argument constructor, so taps on it go to the dial handler that reads
		// AroundShopPopupOverlay.mShopInfo.
		mPop = new AroundShopPopupOverlay(mMapView);
		
		// These views are never attached to the screen; MyOverlay.onTap fills them and converts
		// three of them into the popup's bitmaps.
		View mPopupLayout = PhoneDisplayAdapter.computeLayout(this, R.layout.custom_shop_view);
		mPopupName = (TextView)mPopupLayout.findViewById(R.id.name);
		mPopupMemo = (TextView)mPopupLayout.findViewById(R.id.memo);
		mPopupContentLayout = mPopupLayout.findViewById(R.id.content_layout);
		mPopupImg = (ImageView)mPopupLayout.findViewById(R.id.icon);
		mPopupBtn = (ImageView)mPopupLayout.findViewById(R.id.btn);
	}

	/**
	 * Swaps the marker of the my-location overlay and redraws the map at once.
	 */
	public void modifyLocationOverlayIcon(Drawable marker) {
		myLocationOverlay.setMarker(marker);
		mMapView.refresh();
	}
	
	/**
	 * Parameters go to AroundClient in the order shown; onReceiveLocation passes longitude as jd
	 * and latitude as wd.
	 */
	private void getAroundShop(String jd, String wd, String type, String fw, String level, String keyword, String city, int start, int limit){
		AroundClient.postGetAroundShop(jd, wd, type, fw, level, keyword, city, start, limit, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				Gson gson = new Gson();
				// A null or empty body is treated as a data error and nothing is parsed.
				if(content == null || content.length() == 0){
					showToast("数据访问异常");
					return;
				}
				try {
					ClientResultInfo clientResultInfo = gson.fromJson(
							content, new TypeToken<ClientResultInfo>() {
							}.getType());
					// When the result reports success but has no JSON detail, the list and map
					// stay as they were and only onFinish dismisses the dialog.
					if(clientResultInfo.isSuccess()) {
						if(clientResultInfo.getJsonDetail() != null) {
							List<AroundShopInfo> list = gson.fromJson(clientResultInfo.getJsonDetail(),
									new TypeToken<List<AroundShopInfo>>() {}.getType());
							onAroundShopChange(list);
						}
					} else {
						// The server's own detail message is shown when present, otherwise a
						// generic data-error toast.
						showToast(clientResultInfo.getDetail() == null? "数据访问异常" : clientResultInfo.getDetail());
					}
				} catch (JsonSyntaxException e) {
					// Malformed JSON in either the outer result or the shop array ends here, so no
					// partial list is added.
					showToast("数据解析失败");
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				showToast("网络请求失败");
			}

			@Override
			public void onStart() {
				super.onStart();
				// onStart and onFinish bracket the request, so the loading dialog covers the
				// request from start to finish.
				showProgressDialog(true, "正在获取数据...");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				showProgressDialog(false, null);
			}
			
		});
	}
	
	/**
	 * Same response handling as getAroundShop, but the server is queried by the encrypted order
	 * code plus the coordinates, with no filters or paging.
	 */
	private void vgetAroundShop(String sid, String jd, String wd){
		AroundClient.postVGetAroundShop(sid, jd, wd, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				Gson gson = new Gson();
				if(content == null || content.length() == 0){
					showToast("数据访问异常");
					return;
				}
				try {
					ClientResultInfo clientResultInfo = gson.fromJson(
							content, new TypeToken<ClientResultInfo>() {
							}.getType());
					if(clientResultInfo.isSuccess()) {
						if(clientResultInfo.getJsonDetail() != null) {
							List<AroundShopInfo> list = gson.fromJson(clientResultInfo.getJsonDetail(),
									new TypeToken<List<AroundShopInfo>>() {}.getType());
							onAroundShopChange(list);
						}
					} else {
						showToast(clientResultInfo.getDetail() == null? "数据访问异常" : clientResultInfo.getDetail());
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
				super.onStart();
				showProgressDialog(true, "正在获取数据...");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				showProgressDialog(false, null);
			}

		});
	}

	/**
	 * Appends the new items and rebuilds the whole overlay from the full list, so markers always
	 * match mAroundShopInfoList; a null list only refreshes the adapter.
	 */
	private void onAroundShopChange(List<AroundShopInfo> list) {
		if(list != null) {
			//添加到mAroundShopInfoList
			mAroundShopInfoList.addAll(list);
			//移除旧数据
				if(mOverlay != null) {
					// The old overlay is taken off the map and emptied before a new one replaces
					// it, so markers are not drawn twice.
					mMapView.getOverlays().remove(mOverlay);
					mOverlay.removeAllData();
				}
				//添加新数据
				mOverlay = new MyOverlay(getResources().getDrawable(R.drawable.icon_gcoding), mMapView);
				// One marker per stored shop, and its OverlayItem is the key MyOverlay uses to
				// find that shop again on a tap.
				for(int i = 0; i < mAroundShopInfoList.size(); i++) {
					AroundShopInfo info = mAroundShopInfoList.get(i);
					double lat = Double.parseDouble(info.getLatitude());
					double lon = Double.parseDouble(info.getLongitude());
					// Degrees become integer microdegrees with the fraction truncated, e.g.
					// latitude 31.2304567 gives 31230456.
					GeoPoint p = new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6));
					OverlayItem item = new OverlayItem(p, "", "");
					item.setMarker(getResources().getDrawable(R.drawable.icon_gcoding));
					mOverlay.addItem(item, info);
				}
				mMapView.getOverlays().add(mOverlay);
				mMapView.refresh();
		}
		// Runs even for a null list, so the list view redraws from the current contents of
		// mAroundShopInfoList.
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 响应按钮点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		case R.id.btn_topbar_map_to_list:
			// Toggles between list and map; the one hidden is set INVISIBLE and keeps its place in
			// the layout.
			if(mListView.getVisibility() != View.VISIBLE) {
				mListView.setVisibility(View.VISIBLE);
				mMapView.setVisibility(View.INVISIBLE);
			} else {
				mMapView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter's getItem returns the AroundShopInfo straight from mAroundShopInfoList.
		AroundShopInfo info = (AroundShopInfo)parent.getAdapter().getItem(position);
		if(info != null && info.getTel() != null){
			// The whole tel string is put in the URI here, unlike the popup, which splits it on
			// commas.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + info.getTel()));
			startActivity(intent);
		}
	}
	
	/**
	 * A NullPointerException while building or showing the toast is swallowed, so a failed toast
	 * never stops the caller.
	 */
	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
			
		}
	}
	
	private void showProgressDialog(boolean isShow, String msg) {
		// The dialog is created once and reused; it cannot be cancelled by the user.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}
		// A show request while the dialog is already visible falls to the else branch and
		// dismisses it; when hidden, a request to show sets the message before showing.
		if (isShow && !mProgressDialog.isShowing()) {
			mProgressDialog.setMessage(msg);
			mProgressDialog.show();
		} else {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location == null){
			return;
		}
		// getRadius is the fix's accuracy radius and getDerect its heading, copied into the
		// overlay's data.
		locData.latitude = location.getLatitude();
		locData.longitude = location.getLongitude();
		locData.accuracy = location.getRadius();
		locData.direction = location.getDerect();
		myLocationOverlay.setData(locData);
		mMapView.refresh();
		
		// 定位成功后 移动地图 至定位点
		mLocPoint = new GeoPoint((int)(locData.latitude * 1e6), (int)(locData .longitude * 1e6));
		mMapController.animateTo(mLocPoint);
		
		// Each new fix discards the previous results, so start below is always 0 and the request
		// loads the first page of up to LIMIT shops.
		mAroundShopInfoList.clear();
		mAdapter.notifyDataSetChanged();
		showProgressDialog(false, null);
		// A null order code means a filtered nearby search; otherwise the shops tied to that order
		// are fetched.
		if(mEncryptOrderCode == null)
			getAroundShop(String.valueOf(locData.longitude), String.valueOf(locData.latitude), mType, mRange, mAppraisal, mKeyword, mCity, mAroundShopInfoList.size(), LIMIT);
		else
			vgetAroundShop(mEncryptOrderCode, String.valueOf(locData.longitude), String.valueOf(locData.latitude));
	}

	@Override
	public void onReceivePoi(BDLocation location) {
		
	}
	
	/**
	 * Popup whose button dials the shop; it is static, so the shop to dial comes through the
	 * static mShopInfo instead of an outer instance.
	 */
	public static class AroundShopPopupOverlay extends PopupOverlay {
		
		/**
		 * Set by MyOverlay.onTap just before showPopup, and read when the popup is clicked; only
		 * one shop popup is open at a time.
		 */
		static AroundShopInfo mShopInfo;
		
		public static void setAroundShopInfo(AroundShopInfo shopInfo) {
			mShopInfo = shopInfo;
		}

		public AroundShopPopupOverlay(final MapView mapView) {
			// Index 2 matches the third bitmap passed in MyOverlay.onTap, the button image; taps
			// on the picture or text do nothing but refresh the map.
			super(mapView, new PopupClickListener(){
				@Override
				public void onClickedPopup(int index) {
					if(mShopInfo != null) {
						switch (index) {
						case 2:
							// 拨号按钮：选择号码后拨打
							final String[] tels = mShopInfo.getTel().split(",");
							AlertDialog.Builder builder = new AlertDialog.Builder(mapView.getContext());
							builder.setTitle("拨打电话")
									.setItems(tels, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Intent intent = new Intent(Intent.ACTION_VIEW,
															Uri.parse("tel:" + tels[which]));
													mapView.getContext().startActivity(intent);
												}
											});
							AlertDialog dlg = builder.create();
							dlg.show();

							break;
						default:
							break;
						}
					}
					mapView.refresh();
				}
			});
		}

		public AroundShopPopupOverlay(MapView mapView, PopupClickListener listener) {
			super(mapView, listener);
		}

	}
	
	/**
	 * Markers for the shop list, each mapped to its AroundShopInfo so a tap can look the shop up.
	 */
	public class MyOverlay extends ItemizedOverlay {
		/**
		 * Filled only through addItem, so the map and the base overlay's items stay paired.
		 */
		private Map<OverlayItem, AroundShopInfo> map = new HashMap<OverlayItem, AroundShopInfo>();
		
		public MyOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		public void addItem(OverlayItem item, AroundShopInfo info) {
			map.put(item, info);
			super.addItem(item);
		}
		
		/**
		 * Clears both the lookup map and the base items, so no stale entry outlives a rebuild.
		 */
		public boolean removeAllData() {
			map.clear();
			return super.removeAll();
		}
		
		@Override
		public boolean onTap(int index) {
			// The tapped item is used as the key; a miss leaves the popup text from the previous
			// tap but still shows it.
			OverlayItem item = getItem(index);
			AroundShopInfo info = map.get(item);
			if(info != null) {
				mPopupName.setText(info.getName());
				mPopupMemo.setText(info.getAddr());
			}
			// Order matters: the popup's click index 2 is the third bitmap, the button.
			Bitmap[] bitMaps = {
					BMapUtil.getBitmapFromView(mPopupImg),
					BMapUtil.getBitmapFromView(mPopupContentLayout),
					BMapUtil.getBitmapFromView(mPopupBtn),
			};
			
			// Recorded before the popup appears, so a click on the button dials this shop.
			AroundShopPopupOverlay.setAroundShopInfo(info);
			mPop.showPopup(bitMaps, item.getPoint(), 32);
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			// A tap on empty map hides the shop popup; false means the tap is not reported as
			// handled.
			if (mPop != null) {
				mPop.hidePop();
			}
			return false;
		}

	}
	
	// 继承MyLocationOverlay重写dispatchTap实现点击处理
	public class LocationOverlay extends MyLocationOverlay {

		public LocationOverlay(MapView mapView) {
			super(mapView);
		}

		/**
		 * Tapping the my-location marker shows a text popup at the latest fix held in locData.
		 */
		@Override
		protected boolean dispatchTap() {
			// 处理点击事件,弹出泡泡
			mLocPopupText.setText("我的位置");
			locPop.showPopup(BMapUtil.getBitmapFromView(mLocPopupText), new GeoPoint(
					(int) (locData.latitude * 1e6), (int) (locData.longitude * 1e6)), 8);
			return true;
		}

	}
	
    /**
     * List view over mAroundShopInfoList; it reads the list live, so notifyDataSetChanged is all
     * that callers need after changing it.
     */
    public class AroundShopAdapter extends BaseAdapter {
        
    	@Override
		public int getCount() {
        	return mAroundShopInfoList.size();
        }

        @Override
        public AroundShopInfo getItem(int position) {
            return mAroundShopInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	AroundShopHolder holder;
			// Rows are recycled: a new row stores its holder as the tag, and a recycled row reads
			// it back instead of searching for views again.
			if(convertView == null) {
			    convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(), parent, R.layout.list_item_around_map_list);
				holder = new AroundShopHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (AroundShopHolder) convertView.getTag();
			}
			// Even positions get bg_1 and odd get bg_2, e.g. rows 0, 1, 2 alternate 1, 2, 1; it is
			// set every time because a recycled row keeps its old colour.
			if(position % 2 == 0)
			    convertView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.list_item_bg_1));
			else
			    convertView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.list_item_bg_2));
			holder.setData(getItem(position));
			return convertView;
        }
        
        /**
         * Caches the row's child views so setData only sets text and images.
         */
        class AroundShopHolder {
			private ImageView img;
			private TextView name;
			private TextView addr;
			private TextView phone;
			private TextView distance;
			
			public AroundShopHolder(View convertView) {
				img = (ImageView) convertView.findViewById(R.id.img);
				name = (TextView) convertView.findViewById(R.id.name);
				addr = (TextView) convertView.findViewById(R.id.addr);
				phone = (TextView) convertView.findViewById(R.id.phone);
				distance = (TextView) convertView.findViewById(R.id.distance);
			}
			
			public void setData(AroundShopInfo info) {
				if(info != null) {
					img.setImageResource(R.drawable.ic_launcher);
					name.setText(info.getName());
					addr.setText(info.getAddr());
					phone.setText("电话：" + info.getTel());
					// The distance string is parsed as a float, rounded half-up to three decimals
					// and shown in kilometres, e.g. "1.23456" shows as 约1.235千米.
					BigDecimal b = new BigDecimal(Float.parseFloat(info.getDistance()));
					distance.setText("约" + b.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue() + "千米");
				}
			}
		}
    }
}
