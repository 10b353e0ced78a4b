/*
 * Shows shop products in a list that looks like a two-column grid: each row holds up to two
 * products, so row position n covers products 2n and 2n+1. getCount rounds the product count up to
 * whole rows, and getItem cuts the matching sublist. GoodsHolder binds that sublist into the two
 * fixed cells and hides the second cell when the row has only one product. Tapping a cell passes
 * the product stored in the cell's tag to the optional OnGridListItemClickListener.
 */
package com.velvidex.vinew.adapter;

import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidex.vinew.R;
import com.velvidex.vinew.bean.ShopInfo;
import com.velvidex.vinew.impl.OnGridListItemClickListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ShopCenterProductAdapter extends BaseAdapter {

	/**
	 * Products per row; getCount, getItem and the two fixed cells in GoodsHolder all depend on
	 * this being 2.
	 */
	private static final int NUM_COLUMNS = 2;
	/**
	 * Shared by every image load in the rows, so product images are cached in memory and on disc.
	 */
	private final DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisc(true)
			.build();
	private OnGridListItemClickListener<ShopInfo.ShopProduct> mListener;
	/**
	 * The initial empty list is overwritten by both constructors, which can set it to null;
	 * getCount and getItem check for null.
	 */
	private List<ShopInfo.ShopProduct> mList = new ArrayList<ShopInfo.ShopProduct>();

	class GoodsHolder implements View.OnClickListener {

		private Resources res;

		/**
		 * Binds a row's products into cell 0 and, when there are two, cell 1; an empty or null
		 * list changes nothing, so the reused row keeps its old content.
		 */
		public void setData(List<ShopInfo.ShopProduct> list) {
			String rmb = "人民币";
			// Fallback shown when a product's price is null or empty: the rmb text drawn in light
			// gray with a strikethrough over its full length.
			SpannableString rmbSs = new SpannableString(rmb);
			rmbSs.setSpan(
					new ForegroundColorSpan(res
							.getColor(R.color.txt_gray_light)), 0, rmb.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			rmbSs.setSpan(new StrikethroughSpan(), 0, rmb.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			String vinew = "微牛币";
			// Same light gray strikethrough treatment for the fallback shown when the vinew coin
			// value is null or empty.
			SpannableString vinewSs = new SpannableString(vinew);
			vinewSs.setSpan(
					new ForegroundColorSpan(res
							.getColor(R.color.txt_gray_light)), 0, vinew.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			vinewSs.setSpan(new StrikethroughSpan(), 0, vinew.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (list != null) {
				if (list.size() > 0) {
					ImageLoader.getInstance().displayImage(
							list.get(0).getSpsrc(), goodsImg0, mOptions);
					goodsTitle0.setText(list.get(0).getSpname());
					goodsPrice0.setText(list.get(0).getSpprice() == null
							|| list.get(0).getSpprice().equals("") ? rmbSs
							: list.get(0).getSpprice());
					goodsNb0.setText(list.get(0).getSvinewb() == null
							|| list.get(0).getSvinewb().equals("") ? vinewSs
							: list.get(0).getSvinewb());
					((View) goodsImg0.getParent()).setTag(list.get(0));
					((View) goodsImg0.getParent()).setOnClickListener(this);
					// With one product in the row the second cell's parent is set to GONE; the
					// VISIBLE call undoes that when a recycled row later gets two products.
					if (list.size() > 1) {
						((View) goodsImg1.getParent()).setVisibility(View.VISIBLE);
						((View) goodsImg1.getParent()).setTag(list.get(1));
						((View) goodsImg1.getParent()).setOnClickListener(this);
						ImageLoader.getInstance().displayImage(
								list.get(1).getSpsrc(), goodsImg1, mOptions);
						goodsTitle1.setText(list.get(1).getSpname());
						goodsPrice1.setText(list.get(1).getSpprice() == null
								|| list.get(1).getSpprice().equals("") ? rmbSs
								: list.get(1).getSpprice());
						goodsNb1.setText(list.get(1).getSvinewb() == null
								|| list.get(1).getSvinewb().equals("") ? vinewSs
								: list.get(1).getSvinewb());
					} else {
						((View) goodsImg1.getParent()).setVisibility(View.GONE);
					}
				}
			}
		}

		private ImageView goodsImg0;
		private TextView goodsPrice0;
		private TextView goodsTitle0;
		private TextView goodsNb0;
		private ImageView goodsImg1;
		private TextView goodsPrice1;
		private TextView goodsTitle1;
		private TextView goodsNb1;

		public GoodsHolder(View convertView) {
			goodsImg0 = (ImageView) convertView
					.findViewById(R.id.item_goods_img_0);
			goodsPrice0 = (TextView) convertView
					.findViewById(R.id.item_goods_price_0);
			goodsTitle0 = (TextView) convertView
					.findViewById(R.id.item_goods_title_0);
			goodsNb0 = (TextView) convertView.findViewById(R.id.item_goods_nb_0);
			goodsImg1 = (ImageView) convertView
					.findViewById(R.id.item_goods_img_1);
			goodsPrice1 = (TextView) convertView
					.findViewById(R.id.item_goods_price_1);
			goodsTitle1 = (TextView) convertView
					.findViewById(R.id.item_goods_title_1);
			goodsNb1 = (TextView) convertView.findViewById(R.id.item_goods_nb_1);
			// Kept so setData can resolve the gray color used by the fallback spans.
			res = convertView.getResources();
		}

		@Override
		public void onClick(View v) {
			// Each cell's parent view carries its product in the tag, so a single listener serves
			// both cells.
			if (mListener != null && v.getTag() instanceof ShopInfo.ShopProduct)
				mListener.onGridListItemClickListener((ShopInfo.ShopProduct) v
						.getTag());
		}
	}

	public ShopCenterProductAdapter(List<ShopInfo.ShopProduct> list) {
		this.mList = list;
	}

	public ShopCenterProductAdapter(List<ShopInfo.ShopProduct> list,
			OnGridListItemClickListener<ShopInfo.ShopProduct> listener) {
		this.mList = list;
		mListener = listener;
	}

	public void setListener(
			OnGridListItemClickListener<ShopInfo.ShopProduct> listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		// Ceiling division: 5 products give (5 + 2 - 1) / 2 = 3 rows, 4 give 2 rows, 0 give 0.
		return mList == null ? 0 : (mList.size() + NUM_COLUMNS - 1)
				/ NUM_COLUMNS;
	}

	@Override
	public List<ShopInfo.ShopProduct> getItem(int position) {
		// The end index is capped at the list size: with 5 products, position 2 gives subList(4, 4
		// + min(2, 1)) = subList(4, 5), a one-product row.
		return mList == null ? null : mList.subList(position * NUM_COLUMNS,
				position * NUM_COLUMNS
						+ ((mList.size() - position * NUM_COLUMNS) > NUM_COLUMNS ? NUM_COLUMNS
						: (mList.size() - position * NUM_COLUMNS)));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GoodsHolder holder;
		if (convertView == null) {
			convertView = PhoneDisplayAdapter.computeLayout(
					parent.getContext(), R.layout.list_item_shop_center);
			holder = new GoodsHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (GoodsHolder) convertView.getTag();
		}
		holder.setData(getItem(position));
		return convertView;
	}
}
