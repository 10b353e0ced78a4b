/*
 * Posts the account requests: VIP registration, login and ordinary registration. Login and
 * registration pass their parameters through addBaseParams, which adds the platform name, the
 * machine code and the push key from VinewConfig before the asynchronous post. VIP registration
 * skips that step and sets its own src. LoginRegisterParams supplies the user fields, and its
 * getters fill in defaults so optional fields are never sent as null.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class LoginRegisterClient {
	/**
	 * The key and value that addBaseParams adds to every login and registration request.
	 */
	private final static String SRC_KEY = "src";
	private final static String SRC_VALUE = "Android";

	/**
	 * 注册Vip
	 * 
	 * @param sid
	 * @param src
	 *            为null时传空串
	 * @param responseHandler
	 */
	public static void postRegisterVip(String sid, String src,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("tokening",
				(VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		params.put("sid", sid);
		// A null src is sent as an empty string; this call never goes through addBaseParams, so it
		// never adds the Android value.
		params.put("src", (src == null ? "" : src));
		params.put("method", "vregvip");
		MyAsyncHttpClient.getInstance().post(
				"https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}

	/**
	 * 系统登录
	 * 
	 * @param loginParams
	 * @param responseHandler
	 */
	public static void postLogin(LoginRegisterParams loginParams,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("uid", loginParams.getUid());
		params.put("pwd", loginParams.getPwd());
		params.put("tokening",
				(VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		// A fixed app version tag is sent under "appvs" with every login.
		params.put("appvs", "vinew1001");
		params.put("method", "viplgn");
		MyAsyncHttpClient.getInstance().post(
				"https://appsub.example:35158/comm/appsub.php", addBaseParams(params),
				responseHandler);
	}

	/**
	 * 系统注册
	 * 
	 * @param registerParams
	 * @param responseHandler
	 */
	public static void postRegister(
			LoginRegisterParams registerParams,
			AsyncHttpResponseHandler responseHandler) {
		// Registration sends no session token, unlike every other request here.
		RequestParams params = new RequestParams();
		params.put("uid", registerParams.getUid());
		params.put("pwd", registerParams.getPwd());
		params.put("phone", registerParams.getPhone());
		params.put("sex", registerParams.getSex());
		params.put("qq", registerParams.getQQ());
		params.put("email", registerParams.getEmail());
		params.put("method", "vrgd");
		MyAsyncHttpClient.getInstance().post(
				"https://appsub.example:35158/comm/appsub.php", addBaseParams(params),
				responseHandler);
	}

	/**
	 * Accepts null and then starts from empty params; otherwise it writes into and returns the
	 * same object it was given.
	 */
	private static RequestParams addBaseParams(RequestParams params) {
		if (params == null) {
			params = new RequestParams();
		}
		params.put(SRC_KEY, SRC_VALUE);
		params.put("smid", VinewConfig.MACHINE_CODE);
		// A missing push key is sent as an empty string, while the machine code is put as it is.
		params.put("setky", (VinewConfig.VINEW_PUSH_KEY == null ? ""
				: VinewConfig.VINEW_PUSH_KEY));
		return params;
	}

	public static class LoginRegisterParams {
		private String uid;
		private String pwd;
		private String phone;
		private String sex;
		private String qq;
		private String email;

		public LoginRegisterParams(String uid, String pwd, String phone,
				String sex, String qq, String email) {
			super();
			this.uid = uid;
			this.pwd = pwd;
			this.phone = phone;
			this.sex = sex;
			this.qq = qq;
			this.email = email;
		}

		public String getUid() {
			return uid;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

		public String getPwd() {
			return pwd;
		}

		public void setPwd(String pwd) {
			this.pwd = pwd;
		}

		public String getPhone() {
			// Optional fields default to empty strings, while uid and pwd have no default.
			return phone == null ? "" : phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public String getSex() {
			// A missing sex defaults to "M".
			return sex == null ? "M" : sex;
		}

		public void setSex(String sex) {
			this.sex = sex;
		}

		public String getQQ() {
			return qq == null ? "" : qq;
		}

		public void setQQ(String qq) {
			this.qq = qq;
		}

		public String getEmail() {
			return email == null ? "" : email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

	}

}
