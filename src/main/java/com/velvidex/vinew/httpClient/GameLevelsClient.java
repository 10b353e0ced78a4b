/*
 * Posts the "vmyquestion" request, which carries only the session token (empty when unset),
 * through the shared asynchronous client; the reply goes straight to the given handler.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class GameLevelsClient {

	/**
	 * 获取用户的闯关信息
	 * 
	 * @param responseHandler
	 */
	public static void post(AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("tokening",
				(VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		params.put("method", "vmyquestion");
		MyAsyncHttpClient.getInstance().post(
				"https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}

}
