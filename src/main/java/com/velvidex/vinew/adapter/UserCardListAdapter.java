/*
 * Binds a list of UserCardInfo records to recycled rows built from list_item_usercard. Each row
 * shows an image loaded from getUrl and the company, card, level and getTjf text. Every row's
 * clickable views share four adapter-wide click listeners. setData stores the row's UserCardInfo
 * as each view's tag, and the listeners read that tag back to pass the record to the callback
 * registered through setOnUserCardListItemClickListener. The listeners look up that callback only
 * when a tap happens, so it can be set before or after rows exist.
 */
package com.velvidex.vinew.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidex.vinew.R;
import com.velvidex.vinew.bean.UserCardInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class UserCardListAdapter extends BaseAdapter {

	/**
	 * Held by reference as passed in; a null list is allowed and reads as an empty list.
	 */
	private List<UserCardInfo> mUserCardInfoList;

	/**
	 * Shared display options for every row: loaded images go to the memory cache and to the disc
	 * cache.
	 */
	private DisplayImageOptions mOptions;

	/**
	 * Callback for taps on row views; it may stay null, and then every tap is ignored.
	 */
	private OnUserCardListItemClickListener mListItemClickListener;

	public UserCardListAdapter(List<UserCardInfo> userCardInfoList) {
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();
		mUserCardInfoList = userCardInfoList;
	}
	
	
	/**
	 * Image tap: forwards the tapped row's record to onShopBouttomClickListener. Both the callback
	 * and the tag are checked, because a view's tag is set only once setData has run with a
	 * non-null item.
	 */
	private View.OnClickListener mShopClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mListItemClickListener!=null) {
				Object obj = v.getTag();
				if (obj!=null) {
					UserCardInfo userCardInfo = (UserCardInfo) obj;
					mListItemClickListener.onShopBouttomClickListener(userCardInfo);
				}
			}
		}
	};

	/**
	 * Shared by btnJF and btnDetail, so a tap on either one reports onDetailBouttomClickListener.
	 */
	private View.OnClickListener mDetailClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mListItemClickListener!=null) {
				Object obj = v.getTag();
				if (obj!=null) {
					UserCardInfo userCardInfo = (UserCardInfo) obj;
					mListItemClickListener.onDetailBouttomClickListener(userCardInfo);
				}
			}
		}
	};


	/**
	 * Shared by btnExchange and btnRedemption, so a tap on either one ends in
	 * onRedemptionBouttomClickListener.
	 */
	private View.OnClickListener mRedemptionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mListItemClickListener!=null) {
				Object obj = v.getTag();
				if (obj!=null) {
					UserCardInfo userCardInfo = (UserCardInfo) obj;
					mListItemClickListener.onRedemptionBouttomClickListener(userCardInfo);
				}
			}
		}
	};

	/**
	 * Only btnReferrals uses this listener.
	 */
	private View.OnClickListener mReferralsClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mListItemClickListener!=null) {
				Object obj = v.getTag();
				if (obj!=null) {
					UserCardInfo userCardInfo = (UserCardInfo) obj;
					mListItemClickListener.onReferralsBouttomClickListener(userCardInfo);
				}
			}
		}
	};

	public void setOnUserCardListItemClickListener(OnUserCardListItemClickListener listener){
		mListItemClickListener = listener;
	}

	@Override
	public int getCount() {
		return (null == mUserCardInfoList) ? 0 : mUserCardInfoList.size();
	}

	@Override
	public UserCardInfo getItem(int position) {
		// Out-of-range positions, such as -1 or getCount(), return null instead of throwing, and
		// setData then skips the row.
		return (position >= 0 && position < getCount()) ? mUserCardInfoList
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;
		// A new row view is built and its Holder is stored as the view's tag only when there is
		// nothing to recycle. A recycled view already carries its Holder, so the findViewById
		// lookups and listener wiring run once per row view.
		if (null == convertView) {
			convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(), parent, R.layout.list_item_usercard);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// This runs on every call because a recycled view still shows, and still carries tags for,
		// the item it last displayed.
		holder.setData(getItem(position));

		// Even positions get list_item_bg_1 and odd ones get list_item_bg_2: rows 0 and 2 against
		// rows 1 and 3. The colour is set on every call because a recycled view may come from a
		// row of the other parity.
		if (position % 2 == 0) {
			holder.expandableToggle.setBackgroundColor(parent.getContext().getResources().getColor(R.color.list_item_bg_1));
		} else {
			holder.expandableToggle.setBackgroundColor(parent.getContext().getResources().getColor(R.color.list_item_bg_2));
		}
		return convertView;
	}

	/**
	 * Caches a row's child views and attaches the shared listeners once, when the row view is
	 * created.
	 */
	class Holder {
		private ImageView img;
		private TextView name;
		private TextView card;
		private TextView level;
		private TextView jf;

		private View expandableToggle;
		private View btnJF;
		private View btnExchange;
		private View btnDetail;
		private View btnRedemption;
		private View btnReferrals;



		public Holder(View convertView) {

			img = (ImageView) convertView.findViewById(R.id.img);
			name = (TextView) convertView.findViewById(R.id.name);
			card = (TextView) convertView.findViewById(R.id.card);
			level = (TextView) convertView.findViewById(R.id.level);
			jf = (TextView) convertView.findViewById(R.id.jf);

			expandableToggle = convertView.findViewById(R.id.expandable_toggle_layout);

			btnJF = convertView.findViewById(R.id.btn_jf);
			btnExchange = convertView.findViewById(R.id.btn_usercard_exchange);

			btnDetail = convertView.findViewById(R.id.btn_jf_detail);
			btnRedemption = convertView.findViewById(R.id.btn_jf_redemption);
			btnReferrals = convertView.findViewById(R.id.btn_company_referrals);
			

			// Listeners are wired here rather than in setData because they are the same for every
			// item; only the tags change from item to item.
			img.setOnClickListener(mShopClickListener);
			btnJF.setOnClickListener(mDetailClickListener);
			btnExchange.setOnClickListener(mRedemptionClickListener);

			btnDetail.setOnClickListener(mDetailClickListener);
			btnRedemption.setOnClickListener(mRedemptionClickListener);
			btnReferrals.setOnClickListener(mReferralsClickListener);
		}

		public void setData(UserCardInfo userCardInfo) {
			// A null item returns at once, which leaves the row's text, image and tags as they
			// were.
			if (userCardInfo == null) {
				return;
			}
			ImageLoader.getInstance().displayImage(userCardInfo.getUrl(), img, mOptions);
			name.setText(userCardInfo.getCompany());
			card.setText(userCardInfo.getCard());
			level.setText(userCardInfo.getLevel());
			jf.setText(userCardInfo.getTjf());
			
			// The shared listeners cast these tags back to UserCardInfo, so the object set here is
			// the one passed to the callback.
			img.setTag(userCardInfo);
			
			btnJF.setTag(userCardInfo);
			btnExchange.setTag(userCardInfo);
			btnDetail.setTag(userCardInfo);
			btnRedemption.setTag(userCardInfo);
			btnReferrals.setTag(userCardInfo);
		}
	}

	/**
	 * Implemented by whoever registers through setOnUserCardListItemClickListener; each method
	 * receives the record of the row whose view was tapped.
	 */
	public static interface OnUserCardListItemClickListener{
		public void onShopBouttomClickListener(UserCardInfo userCardInfo);
		public void onDetailBouttomClickListener(UserCardInfo userCardInfo);
		public void onRedemptionBouttomClickListener(UserCardInfo userCardInfo);
		public void onReferralsBouttomClickListener(UserCardInfo userCardInfo);
	}

}
