/*
 * Shows products as a two-column grid inside a list. Position 0 is a header of channel radio
 * buttons, and each later position holds up to two products. getItem slices the product list into
 * the pair for a row, and GoodsHolder binds that pair. A tap on a product cell goes to the
 * OnGridListItemClickListener. The header view is built once and reused, and the checked-change
 * listener is attached only when it is built. So setCheckedChangeListener must be called before
 * the header is first displayed for it to take effect.
 */
package com.velvidex.vinew.adapter;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velvidex.vinew.R;
import com.velvidex.vinew.httpClient.VinewShopClient.VinewShopProduct;
import com.velvidex.vinew.impl.OnGridListItemClickListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TabMallListAdapter extends BaseAdapter {
	/**
	 * Products per row. Both getCount and getItem derive row bounds from it.
	 */
	private static final int NUM_COLUMNS = 2;
	private List<VinewShopProduct> mList = new ArrayList<VinewShopProduct>();
	private OnGridListItemClickListener<VinewShopProduct> mListener;
	private final DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisc(true).build();
	/**
	 * Assigned when the header is first built, so getChannelView returns null until then.
	 */
	private RadioGroup mChannelView;
	private View mChannelLayout;
	private RadioGroup.OnCheckedChangeListener mCheckedChangeListener;

	public TabMallListAdapter(List<VinewShopProduct> list) {
		super();
		mList = list;
	}

	public TabMallListAdapter(List<VinewShopProduct> list,
			OnGridListItemClickListener<VinewShopProduct> lis) {
		super();
		mList = list;
		mListener = lis;
	}

	public void setListener(OnGridListItemClickListener<VinewShopProduct> lis) {
		mListener = lis;
	}

	public RadioGroup getChannelView() {
		return mChannelView;
	}

	public void setCheckedChangeListener(
			RadioGroup.OnCheckedChangeListener mCheckedChangeListener) {
		this.mCheckedChangeListener = mCheckedChangeListener;
	}

	/**
	 * Example: 5 products give (5 + 1) / 2 + 1 = 4 positions, the header plus three rows. A null
	 * list gives the header alone.
	 */
	@Override
	public int getCount() {
		// one header row plus the products laid out in rows of NUM_COLUMNS
		return mList == null ? 1 : (mList.size() + NUM_COLUMNS - 1)
				/ NUM_COLUMNS + 1;
	}

	@Override
	public List<VinewShopProduct> getItem(int position) {
		List<VinewShopProduct> item = null;
		// Position 0 is the header and gets null.
		if (mList != null&&position!=0) {
			// Position p covers products (p - 1) * 2 onward, capped at two. Example: position 3
			// with 5 products gives subList(4, 5).
			int temp_startIndex = (position - 1) * NUM_COLUMNS;
			int temp_size = mList.size() - temp_startIndex;
			if (temp_size > NUM_COLUMNS)
				temp_size = NUM_COLUMNS;
			item = mList.subList(temp_startIndex,
					temp_startIndex + temp_size);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Two view types keep recycling apart. A header view is never handed to a product row, so
		// the GoodsHolder cast of a recycled row's tag holds.
		return position == 0 ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == 0) {
			if (convertView == null) {
				// Only one header instance exists. Any later request for the header without a
				// convertView gets the same mChannelLayout.
				if (mChannelLayout == null) {
					mChannelLayout = PhoneDisplayAdapter.computeLayout(
							parent.getContext(),
							R.layout.radiogroup_tab_mall);
					// Attaching the listener before the first button is checked lets it receive
					// that initial selection.
					mChannelView = (RadioGroup) mChannelLayout
							.findViewById(R.id.rdg_tab_mall_goods_type);
					mChannelView
							.setOnCheckedChangeListener(mCheckedChangeListener);
					((RadioButton) mChannelView.getChildAt(0)).setChecked(true);
				}
				convertView = mChannelLayout;
			}
		} else {
			GoodsHolder holder;
			if (convertView == null) {
				convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(),
						R.layout.list_item_tab_mall);
				holder = new GoodsHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (GoodsHolder) convertView.getTag();
			}
			holder.setData(getItem(position));
		}
		return convertView;
	}

	class GoodsHolder implements OnClickListener {
		private ImageView goodsImg0, goodsImg1;
		private TextView goodsTitle0, goodsTitle1, goodsPrice0, goodsPrice1;

		public GoodsHolder(View convertView) {
			super();
			goodsImg0 = (ImageView) convertView
					.findViewById(R.id.item_goods_img_0);
			goodsPrice0 = (TextView) convertView
					.findViewById(R.id.item_goods_price_0);
			goodsTitle0 = (TextView) convertView
					.findViewById(R.id.item_goods_title_0);
			goodsImg1 = (ImageView) convertView
					.findViewById(R.id.item_goods_img_1);
			goodsPrice1 = (TextView) convertView
					.findViewById(R.id.item_goods_price_1);
			goodsTitle1 = (TextView) convertView
					.findViewById(R.id.item_goods_title_1);
		}

		public void setData(List<VinewShopProduct> data) {
			if (data != null && data.size() > 0) {
				// Null or empty data leaves the row unchanged. Each image's parent view is the tap
				// target for its product and carries that product as its tag.
				ImageLoader.getInstance().displayImage(data.get(0).getSrc(),
						goodsImg0, mOptions);
				goodsTitle0.setText(data.get(0).getName());
				goodsPrice0.setText(data.get(0).getVinewb());
				((View) goodsImg0.getParent()).setTag(data.get(0));
				((View) goodsImg0.getParent()).setOnClickListener(this);
				// With an odd product count the last row holds one product and its second cell is
				// hidden. The cell is shown again when a recycled row gets two products.
				if (data.size() == 1) {
					((View) goodsImg1.getParent()).setVisibility(View.GONE);
				} else {
					((View) goodsImg1.getParent()).setVisibility(View.VISIBLE);
					((View) goodsImg1.getParent()).setTag(data.get(1));
					((View) goodsImg1.getParent()).setOnClickListener(this);
					ImageLoader.getInstance().displayImage(
							data.get(1).getSrc(), goodsImg1, mOptions);
					goodsTitle1.setText(data.get(1).getName());
					goodsPrice1.setText(data.get(1).getVinewb());
				}
			}
		}

		@Override
		public void onClick(View v) {
			// The instanceof test also rejects a cell whose tag was never set.
			if (mListener != null
					&& v.getTag() instanceof VinewShopProduct) {
				mListener.onGridListItemClickListener((VinewShopProduct) v
						.getTag());
			}
		}

	}
}
