/*
 * Drives the account tab. Each tapped item either opens its screen directly or, when no login
 * token is held, opens the login screen and hands the target intent to LoginActivity, with this
 * fragment as callback. Login state is read from the shared VinewConfig.TOKENING value when
 * routing taps and when onResume sets the quit/login button label and the unread system-message
 * badge. Scanned QR text arrives in onCaptureCallBackListener and is routed by prefix. Some
 * payloads go through an encrypt/decrypt server request whose result feeds onEncryptInfoChange or
 * onDencryptInfoChange, which open the matching screen. Logout is an asynchronous request that
 * clears the stored user info on success and then refreshes the view.
 */
package com.velvidex.vinew.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.AboutUsActivity;
import com.velvidex.vinew.CaptureActivity;
import com.velvidex.vinew.CircleInfoActivity;
import com.velvidex.vinew.CollectActivity;
import com.velvidex.vinew.FeedbackActivity;
import com.velvidex.vinew.LoginActivity;
import com.velvidex.vinew.MailboxActivity;
import com.velvidex.vinew.MainActivity;
import com.velvidex.vinew.OrderListActivity;
import com.velvidex.vinew.ProductInfoActivity;
import com.velvidex.vinew.R;
import com.velvidex.vinew.ReceivingInfoListActivity;
import com.velvidex.vinew.ResetPasswordActivity;
import com.velvidex.vinew.ShopCenterActivity;
import com.velvidex.vinew.ShopcartActivity;
import com.velvidex.vinew.SystemMessageListActivity;
import com.velvidex.vinew.UserInfoActivity;
import com.velvidex.vinew.VinewApplication;
import com.velvidex.vinew.WebActivity;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.UserLgnRgsInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.httpClient.EncryptClient;
import com.velvidex.vinew.httpClient.LogoutClient;
import com.velvidex.vinew.impl.OnSystemMessageChangeListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 我的Fragment
 * 
 */
