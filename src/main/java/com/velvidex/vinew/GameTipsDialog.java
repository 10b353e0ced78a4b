/*
 * Shows a full-screen, non-cancelable dialog with a tip text and a begin button that reports to
 * OnBeginListener. The text can be set before or after creation: setTipsTxt stores it in mTipsTxt,
 * onCreate applies the stored value, and any later call also updates the view directly.
 */
package com.velvidex.vinew;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;

/**
 * 游戏提示对话框
 *
 */
public class GameTipsDialog extends Dialog {

	private OnBeginListener mListener;
	private View mContentView;
	/**
	 * Starts empty, so onCreate shows no text if no tip was set.
	 */
	private String mTipsTxt = "";
	private TextView mTipsTextView;

	public GameTipsDialog(Context context, OnBeginListener listener) {
		super(context, R.style.MyDialog);
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContentView = PhoneDisplayAdapter.computeLayout(getContext(), R.layout.dialog_game_tips);
		setContentView(mContentView);
		WindowManager.LayoutParams lay = getWindow().getAttributes();
		lay.height = WindowManager.LayoutParams.FILL_PARENT;
		lay.width = WindowManager.LayoutParams.FILL_PARENT;
		lay.windowAnimations = R.style.AnimationDialog;
		
		mTipsTextView= (TextView) findViewById(R.id.dialog_tips_txt);
		mTipsTextView.setText(mTipsTxt);
		// The begin button does not dismiss the dialog itself; closing it is left to the listener.
		setCancelable(false);
		findViewById(R.id.btn_dialog_tips_begin).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onBeginListener();
				}
			}
		});
	}

	/**
	 * 设置提示内容
	 * @param tipsTxt
	 */
	public void setTipsTxt(String tipsTxt){
		// A null tip is ignored and the previous text is kept.
		if (tipsTxt != null) {
			mTipsTxt = tipsTxt;
			if (mTipsTextView != null) {
				mTipsTextView.setText(mTipsTxt);
			}
		}
	}
	/**
	 * 开始监听
	 *
	 */
	public static interface OnBeginListener{
		void onBeginListener();
	}
}
