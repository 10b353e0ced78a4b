/*
 * Confirmation dialog that holds one item of type T and hands it to a listener when submit is
 * pressed, or reports cancel. Callers use show(T) so the item is stored first. The dialog fills
 * the window, uses its own animation style, and cannot be dismissed by back or an outside touch.
 */
package com.velvidex.vinew;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;

public class DeleteDialog<T> extends Dialog implements
		android.view.View.OnClickListener {

	private OnDeleteItemClickListener<T> mListener;
	/**
	 * Item stored by the last show(T) call and passed to onSubmitListener.
	 */
	private T t;

	public DeleteDialog(Context context,
			OnDeleteItemClickListener<T> listener) {
		super(context, R.style.MyDialog);
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(getContext(),
				R.layout.dialog_delete));

		WindowManager.LayoutParams lay = getWindow().getAttributes();
		lay.height = WindowManager.LayoutParams.FILL_PARENT;
		lay.width = WindowManager.LayoutParams.FILL_PARENT;
		lay.windowAnimations = R.style.AnimationDialog;

		setCancelable(false);

		findViewById(R.id.btn_cancle).setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	public void show(T t) {
		// A null item is ignored and the dialog is not shown.
		if (t != null) {
			this.t = t;
			super.show();
		}
	}


	@Override
	public void onClick(View v) {
		// With no listener, both buttons do nothing; neither branch dismisses the dialog, so the
		// listener must do that.
		if (mListener != null) {
			switch (v.getId()) {
			case R.id.btn_cancle:
				mListener.onCancleListener();
				break;
			case R.id.btn_submit:
				mListener.onSubmitListener(t);
				break;
			default:
				break;
			}
		}
	}
	
	public interface OnDeleteItemClickListener<T> {
		public void onCancleListener();

		public void onSubmitListener(T t);
	}
}
