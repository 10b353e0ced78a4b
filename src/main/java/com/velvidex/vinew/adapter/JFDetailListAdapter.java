/*
 * Lists JFDetailInfo records as rows of list_item_jf_detail_redemption. Each row has three
 * labelled lines: order code, time and value. Icons and label text are the same for every row, and
 * only the three content fields come from the record. Recycled rows reuse a Holder kept in the
 * view tag, so view lookups happen once per inflated row.
 */
package com.velvidex.vinew.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvidex.vinew.R;
import com.velvidex.vinew.bean.JFDetailInfo;

import java.util.List;

public class JFDetailListAdapter extends BaseAdapter {

	private List<JFDetailInfo> mList;
	
	public JFDetailListAdapter(List<JFDetailInfo> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public JFDetailInfo getItem(int position) {
		// Out-of-range positions give null, which setData ignores.
		return (position < 0 || position >= getCount()) ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(), parent, R.layout.list_item_jf_detail_redemption);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		holder.setData(getItem(position));
		return convertView;
	}
	
	/**
	 * Keeps three icon, label and content triples, one per line of the row layout.
	 */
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
		
		public Holder(View root) {
			ic1 = root.findViewById(R.id.ic_1);
			title1 = (TextView) root.findViewById(R.id.title_1);
			content1 = (TextView) root.findViewById(R.id.content_1);
			
			ic2 = root.findViewById(R.id.ic_2);
			title2 = (TextView) root.findViewById(R.id.title_2);
			content2 = (TextView) root.findViewById(R.id.content_2);
			
			ic3 = root.findViewById(R.id.ic_3);
			title3 = (TextView) root.findViewById(R.id.title_3);
			content3 = (TextView) root.findViewById(R.id.content_3);
		}
		
		public void setData(JFDetailInfo info) {
			
			// A null record leaves a recycled row with its previous contents.
			if (info != null) {
				// Icons and labels are set again on every bind even though they never change.
				ic1.setBackgroundResource(R.drawable.ic_paper);
				ic2.setBackgroundResource(R.drawable.ic_clock);
				ic3.setBackgroundResource(R.drawable.ic_flower);
				
				title1.setText("单      号:");
				title2.setText("时      间:");
				title3.setText("订单积分:");
				
				content1.setText(info.getOdCode());
				content2.setText(info.getTime());
				content3.setText(info.getValue());
			}
		}
	}

}
