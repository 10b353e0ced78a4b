/*
 * Holds the three values a successful login or registration returns: the user code, the avatar and
 * tokening. Each is stored and returned as given, with no checks.
 */
package com.velvidex.vinew.bean;

/**
 * 登录/注册成功后服务器返回的用户信息。原始 JSON 由 SharedPreferencesUtil 保存并再解析回本类，
 * 所以字段名必须与服务器的键一致。
 */
public class UserLgnRgsInfo {

	private String ucode;
	private String uimg;
	private String tokening;

	public String getUcode() {
		return ucode;
	}

	public void setUcode(String ucode) {
		this.ucode = ucode;
	}

	public String getUimg() {
		return uimg;
	}

	public void setUimg(String uimg) {
		this.uimg = uimg;
	}

	public String getTokening() {
		return tokening;
	}

	public void setTokening(String tokening) {
		this.tokening = tokening;
	}
}
