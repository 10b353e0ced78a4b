/*
 * Asks the server for an account balance: one static call packs the session token, the card value
 * and the operation name into form parameters and posts them through the shared MyAsyncHttpClient,
 * with the reply delivered to the caller's handler.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class AccountBalanceClient {
    public static void postGetAccountBalance(String ucard, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        // A null token is sent as "", so the tokening key is always present.
        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);
        params.put("ucard", ucard);
        params.put("method", "getzhye");
        MyAsyncHttpClient.getInstance().post("https://api.shop.example:35158/comm/appsub.php", params, responseHandler);
    }
}
