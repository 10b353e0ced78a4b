/*
 * Shows one row per ShopBean, with the shop image and name, up to five goods thumbnails and a more
 * button. BrandHolder binds a row by writing data into view tags. The shop code goes as a String
 * on the name, image and more button, and each goods Content goes on its thumbnail. Three
 * listeners per holder read those tags back and forward them to the current
 * OnListItemClickListener. setListItemClickListener can swap that listener at any time.
 * setBrandList only replaces the list reference, so rows change when the list view next asks for
 * views.
 */
package com.velvidex.vinew.adapter;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvidex.vinew.R;
import com.velvidex.vinew.httpClient.ShopListClient.ShopBean;
import com.velvidex.vinew.httpClient.ShopListClient.ShopBean.Content;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TabBrandListAdapter extends BaseAdapter {
	private List<ShopBean> mBrandList;
	
	/**
	 * The header and more callbacks receive the shop code read from a tag. The goods callback
	 * receives the Content of the tapped thumbnail.
	 */
	public interface OnListItemClickListener{
		void onHeaderImgClickListener(String dcode);
		void onGoodsItemClickListener(Content content);
		void onMoreBtnClickListener(String dcode);
	}
	
	private OnListItemClickListener mListItemClickListener;
	
	/**
	 * A white placeholder is shown while an image loads and when loading fails, so a recycled row
	 * does not keep showing the previous shop's pictures.
	 */
	final private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
	.showImageOnFail(R.color.white)
	.showImageOnLoading(R.color.white)
	.cacheInMemory(true).cacheOnDisc(true).build();

	public TabBrandListAdapter(OnListItemClickListener onListItemClickListener, List<ShopBean> brandList) {
		super();
		this.mListItemClickListener = onListItemClickListener;
		this.mBrandList = brandList;
	}
	
	public void setBrandList(List<ShopBean> brandList) {
		this.mBrandList = brandList;
	}
	
	public void setListItemClickListener(OnListItemClickListener onListItemClickListener) {
		this.mListItemClickListener = onListItemClickListener;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows.
		return mBrandList == null ? 0 : mBrandList.size();
	}

	@Override
	public ShopBean getItem(int position) {
		// A null list or an out-of-range position returns null, and setData then leaves the row
		// untouched.
		return mBrandList != null && mBrandList.size() > position ? mBrandList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BrandHolder holder;
		if(convertView == null){
			// The row is inflated and its holder built only when there is no recycled view.
			// Otherwise the holder comes back from the tag.
			convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(),parent, R.layout.list_item_tab_brand);
			holder = new BrandHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (BrandHolder) convertView.getTag();
		}
		holder.setData(getItem(position));
		return convertView;
	}
	
	class BrandHolder{
		private ImageView shopImg;
		private TextView shopName;
		private ImageView goodsItemFirst;
		private ImageView goodsItemSecond;
		private ImageView goodsItemThird;
		private ImageView goodsItemFourth;
		private ImageView goodsItemFifth;
		private View moreBtn;
		
		public BrandHolder(View convertView) {
			initHolder(convertView);
		}
		
		/**
		 * Listeners are attached once here. They read tags at click time, so rebinding only needs
		 * new tags.
		 */
		private void initHolder(View convertView) {
			shopImg = (ImageView) convertView.findViewById(R.id.item_brand_shop_img);
			shopName = (TextView) convertView.findViewById(R.id.item_brand_shop_name);
			goodsItemFirst = (ImageView) convertView.findViewById(R.id.item_brand_goods_first);
			goodsItemSecond = (ImageView) convertView.findViewById(R.id.item_brand_goods_second);
			goodsItemThird = (ImageView) convertView.findViewById(R.id.item_brand_goods_third);
			goodsItemFourth = (ImageView) convertView.findViewById(R.id.item_brand_goods_fourth);
			goodsItemFifth = (ImageView) convertView.findViewById(R.id.item_brand_goods_fifth);
			moreBtn = convertView.findViewById(R.id.btn_tab_brand_item_more);
			
			shopName.setOnClickListener(headerImgClickListener);
			shopImg.setOnClickListener(headerImgClickListener);
			goodsItemFirst.setOnClickListener(goodsItemClickListener);
			goodsItemSecond.setOnClickListener(goodsItemClickListener);
			goodsItemThird.setOnClickListener(goodsItemClickListener);
			goodsItemFourth.setOnClickListener(goodsItemClickListener);
			goodsItemFifth.setOnClickListener(goodsItemClickListener);
			moreBtn.setOnClickListener(moreBtnClickListener);
		}
		
		public void setData(ShopBean brandBean){
			if(brandBean != null){
				// A missing image address or name is replaced by an empty string before it is
				// shown.
				ImageLoader.getInstance().displayImage(brandBean.getDsrc() == null ? "" : brandBean.getDsrc(), shopImg, mOptions);
				shopName.setText(brandBean.getDname() == null ? "" : brandBean.getDname());
				// A null goods list falls through to the final else, which hides every slot.
				List<Content> dcontents = brandBean.getDcontent();
				if(dcontents != null){
					// With more than two goods, the row holding the first slot is shown and slots
					// one to three take items 0 to 2. Slots four and five take items 3 and 4 when
					// they exist. Example: 4 goods fill slots one to four and hide slot five.
					if(dcontents.size() > 2){
						((LinearLayout)goodsItemFirst.getParent()).setVisibility(View.VISIBLE);
						ImageLoader.getInstance().displayImage(dcontents.get(0).getPsrc(), goodsItemFirst, mOptions);
						ImageLoader.getInstance().displayImage(dcontents.get(1).getPsrc(), goodsItemSecond, mOptions);
						goodsItemFirst.setTag(dcontents.get(0));
						goodsItemSecond.setTag(dcontents.get(1));
						goodsItemFirst.setVisibility(View.VISIBLE);
						goodsItemSecond.setVisibility(View.VISIBLE);
						if(dcontents.size() > 2){
							ImageLoader.getInstance().displayImage(dcontents.get(2).getPsrc(), goodsItemThird, mOptions);
							goodsItemThird.setTag(dcontents.get(2));
							goodsItemThird.setVisibility(View.VISIBLE);
						}else{
							goodsItemThird.setVisibility(View.GONE);
						}
						// Each of these checks hides its slot when there are too few goods, so a
						// recycled row does not show extra thumbnails.
						if(dcontents.size() > 3){
							ImageLoader.getInstance().displayImage(dcontents.get(3).getPsrc(), goodsItemFourth, mOptions);
							goodsItemFourth.setTag(dcontents.get(3));
							goodsItemFourth.setVisibility(View.VISIBLE);
						}else{
							goodsItemFourth.setVisibility(View.GONE);
						}
						if(dcontents.size() > 4){
							ImageLoader.getInstance().displayImage(dcontents.get(4).getPsrc(), goodsItemFifth, mOptions);
							goodsItemFifth.setTag(dcontents.get(4));
							goodsItemFifth.setVisibility(View.VISIBLE);
						}else{
							goodsItemFifth.setVisibility(View.GONE);
						}
					}else{
						((LinearLayout)goodsItemFirst.getParent()).setVisibility(View.GONE);
						// With two or fewer goods, the row holding the first slot is hidden and
						// the goods go into slots four and five. Example: 1 good shows item 0 in
						// slot four and hides slot five; 0 goods hides both.
						if(dcontents.size() > 0){
							ImageLoader.getInstance().displayImage(dcontents.get(0).getPsrc(), goodsItemFourth, mOptions);
							goodsItemFourth.setTag(dcontents.get(0));
							goodsItemFourth.setVisibility(View.VISIBLE);
						}else{
							goodsItemFourth.setVisibility(View.GONE);
						}
						if(dcontents.size() > 1){
							ImageLoader.getInstance().displayImage(dcontents.get(1).getPsrc(), goodsItemFifth, mOptions);
							goodsItemFifth.setTag(dcontents.get(1));
							goodsItemFifth.setVisibility(View.VISIBLE);
						}else{
							goodsItemFifth.setVisibility(View.GONE);
						}
					}
				}else{
					// A shop without goods shows no slots, not the last shop's goods.
					((LinearLayout)goodsItemFirst.getParent()).setVisibility(View.GONE);
					goodsItemFourth.setVisibility(View.GONE);
					goodsItemFifth.setVisibility(View.GONE);
				}
				// The shop code is tagged onto all three header targets on every bind, so their
				// clicks report the shop the row shows now.
				shopName.setTag(brandBean.getDcode());
				shopImg.setTag(brandBean.getDcode());
				moreBtn.setTag(brandBean.getDcode());
			}
		}
		
		/**
		 * Each listener is created once per holder. It does nothing when no outer listener is set.
		 */
		private OnClickListener headerImgClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListItemClickListener != null){
					Object object = v.getTag();
					// Only String tags pass, so a shop whose code is null produces no header
					// callback.
					if(object != null && object instanceof String){
						String dcode = (String) object;
						mListItemClickListener.onHeaderImgClickListener(dcode);
					}
				}
			}
		};
		
		private OnClickListener goodsItemClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListItemClickListener != null){
					Object object = v.getTag();
					// Only Content tags pass, so a thumbnail that was never bound ignores taps.
					if(object != null && object instanceof Content){
						Content goodsContent = (Content) object;
						mListItemClickListener.onGoodsItemClickListener(goodsContent);
					}
				}
			}
		};
		
		private OnClickListener moreBtnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListItemClickListener != null){
					Object object = v.getTag();
					// Reports the same shop code as the header, through the separate more
					// callback.
					if(object != null && object instanceof String){
						String dcode = (String) object;
						mListItemClickListener.onMoreBtnClickListener(dcode);
					}
				}
			}
		};
	}
}
