/*
 * Supplies product images to a Gallery widget. Each item is a full-size ImageView, built in code
 * rather than from a layout, that shows one ProductSrc URL through the Universal Image Loader. The
 * list can be swapped later with setData, which notifies the widget to redraw.
 */
package com.velvidex.vinew.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.velvidex.vinew.R;
import com.velvidex.vinew.bean.ProductInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品图片适配器
 */
public class ProductImgPagerAdapter extends BaseAdapter {
	private List<ProductInfo.ProductSrc> mProductSrcs;
	private DisplayImageOptions mOptions;

	public ProductImgPagerAdapter(List<ProductInfo.ProductSrc> productSrcs) {
		// A null list is replaced by an empty one, so the adapter starts with zero items instead
		// of holding null.
		if (productSrcs != null) {
			mProductSrcs = productSrcs;
		} else {
			mProductSrcs = new ArrayList<ProductInfo.ProductSrc>();
		}

		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
	}

	public void setData(List<ProductInfo.ProductSrc> productSrcs) {
		// A null list is ignored: the current images stay and no change is notified.
		if (productSrcs != null) {
			mProductSrcs = productSrcs;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return mProductSrcs == null ? 0 : mProductSrcs.size();
	}

	@Override
	public ProductInfo.ProductSrc getItem(int position) {
		if (mProductSrcs == null || mProductSrcs.size() <= position) {
			return null;
		}
		return mProductSrcs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only a new view is configured here; recycled views keep their size, FIT_CENTER scaling
		// and background and just get a new image.
		if (convertView == null) {
			convertView = new ImageView(parent.getContext());

			Gallery.LayoutParams params = new Gallery.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			convertView.setLayoutParams(params);

			((ImageView) convertView).setScaleType(ImageView.ScaleType.FIT_CENTER);
			convertView.setBackgroundResource(R.drawable.bg_color_f6f6f6);
		}

		ProductInfo.ProductSrc src = getItem(position);
		String imgUrl = "";
		if (src != null && src.getSrc() != null) {
			imgUrl = src.getSrc();
		}

		ImageLoader.getInstance().displayImage(imgUrl,
				(ImageView) convertView, mOptions);
		return convertView;
	}
}
