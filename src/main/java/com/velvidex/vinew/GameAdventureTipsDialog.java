/*
 * Shows a full-screen dialog that can't be cancelled, with a fixed message, and reports which of
 * its two buttons was pressed to the listener given at construction. Neither button dismisses the
 * dialog here, so the listener has to close it.
 */
package com.velvidex.vinew;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;

public class GameAdventureTipsDialog extends Dialog {
	private TextView mTipsTextView;
	private OnAdventureTipsItemClickListener mListener;

	public GameAdventureTipsDialog(Context context,
			OnAdventureTipsItemClickListener listener) {
		super(context, R.style.MyDialog);
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(getContext(),
				R.layout.dialog_adcenture_tips));

		// Edits the attributes object returned by the window to request full width, full height
		// and the dialog animation style.
		WindowManager.LayoutParams lay = getWindow().getAttributes();
		lay.height = WindowManager.LayoutParams.MATCH_PARENT;
		lay.width = WindowManager.LayoutParams.MATCH_PARENT;
		lay.windowAnimations = R.style.AnimationDialog;

		mTipsTextView = (TextView) findViewById(R.id.dialog_tips_txt);
		mTipsTextView.setText("欢迎进入冒险模式，此次游戏会扣除牛币10枚，祝你好运！！！");
		// Back presses and outside taps don't close the dialog.
		setCancelable(false);

		findViewById(R.id.btn_dialog_adventure_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onCancleClick();
						}
					}
				});
		findViewById(R.id.btn_dialog_adventure_play).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onPlayClick();
						}
					}
				});
	}

	/**
	 * Callbacks for the two buttons; a null listener makes both buttons do nothing.
	 */
	public interface OnAdventureTipsItemClickListener {
		public void onCancleClick();

		public void onPlayClick();

	}
}
