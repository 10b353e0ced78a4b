/*
 * Marks the user offline by posting "loginstate" with a fixed type "0" and the session token
 * (empty when unset) through the shared asynchronous client.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class LogoutClient {

	/**
	 * 更新个人状态为离线
	 * 
	 * @param responseHandler
	 */
	public static void post(AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("tokening",
				(VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		params.put("type", "0");
		params.put("method", "loginstate");
		MyAsyncHttpClient.getInstance().post(
				"https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}

}