public class TabMineFragment extends Fragment implements
		MainActivity.OnFragmentsItemClickListener, OnSystemMessageChangeListener,
		LoginActivity.OnLoginCallBackListener, CaptureActivity.OnCaptureCallBackListener {

	/**
	 * Holds the most recent toast made by showToast; each call replaces the reference, and earlier
	 * toasts are not cancelled.
	 */
	private Toast mToast;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The view is built by PhoneDisplayAdapter from fragment_tab_mine rather than inflated
	 * directly; container must be non-null because its context is passed in.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return PhoneDisplayAdapter.computeLayout(container.getContext(),
				inflater, R.layout.fragment_tab_mine);
	}

	/**
	 * Registers with the application for unread system-message counts. The registration is removed
	 * in onDestroyView, so onSystemMessageChangeListener only fires while the view exists.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((VinewApplication) getActivity().getApplication())
				.setOnSystemMessageChangeListener(this);
	}

	/**
	 * Receives clicks forwarded by MainActivity for this tab's views and dispatches on the view
	 * id; ids not listed here are ignored.
	 */
	@Override
	public void onFragmentsItemClickListener(View view) {

		Intent intent;

		// Logged in means the token is non-null and not the empty string, so an empty token counts
		// as logged out; onResume uses the same test.
		boolean isOnLine = VinewConfig.TOKENING != null
				&& !VinewConfig.TOKENING.equals("");

		switch (view.getId()) {
		case R.id.mine_item_info:
			intent = new Intent(getActivity().getApplicationContext(),
					UserInfoActivity.class);
			if (isOnLine) {
				getActivity().startActivity(intent);
			} else {
				// The target screen is not started now. It is handed to LoginActivity with this
				// fragment as listener, and onLoginCallBackListener starts whatever intent it is
				// given back. Every gated case below repeats this pattern.
				LoginActivity.setOnLoginCallBackListener(this, intent);
				getActivity()
						.startActivity(
								new Intent(getActivity()
										.getApplicationContext(),
										LoginActivity.class));
			}
			break;
		case R.id.mine_item_pending_orders:
			intent = new Intent(getActivity().getApplicationContext(),
					OrderListActivity.class);
			// OrderListActivity reads the "orderlisttype" extra; this case passes the pending type
			// and the next case passes the payment type.
			intent.putExtra("orderlisttype",
					OrderListActivity.ORDER_LIST_TYPE_PENDING);
			if (isOnLine) {
				getActivity().startActivity(intent);
			} else {
				LoginActivity.setOnLoginCallBackListener(this, intent);
				getActivity()
						.startActivity(
								new Intent(getActivity()
										.getApplicationContext(),
										LoginActivity.class));
			}
			break;
		case R.id.mine_item_payment_orders:
			intent = new Intent(getActivity().getApplicationContext(),
					OrderListActivity.class);
			intent.putExtra("orderlisttype",
					OrderListActivity.ORDER_LIST_TYPE_PAYMENT);
			if (isOnLine) {
				getActivity().startActivity(intent);
			} else {
				LoginActivity.setOnLoginCallBackListener(this, intent);
				getActivity()
						.startActivity(
								new Intent(getActivity()
										.getApplicationContext(),
										LoginActivity.class));
			}
			break;
		case R.id.mine_item_addr:
			intent = new Intent(getActivity().getApplicationContext(),
					ReceivingInfoListActivity.class);
			if (isOnLine) {
				getActivity().startActivity(intent);
			} else {
				LoginActivity.setOnLoginCallBackListener(this, intent);
				getActivity()
						.startActivity(
								new Intent(getActivity()
										.getApplicationContext(),
										LoginActivity.class));
			}
			break;
		case R.id.mine_item_shop_collect:
			intent = new Intent(getActivity().getApplicationContext(),
					CollectActivity.class);
			// Shop and goods favourites share CollectActivity; only the "collecttype" extra
			// differs between the two cases.
			intent.putExtra("collecttype", "collecttypeshop");
			if (isOnLine) {
				getActivity().startActivity(intent);
			} else {
				LoginActivity.setOnLoginCallBackListener(this, intent);
				getActivity()
						.startActivity(
								new Intent(getActivity()
										.getApplicationContext(),
										LoginActivity.class));
			}
			break;
		case R.id.mine_item_goods_collect:
			intent = new Intent(getActivity().getApplicationContext(),
					CollectActivity.class);
			intent.putExtra("collecttype", "collecttypeproduct");
			if (isOnLine) {
				getActivity().startActivity(intent);
			} else {
				LoginActivity.setOnLoginCallBackListener(this, intent);
				getActivity()
						.startActivity(
								new Intent(getActivity()
										.getApplicationContext(),
										LoginActivity.class));
			}
			break;
		case R.id.mine_item_message:
			intent = new Intent(getActivity().getApplicationContext(),
					SystemMessageListActivity.class);
			if (isOnLine) {
				getActivity().startActivity(intent);
			} else {
				LoginActivity.setOnLoginCallBackListener(this, intent);
				getActivity()
						.startActivity(
								new Intent(getActivity()
										.getApplicationContext(),
										LoginActivity.class));
			}
			break;
		case R.id.mine_item_letter:
			intent = new Intent(getActivity().getApplicationContext(),
					MailboxActivity.class);
			if (isOnLine) {
				getActivity().startActivity(intent);
			} else {
				LoginActivity.setOnLoginCallBackListener(this, intent);
				getActivity()
						.startActivity(
								new Intent(getActivity()
										.getApplicationContext(),
										LoginActivity.class));
			}
			break;
		case R.id.mine_item_update_password:
			intent = new Intent(getActivity().getApplicationContext(),
					ResetPasswordActivity.class);
			if (isOnLine) {
				getActivity().startActivity(intent);
			} else {
				LoginActivity.setOnLoginCallBackListener(this, intent);
				getActivity()
						.startActivity(
								new Intent(getActivity()
										.getApplicationContext(),
										LoginActivity.class));
			}
			break;
		case R.id.mine_item_scan:
			intent = new Intent(getActivity().getApplicationContext(),
					CaptureActivity.class);
			// The scan result comes back through onCaptureCallBackListener, also when the
			// capture screen opens only after a login.
			CaptureActivity.setOnCaptureCallBackListener(this);
			if (isOnLine) {
				getActivity().startActivity(intent);
			} else {
				LoginActivity.setOnLoginCallBackListener(this, intent);
				getActivity()
						.startActivity(
								new Intent(getActivity()
										.getApplicationContext(),
										LoginActivity.class));
			}
			break;
		// The about screen is the only item here opened without a login check.
		case R.id.mine_item_about:
			intent = new Intent(getActivity().getApplicationContext(),
					AboutUsActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.mine_item_feedback:
			intent = new Intent(getActivity().getApplicationContext(),
					FeedbackActivity.class);
			if (isOnLine) {
				getActivity().startActivity(intent);
			} else {
				LoginActivity.setOnLoginCallBackListener(this, intent);
				getActivity()
						.startActivity(
								new Intent(getActivity()
										.getApplicationContext(),
										LoginActivity.class));
			}
			break;
		// The same button logs out when online and opens login when offline; onResume sets its
		// label to match the token.
		case R.id.btn_mine_quit:
			if (isOnLine) {
				// doLogout is asynchronous, so the VIP introduce key is emptied right away, before
				// the server answers and whether or not logout succeeds.
				doLogout();
				VinewApplication.getInstance().setVipIntroduceKey("");
			} else {
				// Unlike the gated items, no pending intent is handed to LoginActivity here.
				getActivity().startActivity(
						new Intent(getActivity().getApplicationContext(),
								LoginActivity.class));
			}
			break;
		case R.id.topbar_btn_shopcart:
			intent = new Intent(getActivity().getApplicationContext(),
					ShopcartActivity.class);
			if (isOnLine) {
				getActivity().startActivity(intent);
			} else {
				LoginActivity.setOnLoginCallBackListener(this, intent);
				getActivity()
						.startActivity(
								new Intent(getActivity()
										.getApplicationContext(),
										LoginActivity.class));
			}
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * Refreshes state that can change while the fragment is not visible. The button label follows
	 * the token, and the badge shows whenever the application's unread count is not zero.
	 * doLogout's onFinish also calls this method directly after the request.
	 */
	@Override
	public void onResume() {
		super.onResume();

		((TextView) getView().findViewById(R.id.btn_mine_quit))
				.setText(VinewConfig.TOKENING != null
						&& !VinewConfig.TOKENING.equals("") ? "退出" : "登录");

		int sysMessageCount = ((VinewApplication) getActivity()
				.getApplication()).getUnreadedSysMsgCount();
	
		getView().findViewById(R.id.ic_has_sys_msg_notice).setVisibility(
				sysMessageCount == 0 ? View.GONE : View.VISIBLE);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((VinewApplication) getActivity().getApplication())
				.deleteOnSystemMessageChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Sends the logout request. Only a non-empty body that parses to a successful ClientResultInfo
	 * clears the stored user info. Every other outcome only shows a toast and leaves the local
	 * login state as it was.
	 */
	private void doLogout() {
		LogoutClient.post(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Gson gson = new Gson();
				if (content != null && content.length() != 0) {
					try {
						ClientResultInfo clientResultInfo = gson
								.fromJson(
										content,
										new TypeToken<ClientResultInfo>() {
										}.getType());
						if (clientResultInfo.isSuccess()) {
							showToast("退出成功");
							VinewApplication.getInstance().clearUserInfo();
						} else {
							// Shows the server's detail text when present, else a generic
							// data-access error message.
							showToast(clientResultInfo.getDetail() == null ? "数据访问异常"
									: clientResultInfo.getDetail());
						}
					} catch (JsonSyntaxException ex) {
						showToast("数据解析失败");
					}
				} else {
					showToast("数据访问异常");
				}

			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				showToast("退出请求失败");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after both success and failure so the quit/login label and message badge
				// reflect the token state after the request, while the fragment still has its view.
				if (getView() != null) {
					onResume();
				}
			}
		});
	}

	// 加密和解密
	private void encryptValue(final EncryptClient.EncryptType type,
			String value, final String baseUrl) {
		// Sends value to the encrypt service in the given direction. On a successful parsed
		// result, the detail string goes with baseUrl to onEncryptInfoChange for ENCRYPT or
		// onDencryptInfoChange for DENCRYPT. baseUrl is only carried along to tell the scan flows
		// apart. Empty bodies, unsuccessful results and JSON parse errors end the flow silently,
		// with no toast.
		EncryptClient.post(type, value, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {

				Gson gson = new Gson();
				if (content != null && content.length() != 0) {
					try {
						ClientResultInfo clientResultInfo = gson.fromJson(
								content, new TypeToken<ClientResultInfo>() {
								}.getType());
						if (clientResultInfo.isSuccess()) {
							if (type.equals(EncryptClient.EncryptType.ENCRYPT)) {
								onEncryptInfoChange(
										clientResultInfo.getDetail(), baseUrl);
							} else if (type
									.equals(EncryptClient.EncryptType.DENCRYPT)) {
								onDencryptInfoChange(
										clientResultInfo.getDetail(), baseUrl);
							}
						}
					} catch (JsonSyntaxException ex) {
					}
				}
			}

		});
	}

	/**
	 * Final step of the VIP introduce flow: the encrypted string is appended to the introduce
	 * prefix and opened in WebActivity. Any other baseUrl does nothing.
	 */
	private void onEncryptInfoChange(String content, String baseUrl) {
		String url;
		Intent intent;
		if (baseUrl.equals("http://www.qrshop.example/introduce.asp?cid=")) {
			url = baseUrl + content;
			intent = new Intent(getActivity().getApplicationContext(),
					WebActivity.class);
			intent.putExtra("urlkey", url);
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Handles a decrypted scan payload according to the prefix it was scanned with; a baseUrl
	 * matching none of the branches does nothing.
	 */
	private void onDencryptInfoChange(String content, String baseUrl) {
		if (baseUrl.equals("http://www.qrshop.example/introduce.asp?cid=")) {
			// VIP商家的逻辑
			UserLgnRgsInfo userLgnRgsInfo = ((VinewApplication)
					getActivity().getApplication())
					.getUserInfo();
			// Appends "|c" and the user's ucode to the decrypted text, so decrypted "x" with ucode
			// "7" gives "x|c7". That string is sent back for encryption, and the result lands in
			// onEncryptInfoChange with the same baseUrl.
			String dencryptContent = content + "|c"
					+ userLgnRgsInfo.getUcode();
			encryptValue(EncryptClient.EncryptType.ENCRYPT, dencryptContent,
					baseUrl);

		} else if (baseUrl.equals("vinew/personcard?uid=")) {
			Intent intent = new Intent(getActivity().getApplicationContext(),
					UserInfoActivity.class);
			intent.putExtra("usertypefriend", content);
			getActivity().startActivity(intent);
		} else if (baseUrl.equals("vinew/gourp?uid=")) {
			Intent intent = new Intent(getActivity().getApplicationContext(),
					CircleInfoActivity.class);
			intent.putExtra("circlecode", content);
			getActivity().startActivity(intent);
		} else if (baseUrl.equals("http://www.qrshop.example/shopdetail.asp?sid=")) {
			// Splits the decrypted shop payload on '|'. Each part starting with "b" opens a shop
			// screen, with the rest of that part as shop id. For "a1|b42", only "b42" matches and
			// shop "42" opens. Several "b" parts would start several screens, and none starts
			// nothing.
			String[] contents = content.split("\\|");
			for (String c : contents) {
				if (c.startsWith("b")) {
					Intent intent = new Intent(getActivity()
							.getApplicationContext(), ShopCenterActivity.class);
					intent.putExtra("shopid", c.substring(1));
					getActivity().startActivity(intent);
				}
			}
		}
	}

	/**
	 * Toasts use the application context. A NullPointerException, as when getActivity() returns
	 * null because the fragment was detached while a request ran, is swallowed so late callbacks
	 * do not crash.
	 */
	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(getActivity().getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {

		}
	}

	/**
	 * Called by the application when the unread count changes; it uses the same visibility rule as
	 * onResume.
	 */
	@Override
	public void onSystemMessageChangeListener(int systemMessageCount) {
		getView().findViewById(R.id.ic_has_sys_msg_notice).setVisibility(
				systemMessageCount == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Starts the intent handed to LoginActivity in onFragmentsItemClickListener once login reports
	 * back.
	 */
	@Override
	public void onLoginCallBackListener(Intent intent) {
		getActivity().startActivity(intent);
	}

	/**
	 * Routes scanned text by prefix, and the first match wins. The prefix is stripped, and the
	 * remainder is either passed straight to a screen or sent for decryption. In the decryption
	 * case the same prefix travels as baseUrl, so onDencryptInfoChange knows which flow it belongs
	 * to. Text matching no prefix is shown in a dialog.
	 */
	@Override
	public void onCaptureCallBackListener(String msg) {

		if (msg.startsWith("http://www.qrshop.example/introduce.asp?cid=")) {
			// VIP项目的超链接
			String content = msg.replace("http://www.qrshop.example/introduce.asp?cid=", "");
			encryptValue(EncryptClient.EncryptType.DENCRYPT, content,
					"http://www.qrshop.example/introduce.asp?cid=");
		} else if (msg.startsWith("http://www.qrshop.example/productshow.asp?pid=")) {
			// 商品首页
			String pid = msg.replace("http://www.qrshop.example/productshow.asp?pid=", "");
			Intent intent = new Intent(getActivity().getApplicationContext(),
					ProductInfoActivity.class);
			intent.putExtra("productid", pid);
			getActivity().startActivity(intent);
		} else if (msg.startsWith("http://www.qrshop.example/shopdetail.asp?sid=")) {
			// 商家首页
			String content = msg.replace("http://www.qrshop.example/shopdetail.asp?sid=", "");
			// The raw, still-encrypted shop key is stored before decryption starts; the quit
			// button's logout path resets it to empty.
			VinewApplication.getInstance().setVipIntroduceKey(content);
			encryptValue(EncryptClient.EncryptType.DENCRYPT, content,
					"http://www.qrshop.example/shopdetail.asp?sid=");
		} else if (msg.startsWith("vinew/personcard?uid=")) {
			// 个人名片
			String content = msg.replace("vinew/personcard?uid=", "");
			encryptValue(EncryptClient.EncryptType.DENCRYPT, content,
					"vinew/personcard?uid=");
		} else if (msg.startsWith("vinew/gourp?uid=")) {
			String content = msg.replace("vinew/gourp?uid=", "");
			encryptValue(EncryptClient.EncryptType.DENCRYPT, content,
					"vinew/gourp?uid=");
		} else if (msg.startsWith("http://www.qrshop.example/order?orderid=")) {
			// Order links are opened as scanned, without stripping the prefix and without any
			// decryption request.
			Intent intent = new Intent(getActivity().getApplicationContext(),
					WebActivity.class);
			intent.putExtra("urlkey", msg);
			getActivity().startActivity(intent);
		} else {
			openWebDialog(msg);
		}
	}

	/**
	 * Shows the raw scanned text. It is opened in WebActivity only if the user presses the
	 * positive button; the negative button just dismisses the dialog.
	 */
	private void openWebDialog(final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("二维码信息").setIcon(R.drawable.ic_launcher)
				.setMessage(url)
				.setPositiveButton("浏览器访问", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getActivity()
								.getApplicationContext(), WebActivity.class);
						intent.putExtra("urlkey", url);
						getActivity().startActivity(intent);
					}
				})
				.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

}
