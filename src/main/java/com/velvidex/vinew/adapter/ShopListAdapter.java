/*
 * Shows a list of shops, each row with an image loaded through ImageLoader and a name. The
 * constructor turns a null list into an empty one, so the count and item methods can index the
 * list directly. Rows are reused through BrandHolder kept in the view tag, and each bind either
 * fills the row from a shop or clears it when the item is null.
 */
package com.velvidex.vinew.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidex.vinew.R;
import com.velvidex.vinew.httpClient.ShopListClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ShopListAdapter extends BaseAdapter {

    private List<ShopListClient.ShopBean> mBrandList;
    
    /**
     * Shared by every row image load; images are cached in memory and on disc.
     */
    private final DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisc(true)
            .build();
    
    class BrandHolder {
        private ImageView shopImg;
        private TextView shopName;

        public BrandHolder(View convertView) {
        	shopImg  = (ImageView) convertView.findViewById(R.id.shop_img);
        	shopName  = (TextView) convertView.findViewById(R.id.shop_name);
        }

        /**
         * A null source or name becomes an empty string before display. A null shop sets the image
         * to the list_line_bg color and clears the name, so a recycled row shows no stale shop.
         */
        private void setData(ShopListClient.ShopBean shopinfo) {
        	if(shopinfo != null){
        		 ImageLoader.getInstance().displayImage(shopinfo.getDsrc()==null?"":shopinfo.getDsrc(), shopImg,
     	                mOptions);
        		 shopName.setText(shopinfo.getDname()==null?"":shopinfo.getDname());
        	}else{
        		shopImg.setImageResource(R.color.list_line_bg);
        		shopName.setText("");
        	}
        }

    }
    
    public ShopListAdapter(List<ShopListClient.ShopBean> brandList) {
        // Storing an empty list instead of null means getCount returns 0 for a null input.
        mBrandList = brandList==null?new ArrayList<ShopListClient.ShopBean>():brandList;
    }

    @Override
    public int getCount() {
        return mBrandList.size();
    }

    @Override
    public ShopListClient.ShopBean getItem(int position) {
        // The position goes straight to the list, so it must be between 0 and getCount() - 1.
        return mBrandList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BrandHolder holder;
        if (convertView == null) {
            convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(), parent,
                            R.layout.list_item_shop);
            holder = new BrandHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BrandHolder) convertView.getTag();
        }
        holder.setData(getItem(position));
        return convertView;
    }

}
