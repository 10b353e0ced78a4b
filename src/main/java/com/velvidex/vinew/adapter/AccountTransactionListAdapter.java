/*
 * Binds account transaction records to rows of list_item_transaction, showing each record's
 * merchant icon, name, serial number, balance, amount, time and type. Rows are recycled through a
 * TransactionHolder kept in the view tag, so view lookups happen once per inflated row.
 * Backgrounds alternate by position parity, and icons load by URL through the shared image loader
 * with memory and disc caching.
 */
package com.velvidex.vinew.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidex.vinew.R;
import com.velvidex.vinew.bean.AccountTransactionInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AccountTransactionListAdapter extends BaseAdapter {

	/**
	 * The caller's list is stored as given; a null list makes the adapter empty.
	 */
	private List<AccountTransactionInfo> mList;
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();

	public AccountTransactionListAdapter(List<AccountTransactionInfo> list) {
		this.mList = list;
	}
	
	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public AccountTransactionInfo getItem(int position) {
		// Out-of-range positions give null, which setData then ignores.
		return (position < 0 || position >= getCount()) ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TransactionHolder holder;
		
		// A new row is inflated only when there is no recycled view, and its holder is attached
		// through setTag for later reuse.
		if (convertView == null) {
			convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(), parent, R.layout.list_item_transaction);
			
			holder = new TransactionHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (TransactionHolder) convertView.getTag();
		}
		
		// Set on every bind because a recycled row may carry the other colour; positions 0 and 2
		// get list_item_bg_1, positions 1 and 3 get list_item_bg_2.
		if (position % 2 == 0) {
			convertView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.list_item_bg_1));
		} else {
			convertView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.list_item_bg_2));
		}
		
		holder.setData(getItem(position));
		
		return convertView;
	}

	class TransactionHolder {
		
		private ImageView img;	//标志
		private TextView name;	//商户名称
		private TextView num;	//流水号
		private TextView balance;	//余额
		private TextView amount;	//变动
		private TextView time;	//时间
		private TextView type;	//流水类型
		
		
		public TransactionHolder(View root) {
			img = (ImageView) root.findViewById(R.id.img);
			name = (TextView) root.findViewById(R.id.name);
			num = (TextView) root.findViewById(R.id.num);
			balance = (TextView) root.findViewById(R.id.balance);
			amount = (TextView) root.findViewById(R.id.amount);
			time = (TextView) root.findViewById(R.id.time);
			type = (TextView) root.findViewById(R.id.type);
		}
		
		public void setData(AccountTransactionInfo info) {
			// A null record leaves the row showing whatever a recycled view held before.
			if (info != null) {
				ImageLoader.getInstance().displayImage(info.getUrl(), img, mOptions);
				name.setText(info.getCompany());
				num.setText(info.getSerialNum());
				balance.setText(info.getBalance());
				amount.setText(info.getAmount());
				time.setText(info.getTime());
				type.setText(info.getType());
			}
			
		}
	}
}
