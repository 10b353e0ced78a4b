/*
 * Requests account transactions for a company and card between two dates, in a window set by start
 * and limit. All values go as form parameters through the shared MyAsyncHttpClient, and the reply
 * reaches the caller's handler.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class AccountTransactionClient {
    public static void postGetAccountTransaction(String company, String ucard, String startDate, String endDate,
            int start, int limit, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);
        params.put("company", company);
        params.put("ucard", ucard);
        params.put("startdate", startDate);
        params.put("enddate", endDate);
        // The ints travel as decimal strings; for example start 20 and limit 10 are sent as "20"
        // and "10".
        params.put("start", String.valueOf(start));
        params.put("limit", String.valueOf(limit));
        params.put("method", "getzhjy");
        MyAsyncHttpClient.getInstance().post("https://api.shop.example:35158/comm/appsub.php", params, responseHandler);
    }
}
