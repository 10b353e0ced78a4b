/*
 * Runs a single screen that holds both a login form and a registration form, sliding between them
 * in toRegister and onBackPressed. Submit buttons check the fields, build LoginRegisterParams and
 * post them through LoginRegisterClient. Each async handler shows a non-cancelable progress dialog
 * while the request runs and parses the reply with Gson into ClientResultInfo. A data success
 * stores the token in VinewConfig.TOKENING and shared preferences. A static listener and intent,
 * set through setOnLoginCallBackListener before the screen opens, are fired after a successful
 * login and cleared whenever the screen is left or a registration succeeds.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.CheckMessage;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.UserLgnRgsInfo;
import com.velvidex.vinew.config.MyLog;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.httpClient.LoginRegisterClient;
import com.velvidex.vinew.utility.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * Acts as the click handler for the top bar and form buttons, with onClick choosing the action by
 * view id.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * Receives the stored intent after a successful login, so the caller decides what opens next.
	 */
	public interface OnLoginCallBackListener {
		void onLoginCallBackListener(Intent intent);
	}

	private ProgressDialog mProgressDialog;
	private Toast mToast;
	// 淡出动画
	private AlphaAnimation mHideAnimation = null;
	// 淡入动画
	private AlphaAnimation mShowAnimation = null;
	/**
	 * Holds "M" or "F" once a sex radio button is checked and stays null until then, which makes
	 * checkRegisterInfo reject the form.
	 */
	private String mSex = null;
	/**
	 * Both statics outlive any one activity instance. They stay set from
	 * setOnLoginCallBackListener until back leaves the login form or a registration closes
	 * the screen.
	 */
	private static Intent loginCallBackIntent;
	private static OnLoginCallBackListener onLoginCallBackListener;

	/**
	 * Both values are static, so a second call replaces the first and a later login fires only the
	 * latest pair.
	 */
	public static void setOnLoginCallBackListener(OnLoginCallBackListener listener, Intent intent) {
		onLoginCallBackListener = listener;
		loginCallBackIntent = intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_login));

		RadioGroup group = (RadioGroup) findViewById(R.id.rdg_register_txt_sex);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				// Reads the checked id from the group rather than the id argument; any other id
				// leaves mSex as it was.
				switch (group.getCheckedRadioButtonId()) {
				case R.id.radio_sex_m:
					mSex = "M";
					break;
				case R.id.radio_sex_f:
					mSex = "F";
					break;

				default:
					break;
				}
			}
		});

	}

	/**
	 * 进行登录
	 */
	private void doLogin(LoginRegisterClient.LoginRegisterParams params) {
		// The handler runs onStart, which shows the dialog, then onSuccess or onFailure, then
		// onFinish, which dismisses the dialog.
		LoginRegisterClient.postLogin(params, new AsyncHttpResponseHandler() {
			Gson gson = new Gson();

			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				// An empty body counts as an access error, and onFinish still closes the dialog.
				if (content == null || content.length() == 0) {
					showToast("数据访问异常");
					return;
				}
				try {
					ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>() {
					}.getType());
					// On success with a data type the session is saved and the screen closes, and
					// on success with a URL type WebActivity opens with the detail as its URL
					// while this screen stays. On failure the server detail is shown, or a
					// fallback when it is null; any other success type shows nothing.
					if (info.isSuccess()) {
						if (info.getType().equals(ClientResultInfo.ClientType.TYPE_SUCCESS_DATA)) {
							// 如果用户信息不为null,则保存
							if (info.getJsonDetail() != null) {
								UserLgnRgsInfo uinfo = gson.fromJson(info.getJsonDetail(), new TypeToken<UserLgnRgsInfo>() {
								}.getType());
								// The token is saved only when it is non-empty, so a data reply
								// without a token still reports success and fires the callback,
								// leaving any stored token as it was.
								if (uinfo.getTokening() != null && uinfo.getTokening().length() > 0) {
									VinewConfig.TOKENING = uinfo.getTokening();
									// 保存token
									SharedPreferencesUtil.saveTokenValue(getApplicationContext(), VinewConfig.TOKENING);
									// 保存用户信息
									SharedPreferencesUtil.saveUserInfo(getApplicationContext(), info.getJsonDetail());
								}
							}
							showToast("登录成功");
							// The callback must run before onBackPressed, because that call clears
							// both statics when the login form is showing.
							if (onLoginCallBackListener != null && loginCallBackIntent != null) {
								onLoginCallBackListener.onLoginCallBackListener(loginCallBackIntent);
							}
							LoginActivity.this.onBackPressed();
						} else if (info.getType().equals(ClientResultInfo.ClientType.TYPE_SUCCESS_URL)) {
							// 网页
							Intent intent = new Intent(LoginActivity.this, WebActivity.class);
							intent.putExtra(WebActivity.URL_KEY, info.getDetail());
							startActivity(intent);
						}
					} else {
						showToast(info.getDetail() == null ? "数据访问异常" : info.getDetail());
					}
				} catch (JsonSyntaxException e) {
					showToast("数据解析失败");
				}

			}

			@Override
			public void onFailure(Throwable error, String content) {
				showToast("登录请求失败");
			}

			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog(true, null);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				showProgressDialog(false, null);
			}

		});
	}

	/**
	 * 进行账号注册
	 */
	private void doRegister(LoginRegisterClient.LoginRegisterParams params) {
		LoginRegisterClient.postRegister(params, new AsyncHttpResponseHandler() {
			Gson gson = new Gson();

			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				// Logs the raw reply before any check, including when it is empty.
				MyLog.syso(content);
				if (content == null || content.length() == 0) {
					showToast("数据访问异常");
					return;
				}
				try {
					ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>() {
					}.getType());
					if (info.isSuccess()) {
						// Only a data-type success is handled here; any other success type leaves
						// the form open with no message.
						if (info.getType().equals(ClientResultInfo.ClientType.TYPE_SUCCESS_DATA)) {
							// 如果用户信息不为null,则保存
							if (info.getJsonDetail() != null) {
								UserLgnRgsInfo uinfo = gson.fromJson(info.getJsonDetail(), new TypeToken<UserLgnRgsInfo>() {
								}.getType());
								if (uinfo.getTokening() != null && uinfo.getTokening().length() > 0) {
									VinewConfig.TOKENING = uinfo.getTokening();
									// 保存token
									SharedPreferencesUtil.saveTokenValue(getApplicationContext(), VinewConfig.TOKENING);
									// 保存用户信息
									SharedPreferencesUtil.saveUserInfo(getApplicationContext(), info.getJsonDetail());
								}
							}
							showToast("注册成功");
							// A successful registration does not fire the login callback; it is
							// cleared here, as onBackPressed() would, so no later login fires it.
							onLoginCallBackListener = null;
							loginCallBackIntent = null;
							// Calls finish directly because onBackPressed, with the register form
							// visible, would only slide back to the login form.
							LoginActivity.this.finish();
						}

					} else {
						showToast(info.getDetail() == null ? "数据访问异常" : info.getDetail());
					}
				} catch (JsonSyntaxException e) {
					showToast("数据解析失败");

				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				showToast("数据访问失败");
			}

			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog(true, null);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				showProgressDialog(false, null);
			}

		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		case R.id.topbar_btn_submit:
			// The agreement box is read only after every field passes, so a missing agreement is
			// reported only once the fields are valid.
			boolean isPassCheck = checkRegisterInfo((EditText) findViewById(R.id.register_edtxt_user),
					(EditText) findViewById((R.id.register_edtxt_pwd)), (EditText) findViewById(R.id.register_edtxt_pwd2),
					((EditText) findViewById(R.id.register_edtxt_phone)), mSex);
			if (isPassCheck) {
				CheckBox chk_box = (CheckBox) findViewById(R.id.checkBox_agreement);
				if (chk_box.isChecked()) {
					// Sends user, password, phone and sex, with the last two parameters empty.
					LoginRegisterClient.LoginRegisterParams params = new LoginRegisterClient.LoginRegisterParams(((EditText) findViewById(R.id.register_edtxt_user)).getText().toString(),
							((EditText) findViewById(R.id.register_edtxt_pwd)).getText().toString(), ((EditText) findViewById(R.id.register_edtxt_phone))
									.getText().toString(), mSex, "", "");
					doRegister(params);
				} else {
					showToast("请阅读并同意《用户注册协议》后提交");
				}

			}
			break;
		case R.id.btn_login:
			isPassCheck = checkLoginInfo(((EditText) findViewById(R.id.login_edtxt_user)), ((EditText) findViewById(R.id.login_edtxt_pwd)));
			if (isPassCheck) {
				// A login sends only user and password, and the other four parameters are empty.
				LoginRegisterClient.LoginRegisterParams params = new LoginRegisterClient.LoginRegisterParams(((EditText) findViewById(R.id.login_edtxt_user)).getText().toString(),
						((EditText) findViewById(R.id.login_edtxt_pwd)).getText().toString(), "", "", "", "");
				doLogin(params);
			}
			break;
		case R.id.btn_forget_password:
			startActivity(new Intent(this, RepairPasswordActivity.class));
			break;
		case R.id.btn_agreement:
			startActivity(new Intent(this, AgreementActivity.class));
			break;
		case R.id.topbar_btn_register:
			toRegister();
			break;

		default:
			break;
		}
	}

	/**
	 * Checks only for emptiness and returns false at the first empty field, which is marked in red
	 * and focused.
	 */
	private boolean checkLoginInfo(EditText edtUid, EditText edtPwd) {
		boolean pass = false;
		if (edtUid.getText() == null || edtUid.getText().toString().length() == 0) {
			setError(edtUid, "请输入用户名");
			return pass;
		}
		if (edtPwd.getText() == null || edtPwd.getText().toString().length() == 0) {
			setError(edtPwd, "请输入密码");
			return pass;
		}
		pass = true;
		return pass;
	}

	/**
	 * 检查注册信息是否合法
	 */
	private boolean checkRegisterInfo(EditText edtUid, EditText edtPwd, EditText edtPwd2, EditText edtPhone, String sex) {
		// Checks run in a fixed order and stop at the first failure. The username must have 1 to
		// 50 characters drawn only from lowercase a-z and digits, and must not be all digits:
		// "abc123" passes, "12345" fails the digit rule, and "Abc" fails the character rule.
		boolean pass = false;
		if (edtUid.getText() == null) {
			setError(edtUid, "请输入用户名");
			return pass;
		}
		String uid = edtUid.getText().toString();
		if (uid.length() == 0) {
			setError(edtUid, "请输入用户名");
			return pass;
		}
		if (uid.length() > 50) {
			setError(edtUid, "用户名长度不能大于50");
			return pass;
		}
		if (uid.matches("[0-9]+")) {
			setError(edtUid, "用户名不能为纯数字");
			return pass;
		}
		if (!uid.matches("[a-z0-9]+")) {
			setError(edtUid, "用户名只能为英文或英文加数字");
			return pass;
		}

		if (edtPwd.getText() == null || edtPwd.getText().toString().length() == 0) {
			setError(edtPwd, "请输入密码");
			// Clears the confirmation field so the user retypes both passwords.
			edtPwd2.setText("");
			return pass;
		}
		if (edtPwd2.getText() == null || edtPwd2.getText().toString().length() == 0) {
			setError(edtPwd2, "请确认密码");

			return pass;
		}
		if (!edtPwd2.getText().toString().equals(edtPwd.getText().toString())) {
			setError(edtPwd2, "与密码不一致，请重新输入");
			edtPwd2.setText("");
			return pass;
		}
		if (edtPhone.getText() == null || edtPhone.getText().toString().length() == 0) {
			setError(edtPhone, "请输入手机号");

			return pass;
		}
		// Sex has no text field to mark, so its error goes to a toast.
		if (sex == null || sex.trim().equals("")) {
			showToast("请选择你的性别");
			return pass;
		}
		pass = true;
		return pass;
	}

	/**
	 * 检查用户名是否合法
	 */
	public CheckMessage checkUid(String uid) {
		if (uid.length() == 0) {
			return new CheckMessage(false, "用户名长度不能为0");
		}
		if (uid.length() > 50) {
			return new CheckMessage(false, "用户名长度不能大于50");
		}
		if (uid.matches("[0-9]+")) {
			return new CheckMessage(false, "用户名不能为纯数字");
		}
		if (!uid.matches("[a-z0-9]+")) {
			return new CheckMessage(false, "用户名只能为英文或英文加数字");
		}

		return new CheckMessage(true, "");

	}

	private void setError(EditText view, CharSequence message) {
		// Colors the whole message red and then focuses the field so the error is visible.
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(message);
		ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
		view.setError(ssbuilder);
		view.requestFocus();
	}

	private void showToast(String msg) {
		try {
			// Replaces mToast on each call, and a NullPointerException from makeText or show is
			// swallowed so the caller goes on.
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}

	private void showProgressDialog(boolean isShow, String msg) {
		// The dialog is created once and reused, and it is non-cancelable, so it cannot be
		// dismissed while a request runs.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}
		// Shows only when not already showing; any other call while it is visible dismisses it,
		// including a show request.
		if (isShow && !mProgressDialog.isShowing()) {
			mProgressDialog.setMessage(msg);
			mProgressDialog.show();
		} else if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

	}

	/**
	 * Does the exact inverse of the first branch of onBackPressed: it sets the title, fades in
	 * submit, slides out the register button and the login form, and slides in the register form.
	 */
	private void toRegister() {

		// 动画
		((TextView) findViewById(R.id.topbar_title)).setText("注册");
		setShowAnimation(findViewById(R.id.topbar_btn_submit), 500);
		findViewById(R.id.topbar_btn_submit).setVisibility(View.VISIBLE);
		// Clears any running animation before attaching the slide, so the new one replaces the
		// old.
		findViewById(R.id.topbar_btn_register).clearAnimation();
		findViewById(R.id.topbar_btn_register).setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out));
		findViewById(R.id.topbar_btn_register).setVisibility(View.GONE);
		findViewById(R.id.user_login_layout).clearAnimation();
		findViewById(R.id.user_login_layout).setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out));
		findViewById(R.id.user_login_layout).setVisibility(View.GONE);
		findViewById(R.id.user_register_layout).clearAnimation();
		findViewById(R.id.user_register_layout).setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
		findViewById(R.id.user_register_layout).setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Back from the register form returns to the login form and stays on screen. Only back
		// from the login form drops the pending callback and leaves.
		if (findViewById(R.id.user_register_layout).getVisibility() == View.VISIBLE) {
			// 动画
			((TextView) findViewById(R.id.topbar_title)).setText("用户登录");
			setShowAnimation(findViewById(R.id.topbar_btn_register), 500);
			findViewById(R.id.topbar_btn_register).setVisibility(View.VISIBLE);
			findViewById(R.id.topbar_btn_submit).clearAnimation();
			findViewById(R.id.topbar_btn_submit).setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out));
			findViewById(R.id.topbar_btn_submit).setVisibility(View.GONE);
			findViewById(R.id.user_login_layout).clearAnimation();
			findViewById(R.id.user_login_layout).setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_in));
			findViewById(R.id.user_login_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.user_register_layout).clearAnimation();
			findViewById(R.id.user_register_layout).setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out));
			findViewById(R.id.user_register_layout).setVisibility(View.GONE);
		} else {
			onLoginCallBackListener = null;
			loginCallBackIntent = null;
			super.onBackPressed();
		}
	}

	/**
	 * 设置动画播放
	 * 
	 * @param view
	 *            播放动画的View
	 * @param duration
	 *            持续时间
	 */
	private void setShowAnimation(View view, int duration) {
		// Ignores a null view or a negative duration.
		if (view == null || duration < 0) {
			return;
		}
		// Cancels the previous fade because every view shares the single mShowAnimation instance.
		if (null != mShowAnimation) {
			mShowAnimation.cancel();
		}

		// 淡入显示
		mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
		mShowAnimation.setDuration(duration);
		// Keeps the view fully opaque after the fade ends.
		mShowAnimation.setFillAfter(true);
		view.startAnimation(mShowAnimation);
	}

}
