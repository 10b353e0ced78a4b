/*
 * Builds user-related requests against the shared endpoint. Each one attaches the session token,
 * empty when unset, and a method name, then posts through the MyAsyncHttpClient singleton. The
 * methods cover a paged user search, saving the full profile together with an image, a password
 * change and a lookup by member number. Results arrive only through the supplied handler, and
 * nothing is returned to the caller.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.bean.UserInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 用户操作请求类
 *
 */
public class UserClient {
	
	/**
	 * 查询更多用户信息
	 */
	public static void postGetUserInfo(String keyword, int start, int limit, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		
		params.put("tokening", (VinewConfig.TOKENING == null) ? "" : VinewConfig.TOKENING);
		// Paging values are sent unchecked as decimal strings, so start 20 and limit 10 send "20"
		// and "10".
		params.put("start", String.valueOf(start));
		params.put("limit", String.valueOf(limit));
		params.put("keyword", keyword);
		params.put("method", "getdsuser");
	
		MyAsyncHttpClient.getInstance().post("https://www.vendor.example:35158/comm/appsub.php", params, responseHandler);
	}

	/**
	 * 保存用户全部的用户信息
	 * 
	 * @param userInfo 用户信息bean类
	 */
	public static void postSaveUserInfo(UserInfo userInfo, String imgBase, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		
		params.put("tokening", (VinewConfig.TOKENING == null) ? "" : VinewConfig.TOKENING);
		params.put("phone", userInfo.getPhone());
		params.put("sex", userInfo.getSex());
		params.put("qq", userInfo.getQQ());
		params.put("email", userInfo.getEmail());
		// Several profile fields reuse generic parameter names: the real name goes as "uid", the
		// id code as "ucode", the birth date as "value" and the signature as "setky".
		params.put("uid", userInfo.getRealname());
		params.put("ucode", userInfo.getIdcode());
		params.put("value", userInfo.getBirth());
		params.put("setky", userInfo.getSign());
		// imgBase is sent unchanged under "src", and every profile field is read from userInfo at
		// the moment of the call.
		params.put("src", imgBase);
		params.put("method", "saveuser");
	
		MyAsyncHttpClient.getInstance().post("https://www.vendor.example:35158/comm/appsub.php", params, responseHandler);
	}
	
	/**
	 * 修改登录用户密码
	 * 
	 * @param pwd 新密码
	 */
	public static void postUpdatePassword(String keyword, String pwd, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		
		params.put("tokening", (VinewConfig.TOKENING == null) ? "" : VinewConfig.TOKENING);
		params.put("keyword", keyword);
		params.put("pwd", pwd);
		params.put("method", "updatepass");
	
		MyAsyncHttpClient.getInstance().post("https://www.vendor.example:35158/comm/appsub.php", params, responseHandler);
	}
	
	/**
	 * 根据会员号查询用户信息
	 * 
	 * @param ucard 会员号
	 */
	public static void postGetUserCard(String ucard, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		
		params.put("tokening", (VinewConfig.TOKENING == null) ? "" : VinewConfig.TOKENING);
		params.put("ucard", ucard);
		params.put("method", "getuser");
	
		MyAsyncHttpClient.getInstance().post("https://www.vendor.example:35158/comm/appsub.php", params, responseHandler);
	}
}
