/*
 * Sends free-text feedback through FeedbackClient and blocks the screen with a non-cancelable
 * progress dialog while the request runs. Submit first checks that the text is non-empty. The
 * request handler shows the dialog in onStart and hides it in onFinish, and on a successful JSON
 * reply it shows a toast and leaves the screen. One ProgressDialog is created lazily and shared by
 * these callbacks and onDestroy.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.FeedbackClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class FeedbackActivity extends Activity implements
		android.view.View.OnClickListener {
	private EditText mFeedbackEdt;
	private Toast mToast;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_feedback));
		mFeedbackEdt = (EditText) findViewById(R.id.feedback_edit);
	}

	@Override
	protected void onDestroy() {
		// A request still pending would leave its dialog on the closed window.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		case R.id.topbar_btn_submit:
			if (checkFeedback()) {
				feedback(mFeedbackEdt.getText().toString());
			}
			break;
		default:
			break;
		}
	}

	private boolean checkFeedback() {
		if (mFeedbackEdt.getText() == null
				|| mFeedbackEdt.getText().toString().equals("")) {
			setError(mFeedbackEdt, "请输入内容");
			return false;
		}
		return true;
	}

	private void feedback(String content) {
		FeedbackClient.postFeedback(content, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				// Shown before the request goes out; onFinish hides it whatever the outcome.
				showProgressDialog(true, "正在提交...");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				showProgressDialog(false, null);
			}

			@Override
			public void onSuccess(String response) {
				if (response == null || response.length() == 0) {
					showToast("数据访问异常");
					return;
				}
				Gson gson = new Gson();
				ClientResultInfo result;
				try {
					result = gson.fromJson(response,
							new TypeToken<ClientResultInfo>() {
							}.getType());
					if (result.isSuccess()) {
						showToast("反馈成功");
						// Leaves only on success; on an error the text stays, so the user can
						// submit again.
						onBackPressed();
					} else {
						// Uses the generic error text when the server sent no detail message.
						showToast(result.getDetail() == null ? "数据访问异常" : result
								.getDetail());
					}

				} catch (JsonSyntaxException e) {
					showToast("数据解析失败");
				}
			}

			@Override
			public void onFailure(Throwable error, String response) {
				showToast("网络请求失败");
			}
		});
	}

	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (java.lang.NullPointerException e) {

		}
	}

	private void setError(TextView view, CharSequence msg) {
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(
				Color.RED);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(msg);
		// Colours the whole message red.
		ssbuilder.setSpan(fgcspan, 0, msg.length(), 0);
		view.setFocusable(true);
		view.setError(ssbuilder);
		view.requestFocus();
	}

	private void showProgressDialog(boolean isShow, String msg) {
		// Created on the first call and reused; being non-cancelable, it cannot be dismissed with
		// back while a request is pending.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}

		// Both branches check isShowing, so repeated show or hide calls do nothing, and the
		// message is set only when the dialog actually opens.
		if (isShow && !mProgressDialog.isShowing()) {
			mProgressDialog.setMessage(msg);
			mProgressDialog.show();
		} else if (!isShow && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
