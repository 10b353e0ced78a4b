/*
 * Shows a shop's products in a list, each row with an image, a name and up to two prices. Rows are
 * recycled through a ProductHolder cached in the view tag. setData loads the image through the
 * Universal Image Loader with one options object shared by all rows, and shows or hides each price
 * together with its icon.
 */
package com.velvidex.vinew.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidex.vinew.R;
import com.velvidex.vinew.bean.ShopInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ProductListAdapter extends BaseAdapter {

	private List<ShopInfo.ShopProduct> mList;

	/**
	 * Final and built once per adapter; loaded images are cached in memory and on disk.
	 */
	private final DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisc(true).build();

	public ProductListAdapter(List<ShopInfo.ShopProduct> productList) {
		mList = productList;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public ShopInfo.ShopProduct getItem(int position) {
		// Positions at or past the end yield null, which setData skips.
		return mList != null && position < mList.size() ? mList.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProductHolder holder;
		if (convertView == null) {
			convertView = PhoneDisplayAdapter.computeLayout(
					parent.getContext(), parent,
					R.layout.list_item_sort_product);
			holder = new ProductHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ProductHolder) convertView.getTag();
		}

		holder.setData(getItem(position));
		return convertView;
	}

	class ProductHolder {
		private ImageView pImg;
		private TextView pName;
		private TextView pRmb;
		private TextView pVnb;
		private TextView pSales;

		private View icRmb;
		private View icVnb;

		public ProductHolder(View convertView) {
			initView(convertView);
		}

		private void initView(View view) {
			pImg = (ImageView) view.findViewById(R.id.product_img);
			pName = (TextView) view.findViewById(R.id.product_name);
			pRmb = (TextView) view.findViewById(R.id.product_price_rmb);
			pVnb = (TextView) view.findViewById(R.id.product_price_vnb);
			pSales = (TextView) view.findViewById(R.id.product_sales);

			icRmb = view.findViewById(R.id.ic_rmb);
			icVnb = view.findViewById(R.id.ic_vnb);
		}

		public void setData(ShopInfo.ShopProduct product) {
			if (product != null) {
				ImageLoader.getInstance().displayImage(product.getSpsrc(),
						pImg, mOptions);
				pName.setText(product.getSpname());

				// A price that is null or empty hides both its text and its icon. Otherwise both
				// are set visible again, which a recycled row needs after an earlier product hid
				// them. For example, spprice "12.00" with an empty svinewb shows only the first
				// price.
				if (product.getSpprice() == null
						|| product.getSpprice().equals("")) {
					icRmb.setVisibility(View.GONE);
					pRmb.setVisibility(View.GONE);
				} else {
					icRmb.setVisibility(View.VISIBLE);
					pRmb.setVisibility(View.VISIBLE);
					pRmb.setText(product.getSpprice());
				}
				if (product.getSvinewb() == null
						|| product.getSvinewb().equals("")) {
					icVnb.setVisibility(View.GONE);
					pVnb.setVisibility(View.GONE);
				} else {
					icVnb.setVisibility(View.VISIBLE);
					pVnb.setVisibility(View.VISIBLE);
					pVnb.setText(product.getSvinewb());
				}
			}
		}
	}

}
