/*
 * Posts the message requests: a paged list, one message's detail, a status change, and sending a
 * new message. Each method copies its string arguments unchanged into a RequestParams, together
 * with the session token (empty when unset) and a "method" name. It then posts asynchronously
 * through the shared MyAsyncHttpClient, and the server's reply goes only to the caller's handler.
 * No arguments are checked or defaulted here, so the caller must supply codes the server accepts.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class LetterClient {

	/**
	 * 获取好友信息列表
	 * 
	 * @param level
	 *            级别
	 * @param type
	 *            类型
	 * @param start
	 * @param limit
	 * @param responseHandler
	 */
	public static void postGetLetter(String level, String type,
			int start, int limit,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("tokening",
				(VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		params.put("type", type);
		params.put("level", level);
		// Page values become decimal strings, so start 0 and limit 10 are sent as "0" and "10".
		params.put("start", String.valueOf(start));
		params.put("limit", String.valueOf(limit));
		params.put("method", "getvxx");
		MyAsyncHttpClient.getInstance().post(
				"https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}

	/**
	 * 根据固定码获取消息详情
	 * 
	 * @param sid
	 *            固定码
	 * @param responseHandler
	 */
	public static void postGetLetterDetail(String sid,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("tokening",
				(VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		params.put("sid", sid);
		params.put("method", "getvxxmx");
		MyAsyncHttpClient.getInstance().post(
				"https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}

	/**
	 * 修改消息的状态
	 * 
	 * @param sid
	 *            消息固定码
	 * @param type
	 *            状态
	 * @param responseHandler
	 */
	public static void postSetLetter(String sid, String type,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("tokening",
				(VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		params.put("sid", sid);
		// The new status is passed through as a raw string under "type".
		params.put("type", type);
		params.put("method", "setvxx");
		MyAsyncHttpClient.getInstance().post(
				"https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}

	/**
	 * 发表信件
	 * 
	 * @param setky
	 * @param level
	 * @param sid
	 * @param value
	 * @param type
	 * @param src
	 * @param responseHandler
	 */
	public static void postSendLetter(String setky, String level,
			String sid, String value, String type, String src,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("tokening",
				(VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		// All six fields are forwarded as given; only the token gets a null default here.
		params.put("setky", setky);
		params.put("level", level);
		params.put("sid", sid);
		params.put("value", value);
		params.put("type", type);
		params.put("src", src);
		params.put("method", "sendvxx");
		MyAsyncHttpClient.getInstance().post(
				"https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}

}
