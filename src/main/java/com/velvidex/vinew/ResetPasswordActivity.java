/*
 * Changes the account password. A submit click runs checkPassword, which marks the first empty or
 * mismatched field, and only when the check passes are the old and new passwords posted; the
 * confirmation entry is never sent. A non-cancelable progress dialog shows while the request runs.
 * The reply's result envelope then leads either to a success toast and leaving the screen, or to a
 * toast with the server's detail or a generic error.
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
import com.velvidex.vinew.httpClient.PasswordClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 账户-设置-修改密码
 */
public class ResetPasswordActivity extends Activity implements
		View.OnClickListener {
	private EditText mOldPassword;// 旧密码
	private EditText mNewPassword;// 新密码
	private EditText mSurePassword;// 确认新密码
	private Toast mToast;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_reset_password));
		mOldPassword = (EditText) findViewById(R.id.old_password);
		mNewPassword = (EditText) findViewById(R.id.new_password);
		mSurePassword = (EditText) findViewById(R.id.sure_password);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		case R.id.topbar_btn_submit:
			if (checkPassword()) {
				updatePassword(mOldPassword.getText().toString(), mNewPassword
						.getText().toString());
			}
			break;
		default:
			break;
		}
	}

	/*
	 * 更新密码
	 */
	private void updatePassword(String oldPassword, String newPassword) {
		// onStart and onFinish bracket the request with the progress dialog, so it closes after
		// success and failure alike.
		PasswordClient.postUpdatePassWord(oldPassword, newPassword,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						if (content == null || content.length() == 0) {
							showToast("数据访问异常");
						} else {
							Gson gson = new Gson();
							try {
								ClientResultInfo info = gson.fromJson(content,
										new TypeToken<ClientResultInfo>() {
										}.getType());
								if (info.isSuccess()) {
									showToast("修改成功");
									// The screen closes only on success; on any error it stays
									// open with the fields as typed.
									onBackPressed();
								} else {
									showToast(info.getDetail() == null ? "数据访问异常"
											: info.getDetail());
								}
							} catch (JsonSyntaxException e) {
								showToast("数据解析失败");
							}
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						showToast("网络请求失败");
					}

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog(true, "正在处理...");
					}

					@Override
					public void onFinish() {
						super.onFinish();
						showProgressDialog(false, null);
					}

				});
	}

	/*
	 * 检查密码输入是否有效
	 */
	private boolean checkPassword() {
		// Fields are checked in screen order and only the first problem is marked. For example,
		// old "a", new "b" and confirm "c" pass the empty checks but fail on the mismatch, so the
		// error lands on the confirm field. Whitespace counts as input, since only an exact empty
		// string is rejected.
		boolean valid = false;
		if (mOldPassword.getText() == null
				|| mOldPassword.getText().toString().equals("")) {
			setError(mOldPassword, "请输入当前密码");
		} else if (mNewPassword.getText() == null
				|| mNewPassword.getText().toString().equals("")) {
			setError(mNewPassword, "请输入新密码");
		} else if (mSurePassword.getText() == null
				|| mSurePassword.getText().toString().equals("")) {
			setError(mSurePassword, "请确认密码");
		} else if (!mSurePassword.getText().toString()
				.equals(mNewPassword.getText().toString())) {
			setError(mSurePassword, "密码两次输入不一致");
		} else {
			valid = true;
		}
		return valid;
	}

	private void showToast(String msg) {
		// Any NullPointerException from making or showing the toast is swallowed, so the message
		// is just skipped.
		try {
			mToast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {

		}
	}

	/*
	 * 设置提示错误信息
	 */
	private void setError(TextView view, CharSequence message) {
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(message);
		// Colouring the whole message red before setError makes the error popup text red.
		ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
		// The view is made focusable so requestFocus can move the cursor to the field in error.
		view.setFocusable(true);
		view.setError(ssbuilder);
		view.requestFocus();
	}

	private void showProgressDialog(boolean isShow, String msg) {
		// Built once on first use and reused; setCancelable(false) keeps the user from dismissing
		// it while the request runs.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}
		// Showing sets the message first. A call with isShow false dismisses the dialog only if it
		// is up, so closing twice does nothing.
		if (isShow && !mProgressDialog.isShowing()) {
			mProgressDialog.setMessage(msg);
			mProgressDialog.show();
		} else if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

}
