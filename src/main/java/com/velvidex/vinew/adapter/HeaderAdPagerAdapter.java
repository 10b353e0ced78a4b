/*
 * Supplies center-cropped, full-size ImageViews for a Gallery of ad images, one per AdImageBean,
 * loaded from each bean's sadurl. While an image loads, the launcher icon is shown as a
 * placeholder, and results are cached in memory and on disc. The list is never null after
 * construction, and setData replaces it and tells observers to redraw.
 */
package com.velvidex.vinew.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.velvidex.vinew.R;
import com.velvidex.vinew.httpClient.AdImageClient.AdImageBean;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class HeaderAdPagerAdapter extends BaseAdapter{
	
	private List<AdImageBean> mAdImageList;
	private DisplayImageOptions mOptions = null;

	public HeaderAdPagerAdapter(List<AdImageBean> list) {
		// A null list becomes an empty one, so getCount starts at 0 instead of failing.
		if (list != null) {
			mAdImageList = list;
		} else {
			mAdImageList = new ArrayList<AdImageBean>();
		}
		
		mOptions = new DisplayImageOptions.Builder().
				showImageOnLoading(R.drawable.ic_launcher).
				cacheInMemory(true).
				cacheOnDisc(true).
				build();
	}
	
	public void setData(List<AdImageBean> list) {
		// A null argument is ignored and the current ads stay on screen.
		if (list != null) {
			mAdImageList = list;
			this.notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		return mAdImageList == null ? 0 : mAdImageList.size();
	}

	@Override
	public AdImageBean getItem(int position) {
		return mAdImageList != null && mAdImageList.size() > position ? mAdImageList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
		
			convertView = new ImageView(parent.getContext());
			// Gallery.LayoutParams are used because these views are placed inside a Gallery,
			// filling it in both directions.
			android.widget.Gallery.LayoutParams params = new Gallery.LayoutParams(android.widget.Gallery.LayoutParams.MATCH_PARENT, android.widget.Gallery.LayoutParams.MATCH_PARENT);
			convertView.setLayoutParams(params);
			((ImageView) convertView).setScaleType(ImageView.ScaleType.CENTER_CROP);
			convertView.setBackgroundResource(R.drawable.bg_color_f6f6f6);
		}
		
		AdImageBean info = getItem(position);
		// A missing bean or sadurl leaves url empty, yet displayImage is still called for every
		// position.
		String url = "";
		if (info != null && info.getSadurl() != null) {
			url = info.getSadurl();
		}
		
		ImageLoader.getInstance().displayImage(url, (ImageView) convertView, mOptions);
		
		return convertView;
	}
	
}
