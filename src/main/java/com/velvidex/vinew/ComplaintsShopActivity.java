/*
 * Lets the user search shops by keyword, page through the results in a pull-to-refresh list, and
 * tap one to open ComplaintsEditActivity with that shop's id and name. The first load in onCreate,
 * a pull-down and the search button all go through the pull-down path, which clears the shared
 * mShopList and requests offset 0. A pull-up requests the next page at the current list size.
 * Every request reports to the single mShopResponseHandler, which parses the reply, appends shops
 * to mShopList and redraws the adapter that wraps that same list.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.ShopDiscountClient;
import com.velvidex.vinew.httpClient.ShopDiscountClient.ShopDiscountItem;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ComplaintsShopActivity extends Activity implements
		OnClickListener {
	private static final int LIST_LIMIT = 20; // 查询条件每页查询的量
	private EditText mSearchEdt; // 输入查询内容
	private PullToRefreshListView mRefreshListView; // 搜索列表容器
	private SearchResultAdapter mShopResultAdapter; // 结果适配器
	private List<ShopDiscountItem> mShopList = new ArrayList<ShopDiscountItem>(); // 店铺集合
	private String mSearchKeyword; // 搜索关键字
	private Toast mToast; // 信息提示
	/** 查询结果回调 */
	private AsyncHttpResponseHandler mShopResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			// A null or empty body counts as an access error, not as an empty page, so nothing is
			// appended.
			if (content != null && content.length() != 0) {
				Gson gson = new Gson();
				try {
					// The reply is parsed twice: first as the ClientResultInfo wrapper, then, only
					// on success, the string from getJsonDetail as a list of shops; a
					// JsonSyntaxException from either pass reaches the same catch.
					ClientResultInfo info = gson.fromJson(content,
							new TypeToken<ClientResultInfo>() {
							}.getType());
					if (info.isSuccess()) {
						List<ShopDiscountItem> infoList = gson.fromJson(
								info.getJsonDetail(),
								new TypeToken<List<ShopDiscountItem>>() {
								}.getType());
						onShopListChange(infoList);
					} else {
						showToast(info.getDetail() == null ? "数据访问异常"
								: info.getDetail());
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
			// Runs after success and failure alike, so the refresh indicator is always released,
			// even when the reply could not be used.
			mRefreshListView.onRefreshComplete();
		}

	};

	/** 下拉增减list内容 */
	private OnRefreshListener2<ListView> mShopRefreshListener = new OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// 下拉刷新
			mShopList.clear();
			// The view is redrawn empty at once, and the request that follows starts at offset 0.
			mShopResultAdapter.notifyDataSetChanged();
			// The keyword stays null until the search button is first pressed, so the first load
			// sends an empty string.
			if (mSearchKeyword == null)
				mSearchKeyword = "";
			getShopListBySearch(mSearchKeyword, mShopList.size(), LIST_LIMIT);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// 上提加载
			if (mSearchKeyword == null)
				mSearchKeyword = "";
			// Paging is by offset: with 40 shops shown this asks for items from 40 with a limit of
			// 20, and the reply is appended after them.
			getShopListBySearch(mSearchKeyword, mShopList.size(), LIST_LIMIT);
		}
	};

	/** 查询结果监听 */
	private OnItemClickListener mOnShopItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 is the refreshable list's own header, so row 1 maps to item 0; getItem
			// returns null for out-of-range indexes, which the check below turns into no action.
			ShopDiscountItem shopItem = mShopResultAdapter
					.getItem(position - 1);
			if (shopItem != null) {
				Intent intent = new Intent(ComplaintsShopActivity.this,
						ComplaintsEditActivity.class);
				intent.putExtra(ComplaintsEditActivity.COMPLAINTS_INFO_LINKMAN_ID, shopItem.getId());
				intent.putExtra(ComplaintsEditActivity.COMPLAINTS_INFO_LINKMAN_NAME, shopItem.getName());
				startActivity(intent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_complaints_shop));

		initContentView();

		ListView listView = mRefreshListView.getRefreshableView();

		// The adapter holds the same list object as mShopList, so clearing or appending to
		// mShopList is what changes the rows; the adapter must exist before the first refresh.
		mShopResultAdapter = new SearchResultAdapter(mShopList);
		listView.setAdapter(mShopResultAdapter);

		// 事件绑定
		listView.setOnItemClickListener(mOnShopItemClickListener);
		mRefreshListView.setOnRefreshListener(mShopRefreshListener);
		// PULL_FROM_START makes setRefreshing take the pull-down path, which loads the first page
		// when the screen opens.
		mRefreshListView.setCurrentMode(Mode.PULL_FROM_START);
		mRefreshListView.setRefreshing();
	}

	/**
	 * 初始化内容
	 */
	private void initContentView() {
		mSearchEdt = (EditText) findViewById(R.id.edit_search_shop);
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.search_shop_list);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		case R.id.btn_search_shop:
			// The keyword is stored before the reload so that later pull-ups keep paging the same
			// search.
			mSearchKeyword = mSearchEdt.getText() == null ? ""
					: mSearchEdt.getText().toString();
			mRefreshListView.setCurrentMode(Mode.PULL_FROM_START);
			mRefreshListView.setRefreshing();
			break;
		default:
			break;
		}
	}

	/**
	 * 查询集合变化
	 * 
	 * @param infoList
	 */
	private void onShopListChange(List<ShopDiscountItem> infoList) {
		// A null list leaves the current rows unchanged.
		if (infoList != null) {
			mShopList.addAll(infoList);
			mShopResultAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 根据keyword获取店铺列表
	 * 
	 * @param searchKeyWords
	 * @param start
	 * @param limit
	 */
	private void getShopListBySearch(String searchKeyWords, int start, int limit) {
		// The discount type is fixed to DISCOUNT_MINE, and the two empty strings are passed as
		// they stand.
		ShopDiscountClient.postGetShopDiscountList(
				ShopDiscountClient.DiscountType.DISCOUNT_MINE, "", "",
				searchKeyWords, start, limit, mShopResponseHandler);
	}

	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * 对应每行显示的界面
	 * 
	 */
	class SearchResultHolder {
		private ImageView img;
		private TextView name;

		private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).build();

		public SearchResultHolder(View convertView) {
			img = (ImageView) convertView.findViewById(R.id.img);
			name = (TextView) convertView.findViewById(R.id.name);
		}

		/**
		 * A null item leaves a recycled row showing its old content; a null name becomes empty
		 * text.
		 */
		public void setData(ShopDiscountItem info) {
			if (info != null) {
				ImageLoader.getInstance().displayImage(info.getUrl(), img,
						mOptions);
				name.setText(info.getName() == null ? "" : info.getName());
			}
		}
	}

	/**
	 * 查询结果数据适配器
	 * 
	 */
	class SearchResultAdapter extends BaseAdapter {

		private List<ShopDiscountItem> mList;

		public SearchResultAdapter(List<ShopDiscountItem> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public ShopDiscountItem getItem(int position) {
			// Out-of-range positions, including -1 from a header tap, return null instead of
			// throwing.
			return position >= 0 && position < getCount() ? mList.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchResultHolder holder;
			// Each row is inflated once, and its holder is kept in the view's tag so recycled rows
			// skip findViewById.
			if (convertView == null) {
				convertView = PhoneDisplayAdapter.computeLayout(
						parent.getContext(), parent,
						R.layout.list_item_complaints_shop);
				holder = new SearchResultHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (SearchResultHolder) convertView.getTag();
			}
			holder.setData(getItem(position));
			return convertView;
		}

	}
}
