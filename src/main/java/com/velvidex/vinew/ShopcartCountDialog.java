/*
 * Modal dialog for editing the quantity of one cart item: show(item) loads the item's current
 * quantity, the minus and plus buttons change it, and submit passes the item id and chosen count
 * to the listener given at construction.
 */
package com.velvidex.vinew;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ShopcartInfo;

public class ShopcartCountDialog extends Dialog implements View.OnClickListener{
	public interface OnShopcartItemQuantityChange
	{
		public void onShopcartItemQuantityChange(String id,int count);
	}
	private EditText mEditText;
	/**
	 * Current quantity; the minus button never takes it below 1, and it falls back to 1 when the
	 * item's quantity isn't a number.
	 */
	private int count=1;
	private ShopcartInfo.ShopcartItem mShopcartItem;
	private OnShopcartItemQuantityChange mItemQuantityChange;
	public ShopcartCountDialog(Context context,OnShopcartItemQuantityChange itemQuantityChange) {
		super(context, R.style.MyDialog);
		mItemQuantityChange=itemQuantityChange;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(getContext(), R.layout.dialog_shopcart_count));
		WindowManager.LayoutParams lay=getWindow().getAttributes();
		lay.height=WindowManager.LayoutParams.MATCH_PARENT;
		lay.width=WindowManager.LayoutParams.MATCH_PARENT;
		lay.windowAnimations=R.style.AnimationDialog;
		mEditText=(EditText) findViewById(R.id.dialog_count);
		findViewById(R.id.shopcart_dialog_count_minus).setOnClickListener(this);
		findViewById(R.id.shopcart_dialog_count_plus).setOnClickListener(this);
		findViewById(R.id.btn_cancle).setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);
		// A back press or a tap outside does not close the dialog; only cancel or submit do.
		setCancelable(false);
	}
	
	public void show(ShopcartInfo.ShopcartItem shopcartItem)
	{
		mShopcartItem=shopcartItem;
		if(mShopcartItem!=null)
		{
			// For example, " 3 " becomes 3 after trim, while "abc" gives 1.
			try{count=Integer.parseInt(mShopcartItem.getQuantity().trim());}
			catch(NumberFormatException e){count=1;};		
			// super.show() must come first: on the first show it runs onCreate, which is where
			// mEditText is found.
			super.show();
			mEditText.setText(String.valueOf(count));
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_cancle:
		{
			dismiss();
		}
		break;
		case R.id.btn_submit:
		{
			if(mItemQuantityChange!=null)
			{
				// The count field is sent, not the text box's contents; without a listener the
				// dialog stays open.
				mItemQuantityChange.onShopcartItemQuantityChange(mShopcartItem.getId(),count);
				dismiss();
			}
		}
		break;
		case R.id.shopcart_dialog_count_minus:
		{
			// A count of 2 becomes 1, but at 1 the click does nothing.
			if(count>1)
			{
				mEditText.setText(String.valueOf(--count));
			}
		}
		break;
		case R.id.shopcart_dialog_count_plus:
		{
			mEditText.setText(String.valueOf(++count));
		}
		break;
		}
	}

}
