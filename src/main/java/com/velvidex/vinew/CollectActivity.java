/*
 * Shows the user's collected products and shops in two pull-to-refresh lists, switched by a radio
 * group whose checked tab decides which list is visible. The first time a tab is shown, its list
 * starts refreshing; a refresh clears that tab's adapter and posts a list request through
 * CollectClient. The matching response handler parses the result envelope and then the item list
 * with Gson, and feeds the items to the adapter. Tapping a row reads the item stored in the row's
 * tag and opens a product or shop detail screen according to the item's type. An intent extra
 * chooses which tab is checked first.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.CollectClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class CollectActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Intent extra key. The value COLLECT_TYPE_PRODUCT selects the product tab, any other value
	 * selects the shop tab, and a missing key also selects the product tab.
	 */
	public static final String COLLECT_TYPE = "collecttype";
	public static final String COLLECT_TYPE_PRODUCT = "collecttypeproduct";
	public static final String COLLECT_TYPE_SHOP = "collecttypeshop";
	

	private Toast mToast;
	
	
	private RadioGroup mChannelView;
	
	
	private PullToRefreshListView mProductRefreshListView;
	/**
	 * Each tab has its own adapter, list view and response handler, so the two lists load and keep
	 * their items independently.
	 */
	private CollectListAdapter mProductAdapter;
	private PullToRefreshListView mShopRefreshListView;
	private CollectListAdapter mShopAdapter;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_collect));

		mChannelView = (RadioGroup) findViewById(R.id.collect_list_channel_layout);
		// The listener is registered before the initial tab is checked at the end of onCreate, so
		// that check fires it and starts the first load.
		mChannelView.setOnCheckedChangeListener(mCheckedChangeListener);

		mProductRefreshListView = (PullToRefreshListView) this
				.findViewById(R.id.collect_list_product);
		mShopRefreshListView = (PullToRefreshListView) this
				.findViewById(R.id.collect_list_shop);

		mProductAdapter = new CollectListAdapter();
		mShopAdapter = new CollectListAdapter();

		ListView mListView = mProductRefreshListView.getRefreshableView();
		mListView.setAdapter(mProductAdapter);
		mListView.setOnItemClickListener(this);

		mListView = mShopRefreshListView.getRefreshableView();
		mListView.setAdapter(mShopAdapter);
		mListView.setOnItemClickListener(this);

		mProductRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Clearing first gives the adapter an empty, non-null list, so the
						// response that follows is appended with addAll rather than passed to
						// initList.
						mProductAdapter.clear();
						getProductList();
					}

				});
		
		mShopRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				mShopAdapter.clear();
				getShopList();
				
			}

		});
		

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(COLLECT_TYPE)) {
			if (bundle.getString(COLLECT_TYPE).equals(COLLECT_TYPE_PRODUCT)) {
				((RadioButton) mChannelView.getChildAt(0)).setChecked(true);
			} else {
				((RadioButton) mChannelView.getChildAt(1)).setChecked(true);
			}
		} else {
			((RadioButton) mChannelView.getChildAt(0)).setChecked(true);
		}
	}

	/**
	 * Items already loaded are kept when switching tabs. setRefreshing is only called while the
	 * adapter's list is still null, which means that tab has never been loaded; the refresh
	 * started here is what leads to the first request.
	 */
	private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.collect_type_product:
				mProductRefreshListView.setVisibility(View.VISIBLE);
				mShopRefreshListView.setVisibility(View.GONE);
				if(mProductAdapter.isNull()){
					mProductRefreshListView.setRefreshing();
				}
				break;
			case R.id.collect_type_shop:
				mProductRefreshListView.setVisibility(View.GONE);
				mShopRefreshListView.setVisibility(View.VISIBLE);
				if(mShopAdapter.isNull()){
					mShopRefreshListView.setRefreshing();
				}
				break;
			}
		}

	};

	/**
	 * A null result is ignored. The first list ever received becomes the adapter's list through
	 * initList, and any later list is appended.
	 */
	private void onProductListChange(List<CollectClient.CollectListItem> productList) {
		if (productList != null) {
			if(mProductAdapter.isNull()){
				mProductAdapter.initList(productList);
			}else{
				mProductAdapter.addAll(productList);
			}
		}
	}
	private void onShopListChange(List<CollectClient.CollectListItem> shopList) {
		if (shopList != null) {
			if(mShopAdapter.isNull()){
				mShopAdapter.initList(shopList);
			}else{
				mShopAdapter.addAll(shopList);
			}
		}
	}

	/**
	 * An empty body or an unsuccessful envelope shows a toast, using the server's detail text when
	 * it has one. Malformed JSON shows a parse-failure toast. Only a successful envelope has its
	 * jsonDetail parsed a second time as the item list.
	 */
	private AsyncHttpResponseHandler mProductResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			if (content != null && content.length() != 0) {
				Gson gson = new Gson();
				try {
					ClientResultInfo mResultInfo = gson.fromJson(content,
							new TypeToken<ClientResultInfo>() {
							}.getType());
					if (mResultInfo.isSuccess()) {
						List<CollectClient.CollectListItem> mCollectList = gson
								.fromJson(
										mResultInfo.getJsonDetail(),
										new TypeToken<List<CollectClient.CollectListItem>>() {
										}.getType());
						onProductListChange(mCollectList);
					} else {
						showToast(mResultInfo.getDetail() == null ? "数据访问异常"
								: mResultInfo.getDetail());
					}
				} catch (JsonSyntaxException e) {
					showToast("数据解析失败");
				}
			} else {
				showToast("数据访问异常");
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			showToast("网络请求失败");
		}

		@Override
		public void onFinish() {
			// onFinish runs after both success and failure, so the pull-to-refresh indicator stops
			// in either case.
			mProductRefreshListView.onRefreshComplete();
		}
	};
	/**
	 * Same flow as the product handler, but it fills the shop adapter and ends the shop list's
	 * refresh.
	 */
	private AsyncHttpResponseHandler mShopResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			if (content != null && content.length() != 0) {
				Gson gson = new Gson();
				try {
					ClientResultInfo mResultInfo = gson.fromJson(content,
							new TypeToken<ClientResultInfo>() {
							}.getType());
					if (mResultInfo.isSuccess()) {
						List<CollectClient.CollectListItem> mCollectList = gson
								.fromJson(
										mResultInfo.getJsonDetail(),
										new TypeToken<List<CollectClient.CollectListItem>>() {
										}.getType());
						onShopListChange(mCollectList);
					} else {
						showToast(mResultInfo.getDetail() == null ? "数据访问异常"
								: mResultInfo.getDetail());
					}
				} catch (JsonSyntaxException e) {
					showToast("数据解析失败");
				}
			} else {
				showToast("数据访问异常");
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			showToast("网络请求失败");
		}

		@Override
		public void onFinish() {
			mShopRefreshListView.onRefreshComplete();
		}
	};

	
	/**
	 * Both lists use the same request and differ only in the type constant and in the handler that
	 * receives the response.
	 */
	private void getProductList() {
		CollectClient.postGetList(CollectClient.CollectType.COLLECT_PRODUCT, mProductResponseHandler);
	}
	private void getShopList() {
		CollectClient.postGetList(CollectClient.CollectType.COLLECT_SHOP, mShopResponseHandler);
	}

	/**
	 * Each call builds a new short toast from the application context and keeps it in mToast.
	 */
	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The top-bar back button behaves like the system back key.
		case R.id.topbar_btn_back:
			this.onBackPressed();
			break;
		}
	}
	
	
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getView stores each row's item as its tag, so rows without an item tag are ignored.
		if (view.getTag() == null) {
			return;
		}
		if(!(view.getTag() instanceof CollectClient.CollectListItem)){
			return;
		}
		CollectClient.CollectListItem collectItem = (CollectClient.CollectListItem)view.getTag();
		if (collectItem == null) {
			return;
		}
		

		Intent intent;
		// The item's type string is compared with each enum's value, and an item of neither type
		// does nothing. A null or empty id still opens the screen, just without the id extra.
		if(collectItem.getCstype().equals(CollectClient.CollectType.COLLECT_PRODUCT.value)){
			intent = new Intent(this,ProductInfoActivity.class);
			if (collectItem.getCsid() != null && !collectItem.getCsid().equals("")) {
				intent.putExtra(ProductInfoActivity.PRODUCT_ID, collectItem.getCsid());
			}
			startActivity(intent);
		}else if(collectItem.getCstype().equals(CollectClient.CollectType.COLLECT_SHOP.value)){
			intent = new Intent(this,ShopCenterActivity.class);
			if (collectItem.getCsid() != null && !collectItem.getCsid().equals("")) {
				intent.putExtra(ShopCenterActivity.SHOP_ID, collectItem.getCsid());
			}
			startActivity(intent);
		}
	}
	
	
	
	
	
	
	/**
	 * A null list means "never loaded", which is different from the empty list left by clear().
	 * isNull() is how the activity tells the two apart when deciding whether to refresh on a tab
	 * change.
	 */
	class CollectListAdapter extends BaseAdapter {
		private List<CollectClient.CollectListItem> mCollectList;

		
		public boolean isNull(){
			return mCollectList == null;
		}
		
		/**
		 * Sets an empty list, which makes isNull() false without adding any rows.
		 */
		public void initList(){
			mCollectList = new ArrayList<CollectClient.CollectListItem>();
			notifyDataSetChanged();
		}
		/**
		 * Copies the items into a new list, so the adapter does not hold the caller's list.
		 */
		public void initList(List<CollectClient.CollectListItem> collectList){
			mCollectList = new ArrayList<CollectClient.CollectListItem>();
			mCollectList.addAll(collectList);
			notifyDataSetChanged();
		}
		public void clear(){
			if(mCollectList == null){
				mCollectList = new ArrayList<CollectClient.CollectListItem>();
			}
			mCollectList.clear();
			notifyDataSetChanged();
		}
		public void addAll(List<CollectClient.CollectListItem> collectList){
			mCollectList.addAll(collectList);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A list that was never loaded shows zero rows.
			return mCollectList == null ? 0 : mCollectList.size();
		}

		@Override
		public CollectClient.CollectListItem getItem(int position) {
			// A position at or past the end returns null instead of throwing.
			return mCollectList == null || position >= mCollectList.size() ? null
					: mCollectList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; onItemClick identifies the row by its tag, not its id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A new row view is made only when none is recycled. A reused row has its name and
				// tag overwritten below, so it never shows a stale item.
				convertView = PhoneDisplayAdapter.computeLayout(
						parent.getContext(), parent,
						R.layout.list_item_collect);
			}

			TextView mNameTv = (TextView) convertView.findViewById(R.id.name);
			mNameTv.setText(getItem(position).getCsname());
			
			// onItemClick reads this tag to find the tapped item.
			convertView.setTag(getItem(position));

			return convertView;
		}
	}

}
