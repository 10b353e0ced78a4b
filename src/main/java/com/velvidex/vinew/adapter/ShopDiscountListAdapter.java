/*
 * Lists shop discounts, each row showing an image, a name, a secondary name and three buttons:
 * apply, all discounts and discount detail. Row views are reused through DiscountHolder, and
 * alternate rows get one of two background colors by position. Each bind stores the current item
 * in the tag of every button. A shared click listener reads that tag back and sends it to the
 * callback that matches the button's id.
 */
package com.velvidex.vinew.adapter;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidex.vinew.R;
import com.velvidex.vinew.httpClient.ShopDiscountClient;
import com.velvidex.vinew.httpClient.ShopDiscountClient.ShopDiscountItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ShopDiscountListAdapter extends BaseAdapter {

	/**
	 * One callback per button; the item passed is the one most recently bound to that button's
	 * row.
	 */
	public interface OnDiscountListItemClickListener {
		public void onToApplyButtomClickListener(ShopDiscountItem info);

		public void onAllButtomClickListener(ShopDiscountItem info);

		public void onDetailButtomClickListener(ShopDiscountItem info);
	}

	class DiscountHolder {
		private ImageView img;
		private TextView title;
		private TextView content;
		private TextView btnApply;
		private TextView btnAllDiscount;
		private TextView btnDetailDiscount;
		/**
		 * A single listener for all three buttons; the button id picks the callback, and clicks
		 * with no listener or a tag that is not a ShopDiscountItem are dropped.
		 */
		private OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null && v.getTag() != null
						&& v.getTag() instanceof ShopDiscountItem) {
					ShopDiscountClient.ShopDiscountItem item = (ShopDiscountClient.ShopDiscountItem) v
							.getTag();
					if (v.getId() == R.id.btn) {
						mListener.onToApplyButtomClickListener(item);
					} else if (v.getId() == R.id.btn_all_discount) {
						mListener.onAllButtomClickListener(item);
					} else if (v.getId() == R.id.btn_detail_discount) {
						mListener.onDetailButtomClickListener(item);
					}
				}
			}
		};

		public DiscountHolder(View convertView) {
			img = (ImageView) convertView.findViewById(R.id.img);
			title = (TextView) convertView.findViewById(R.id.title);
			content = (TextView) convertView.findViewById(R.id.content);
			btnApply = (TextView) convertView.findViewById(R.id.btn);
			btnAllDiscount = (TextView) convertView
					.findViewById(R.id.btn_all_discount);
			btnDetailDiscount = (TextView) convertView
					.findViewById(R.id.btn_detail_discount);
		}

		public void setData(ShopDiscountItem info) {
			if (info != null) {
				ImageLoader.getInstance().displayImage(info.getUrl(), img,
						mOptions);
				title.setText(info.getName());
				content.setText(info.getTsoName());
				
				// isVip picks both the background and one of two fixed labels for the apply
				// button, so both always change together.
				if(info.isVip()){
					btnApply.setBackgroundResource(R.drawable.btn_apply);
					btnApply.setText("已申请");
				}else{
					btnApply.setBackgroundResource(R.drawable.btn_no_apply);
					btnApply.setText("未申请");
				}
				
				
				// Tags are reset on every bind, so a recycled row's buttons report the item it
				// shows now; a null info leaves the old tags in place.
				btnApply.setTag(info);
				btnApply.setOnClickListener(onClickListener);
				btnAllDiscount.setTag(info);
				btnAllDiscount.setOnClickListener(onClickListener);
				btnDetailDiscount.setTag(info);
				btnDetailDiscount.setOnClickListener(onClickListener);
			}
		}
	}

	private List<ShopDiscountItem> mList;
	private OnDiscountListItemClickListener mListener;
	/**
	 * Used for every row image; images are cached in memory and on disc.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();

	public ShopDiscountListAdapter(List<ShopDiscountItem> list,
			OnDiscountListItemClickListener listener) {
		mList = list;
		this.mListener = listener;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public ShopDiscountItem getItem(int position) {
		// Positions below zero or at or past getCount give null, which setData skips.
		return position >= 0 && position < getCount() ? mList.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DiscountHolder holder;
		if (convertView == null) {
			convertView = PhoneDisplayAdapter.computeLayout(
					parent.getContext(), parent,
					R.layout.list_item_shop_discount);
			holder = new DiscountHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (DiscountHolder) convertView.getTag();
		}
		// Alternates two background colors by position parity: rows 0, 2, 4 get list_item_bg_1 and
		// row 3 gets list_item_bg_2. The color is set on every bind, so recycled rows take the
		// color of their new position.
		if (position % 2 == 0) {
			convertView.setBackgroundColor(parent.getContext().getResources()
					.getColor(R.color.list_item_bg_1));
		} else {
			convertView.setBackgroundColor(parent.getContext().getResources()
					.getColor(R.color.list_item_bg_2));
		}
		holder.setData(getItem(position));
		return convertView;
	}

}
