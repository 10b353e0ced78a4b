/*
 * Lists saved receiving addresses, one recycled row per entry. Each row shows name, phone, postal
 * code and area plus address, and marks the default entry with a different background and a
 * visible tag view. The row's edit, set-default and delete buttons all report to a single
 * OnExpandableBtnClickListener, together with the clicked button and the entry last bound to that
 * row. Rows are created or reused in getView, and holder.setData rebinds the stored entry each
 * time.
 */
package com.velvidex.vinew.adapter;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvidex.vinew.R;
import com.velvidex.vinew.httpClient.ReceivingInfoClient.ReceivingInfo;

import java.util.List;

public class ReceivingInfoListAdapter extends BaseAdapter {

	/**
	 * The clicked button view is passed so one callback can tell the edit, set-default and delete
	 * buttons apart.
	 */
	public interface OnExpandableBtnClickListener {
		public void onExpandableBtnClickListener(View btn, ReceivingInfo info);
	}

	/**
	 * The holder is also the click listener of its three buttons, so a click reads the entry that
	 * was bound to this row most recently.
	 */
	class ReceivingInfoItemHolder implements OnClickListener {
		private View convertView;
		private View isDefaultTxt;
		private TextView name;
		private TextView phone;
		private TextView zipCode;
		private TextView addr;
		private TextView btnEdit;
		private TextView btnSetDefault;
		private TextView btnDelete;
		/**
		 * Replaced on every setData call with non-null data, which keeps button callbacks pointing
		 * at the entry the row shows now.
		 */
		private ReceivingInfo info;

		public ReceivingInfoItemHolder(View convertView) {
			this.convertView = convertView;
			this.isDefaultTxt = convertView.findViewById(R.id.is_default);
			this.name = (TextView) convertView.findViewById(R.id.name);
			this.phone = (TextView) convertView.findViewById(R.id.phone);
			this.zipCode = (TextView) convertView.findViewById(R.id.zipcode);
			this.addr = (TextView) convertView.findViewById(R.id.addr);

			this.btnEdit = (TextView) convertView
					.findViewById(R.id.btn_expandable_edit);
			this.btnSetDefault = (TextView) convertView
					.findViewById(R.id.btn_expandable_set_default);
			this.btnDelete = (TextView) convertView
					.findViewById(R.id.btn_expandable_delete);
			btnEdit.setOnClickListener(this);
			btnSetDefault.setOnClickListener(this);
			btnDelete.setOnClickListener(this);
		}

		public void setData(ReceivingInfo data) {
			// A null entry is skipped entirely, so a reused row keeps its previous contents and
			// its previous info for clicks.
			if (data != null) {
				this.info = data;
				//isDefault
				if(data.isDefault()){
					convertView.setBackgroundResource(R.drawable.bg_receiving_item_default);
					isDefaultTxt.setVisibility(View.VISIBLE);
				}else{
					convertView.setBackgroundResource(R.drawable.bg_receiving_item);
					isDefaultTxt.setVisibility(View.GONE);
				}
				
				name.setText(data.getXman());
				phone.setText(data.getXphone());
				zipCode.setText(data.getXpcode());
				// Area and street are joined with one space; a null part is appended as the text
				// "null".
				addr.setText(data.getXarea() + " " + data.getXadress());
			}
		}

		@Override
		public void onClick(View v) {
			// Clicks are ignored when no listener was given or the row has not been bound yet.
			if (mListener != null && info != null) {
				mListener.onExpandableBtnClickListener(v, info);
			}
		}

	}

	private List<ReceivingInfo> mReceivingInfoList;
	private OnExpandableBtnClickListener mListener;

	public ReceivingInfoListAdapter(List<ReceivingInfo> receivingInfoList,
			OnExpandableBtnClickListener listener) {
		mReceivingInfoList = receivingInfoList;
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mReceivingInfoList == null ? 0 : mReceivingInfoList.size();
	}

	@Override
	public ReceivingInfo getItem(int position) {
		// A position at or past the end gives null, which setData then ignores.
		return mReceivingInfoList == null || position >= mReceivingInfoList.size() ? null
				: mReceivingInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReceivingInfoItemHolder holder;
		if (convertView == null) {
			convertView = PhoneDisplayAdapter.computeLayout(
					parent.getContext(), parent,
					R.layout.list_item_receiving_info);
			holder = new ReceivingInfoItemHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ReceivingInfoItemHolder) convertView.getTag();
		}
		holder.setData(getItem(position));
		return convertView;
	}
}
