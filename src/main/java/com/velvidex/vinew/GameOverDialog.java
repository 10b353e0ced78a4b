/*
 * Shows a full-screen, non-cancelable dialog when a game ends, offering a back button plus either
 * a rebirth or an again button depending on the game mode, and forwards each press to the
 * OnGameOverClickListener given at construction. The mode is fixed in the constructor; onCreate
 * reveals rebirth in adventure mode and again otherwise, and setTimeout can later hide rebirth.
 * setTxt and setTimeout rely on views that exist only after onCreate, so they belong after the
 * dialog is shown.
 */
package com.velvidex.vinew;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.httpClient.GameClient;

/**
 * 游戏结束对话框
 *
 */
public class GameOverDialog extends Dialog implements View.OnClickListener {

	private OnGameOverClickListener mListener;
	private TextView mGameOverTxt;
	private GameClient.GameMode mGameMode;

	public GameOverDialog(Context context, OnGameOverClickListener listener, GameClient.GameMode gameMode) {
		super(context, R.style.MyDialog);
		mListener = listener;
		mGameMode = gameMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(getContext(), R.layout.dialog_game_over));
		WindowManager.LayoutParams lay = getWindow().getAttributes();
		lay.height = WindowManager.LayoutParams.FILL_PARENT;
		lay.width = WindowManager.LayoutParams.FILL_PARENT;
		lay.windowAnimations = R.style.AnimationDialog;

		mGameOverTxt = (TextView) findViewById(R.id.dialog_game_over_txt);

		setCancelable(false);
		findViewById(R.id.btn_game_over_dialog_back).setOnClickListener(this);
		findViewById(R.id.btn_game_over_dialog_again).setOnClickListener(this);
		findViewById(R.id.btn_game_over_dialog_rebirth).setOnClickListener(this);
		// Adventure mode shows rebirth; every other mode shows again instead.
		if (mGameMode.equals(GameClient.GameMode.MODE_ADVENTURE)) {
			findViewById(R.id.btn_game_over_dialog_rebirth).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btn_game_over_dialog_again).setVisibility(View.VISIBLE);
		}
	}

	public void setTxt(String txt) {
		// Calls made before onCreate are ignored because the text view is not bound yet.
		if (txt != null && mGameOverTxt != null) {
			mGameOverTxt.setText(txt);
		}
	}
	
	public void setTimeout(boolean timeout) {
		if (mGameMode.equals(GameClient.GameMode.MODE_ADVENTURE)) {
			// Only in adventure mode: a timeout hides rebirth, otherwise it is shown.
			findViewById(R.id.btn_game_over_dialog_rebirth).setVisibility(timeout ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_game_over_dialog_again:

			if (mListener != null) {
				mListener.onAgainClick();
			}
			break;
		case R.id.btn_game_over_dialog_rebirth:
			if (mListener != null) {
				mListener.onRebirthClick();
			}
			break;
		// The back button and any other id count as back.
		default:
			if (mListener != null) {
				mListener.onBackClick();
			}
			break;
		}
	}

	/**
	 * 游戏结束点击监听
	 *
	 */
	public static interface OnGameOverClickListener {
		/**
		 * 返回
		 */
		void onBackClick();

		/**
		 * 再来一局
		 */
		void onAgainClick();

		/**
		 * 复活
		 */
		void onRebirthClick();
	}
}
