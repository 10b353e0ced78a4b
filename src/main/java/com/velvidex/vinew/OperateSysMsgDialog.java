/*
 * Full-screen dialog that shows one system message with agree, refuse and delete buttons, each
 * passing the message's id to the listener given to the constructor. Dialog.onCreate runs on the
 * first show(), so setSystemMessage, which looks up the text view, has to be called after show().
 * Clicks are ignored until both a listener and a message are present, and onClick never dismisses
 * the dialog itself.
 */
package com.velvidex.vinew;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.httpClient.SystemMessageClient.SystemMessage;

public class OperateSysMsgDialog extends Dialog implements View.OnClickListener {
	private OnOperateSysMsgClickListener mOpListener;
	private SystemMessage mSystemMessage;

	public OperateSysMsgDialog(Context context,
			OnOperateSysMsgClickListener listener) {
		super(context, R.style.MyDialog);
		this.mOpListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(getContext(),
				R.layout.dialog_op_sysmsg));
		// The window's attributes are changed in place so the dialog fills the screen and uses the
		// dialog animation.
		WindowManager.LayoutParams lay = getWindow().getAttributes();
		lay.height = WindowManager.LayoutParams.MATCH_PARENT;// 高
		lay.width = WindowManager.LayoutParams.MATCH_PARENT;// 宽
		lay.windowAnimations = R.style.AnimationDialog; // 添加动画
		setCancelable(true);
		findViewById(R.id.btn_agree).setOnClickListener(this);
		findViewById(R.id.btn_refuse).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
	}

	/**
	 * Keeps the message for later clicks and shows its content; setting another message retargets
	 * all three buttons to its id.
	 */
	public void setSystemMessage(SystemMessage systemMessage) {
		this.mSystemMessage = systemMessage;
		((TextView) findViewById(R.id.dialog_txt)).setText(mSystemMessage
				.getContent());
	}

	public interface OnOperateSysMsgClickListener {
		void onOperateAgreeClickListener(String msgId);

		void onOperateRefuseClickListener(String msgId);

		void onOperateDeleteClickListener(String msgId);
	}

	@Override
	public void onClick(View v) {
		if (mOpListener != null && mSystemMessage != null) {
			switch (v.getId()) {
			case R.id.btn_agree:
				mOpListener.onOperateAgreeClickListener(mSystemMessage.getId());
				break;
			case R.id.btn_refuse:
				mOpListener.onOperateRefuseClickListener(mSystemMessage.getId());
				break;
			case R.id.btn_delete:
				mOpListener
						.onOperateDeleteClickListener(mSystemMessage.getId());
				break;
			default:
				break;
			}
		}
	}
}
