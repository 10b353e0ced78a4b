/*
 * Binds a list of JFRedemptionInfo records to list rows, each row showing three lines with an
 * icon, a fixed title and a value from the record. getView reuses a recycled row when one is
 * supplied. Otherwise it gets a new row for the layout from PhoneDisplayAdapter.computeLayout and
 * caches a Holder in the view's tag. Either way, Holder.setData fills the row from getItem.
 */
package com.velvidex.vinew.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvidex.vinew.R;
import com.velvidex.vinew.bean.JFRedemptionInfo;

import java.util.List;

/**
 * 积分详情 兑换列表 适配器
 */
public class JFRedemptionListAdapter extends BaseAdapter {
	/**
	 * May be null; getCount then reports 0 and getItem returns null, so the list shows no rows.
	 */
	private List<JFRedemptionInfo> mList;

	public JFRedemptionListAdapter(List<JFRedemptionInfo> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public JFRedemptionInfo getItem(int position) {
		// Out-of-range positions, negative ones included, yield null instead of throwing;
		// Holder.setData then leaves the row untouched.
		if (position >= 0 && position < getCount()) {
			return mList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = PhoneDisplayAdapter.computeLayout(
					parent.getContext(), parent,
					R.layout.list_item_jf_detail_redemption);
			holder = new Holder(convertView);
			// The tag is what lets the else branch recover the same Holder when this view comes
			// back recycled.
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		
		holder.setData(getItem(position));
		return convertView;
	}

	class Holder {
		private View ic1;
		private TextView title1;
		private TextView content1;
		
		private View ic2;
		private TextView title2;
		private TextView content2;
		
		private View ic3;
		private TextView title3;
		private TextView content3;
		
		public Holder(View convertView) {
			initView(convertView);
		}

		private void initView(View view) {
			ic1 = view.findViewById(R.id.ic_1);
			title1 = (TextView) view.findViewById(R.id.title_1);
			content1 = (TextView) view.findViewById(R.id.content_1);
			
			ic2 = view.findViewById(R.id.ic_2);
			title2 = (TextView) view.findViewById(R.id.title_2);
			content2 = (TextView) view.findViewById(R.id.content_2);
			
			ic3 = view.findViewById(R.id.ic_3);
			title3 = (TextView) view.findViewById(R.id.title_3);
			content3 = (TextView) view.findViewById(R.id.content_3);
		}
		
		public void setData(JFRedemptionInfo info){
			// Icons and titles are reapplied on every bind and are the same for each row; only the
			// three contents vary: goods name, value and memo.
			if(info != null){
				ic1.setBackgroundResource(R.drawable.ic_product);
				ic2.setBackgroundResource(R.drawable.ic_fen);
				ic3.setBackgroundResource(R.drawable.ic_remark);
				
				title1.setText("商品:");
				title2.setText("积分:");
				title3.setText("备注:");
				
				content1.setText(info.getGoodsName());
				content2.setText(info.getValue());
				content3.setText(info.getMemo());
			}
		}
	}

}
