/*
 * Binds shopping-cart items to rows built from R.layout.list_item_shopcart and keeps a
 * ShopcartItemHolder in each row's view tag so the row can be reused. A tap on a row's count view
 * or delete view reaches the ShopcartActivity through a weak reference. That tap opens the
 * activity's mCountDialog or mDeleteDialog for the item the row is currently showing.
 */
package com.velvidex.vinew.adapter;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidex.vinew.R;
import com.velvidex.vinew.ShopcartActivity;
import com.velvidex.vinew.bean.ShopcartInfo;
import com.velvidex.vinew.bean.ShopcartInfo.ShopcartItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.List;

public class ShopcartListAdapter extends BaseAdapter {
	/**
	 * Kept as passed in. A null list gives zero rows.
	 */
	private List<ShopcartInfo.ShopcartItem> mShopcartItemList;
	
	/**
	 * Held weakly so the adapter does not keep the activity alive. onClick looks it up again at
	 * each click.
	 */
	private WeakReference<ShopcartActivity> mWeakReference;
	
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.build();

	public ShopcartListAdapter(ShopcartActivity activity, List<ShopcartItem> shopcartItemList) {
		super();
		this.mWeakReference=new WeakReference<ShopcartActivity>(activity);
		this.mShopcartItemList = shopcartItemList;
	}

	@Override
	public int getCount() {
		return mShopcartItemList == null ? 0 : mShopcartItemList.size();
	}

	@Override
	public ShopcartItem getItem(int position) {
		// A null list or a position at or beyond the size returns null. setData then leaves the
		// row as it was.
		return mShopcartItemList != null && position < mShopcartItemList.size() ? mShopcartItemList
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShopcartItemHolder holder;
		if (convertView == null) {
			convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(), parent,
					R.layout.list_item_shopcart);
			// The holder is built once per inflated row and stored as the tag, so a recycled row
			// skips the view lookups.
			holder = new ShopcartItemHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ShopcartItemHolder) convertView.getTag();
		}
		holder.setData(getItem(position));
		return convertView;
	}

	class ShopcartItemHolder implements OnClickListener {
		private ImageView img;
		private TextView name;
		private TextView priceVnb;
		private TextView count;
		private View btnDelete;
		private View icType;
		
		/**
		 * The item from the latest setData call. onClick hands it to the dialogs, so after
		 * recycling a tap refers to the item the row now shows.
		 */
		private ShopcartItem item;

		public ShopcartItemHolder(View convertView) {
			super();
			img = (ImageView) convertView.findViewById(R.id.shopcart_item_img);
			name = (TextView) convertView
					.findViewById(R.id.shopcart_item_name);
			priceVnb = (TextView) convertView
					.findViewById(R.id.shopcart_item_price_vnb);
			count = (TextView) convertView
					.findViewById(R.id.shopcart_item_count);
			btnDelete = convertView
					.findViewById(R.id.btn_shopcart_item_delete);
			icType = convertView
					.findViewById(R.id.ic_type);

			// Both click targets share this holder as their listener, and onClick tells them apart
			// by view id.
			count.setOnClickListener(this);
			btnDelete.setOnClickListener(this);
		}

		public void setData(ShopcartItem item) {
			this.item = item;
			if (item != null) {
				ImageLoader.getInstance().displayImage(item.getSrc(), img,
						mOptions);
				name.setText(item.getName());
				priceVnb.setText(item.getPrice());
				count.setText(item.getQuantity());
				// Pay types "0", "1" and "2" each pick an icon. Any other value leaves the
				// background from the row's previous use.
				if(item.getPayType().equals("0")){
					icType.setBackgroundResource(R.drawable.ic_rmb);
				}else if(item.getPayType().equals("1")){
					icType.setBackgroundResource(R.drawable.ic_vnb);
				}else if(item.getPayType().equals("2")){
					icType.setBackgroundResource(R.drawable.ic_vjf);
				}
			}
		}

		@Override
		public void onClick(View v) {
			ShopcartActivity activity = mWeakReference
					.get();
			switch (v.getId()) {
			case R.id.shopcart_item_count:
				// A dialog field that is still null makes the tap do nothing.
				if (activity.mCountDialog != null) {
					activity.mCountDialog.show(item);
				}
				break;
			case R.id.btn_shopcart_item_delete:
				if (activity.mDeleteDialog != null) {
					activity.mDeleteDialog.show(item);
				}
				break;
			}
		}

	}

}
