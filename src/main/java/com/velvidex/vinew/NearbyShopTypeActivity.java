/*
 * Shows the shop types held by the application as an icon grid. Tapping a cell opens
 * AroundShopMapActivity for that type with fixed defaults, and the filter button opens
 * NearbyShopFilterActivity for a custom search. The adapter reads the same list instance the
 * activity fills in onCreate, so the list is filled before the adapter is set.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.httpClient.ShopTypeClient.ShopTypeBean;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class NearbyShopTypeActivity extends Activity implements
		View.OnClickListener, OnItemClickListener {
	private GridView mGridView;
	private ShopTypeAdapter mAdapter;
	/**
	 * Never null; it stays empty when the application has no shop-type list, which gives an empty
	 * grid.
	 */
	private List<ShopTypeBean> mShopTypeBeanList = new ArrayList<ShopTypeBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_nearby_shop_type));
		mGridView = (GridView) findViewById(R.id.shop_type_grid);
		List<ShopTypeBean> list = ((VinewApplication) getApplication())
				.getShopTypeList();
		if (list != null) {
			mShopTypeBeanList.addAll(list);
		}
		mAdapter = new ShopTypeAdapter(this.mShopTypeBeanList);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		case R.id.topbar_btn_filter:
			startActivity(new Intent(NearbyShopTypeActivity.this,
					NearbyShopFilterActivity.class));
			break;
		default:
			break;
		}
	}

	class ShopTypeAdapter extends BaseAdapter {
		private List<ShopTypeBean> mList;
		/**
		 * One options instance is shared by every cell, so loaded icons are cached in memory and
		 * on disc.
		 */
		private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).build();

		public ShopTypeAdapter(List<ShopTypeBean> list) {
			super();
			this.mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public ShopTypeBean getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every cell reports id 0; clicks are resolved by position through getItem instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when no recycled cell is passed. A recycled cell keeps its old views,
			// so both the icon and the name are rebound on every call.
			if (convertView == null) {
				convertView = PhoneDisplayAdapter.computeLayout(parent
						.getContext(), parent,
						R.layout.grid_item_nearby_shop_type);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.img);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			ImageLoader.getInstance().displayImage(getItem(position).getUrl(),
					icon, mOptions);
			name.setText(getItem(position).getFuncName());
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ShopTypeBean shopTypeBean = mAdapter.getItem(position);
		if (shopTypeBean != null) {
			Intent intent = new Intent(NearbyShopTypeActivity.this,
					AroundShopMapActivity.class);
			// Sends the same extras the filter screen builds: keyword and city empty, type as the
			// id, and appraisal 3 and range 3, the codes that screen sends for the three-star
			// choice and the 3 km range.
			intent.putExtra("keyword", "");
			intent.putExtra("city", "");
			intent.putExtra("type", shopTypeBean.getId());
			intent.putExtra("appraisal", "3");
			intent.putExtra("range", "3");
			startActivity(intent);
		}
	}
}
