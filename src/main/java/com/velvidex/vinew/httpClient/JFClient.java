/*
 * Posts two record queries for a card: "getjfmx", filtered by company, date range and page, and
 * "gethgmx", which takes the card alone. Both attach the session token (empty when unset) and post
 * asynchronously through the shared client.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class JFClient {

	public static void postJFDetail(String company, String ucard, String startdate,
			String enddate, int start, int limit, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("tokening", (VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		params.put("company", company);
		params.put("ucard", ucard);
		params.put("startdate", startdate);
		params.put("enddate", enddate);
		// start and limit are converted to decimal strings, while the date strings are passed
		// through unchanged, so matching their format is up to the caller.
		params.put("start", String.valueOf(start));
		params.put("limit", String.valueOf(limit));
		params.put("method", "getjfmx");
		MyAsyncHttpClient.getInstance().post("https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}

	public static void postJFRedemption(String ucard, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("tokening", (VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		params.put("ucard", ucard);
		params.put("method", "gethgmx");
		MyAsyncHttpClient.getInstance().post("https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}

}
