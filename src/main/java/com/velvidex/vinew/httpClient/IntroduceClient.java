/*
 * Sends one request, "vgetvipintc", with the session token (empty when unset) and the caller's
 * sid. It posts asynchronously through the shared MyAsyncHttpClient, so the response reaches only
 * the supplied handler.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class IntroduceClient {

	/**
	 * 获取Vip介绍
	 * 
	 * @param sid
	 * @param responseHandler
	 */
	public static void postGetVipIntroduce(String sid, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("tokening", (VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		params.put("sid", sid);
		params.put("method", "vgetvipintc");
		MyAsyncHttpClient.getInstance().post("https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}

}
