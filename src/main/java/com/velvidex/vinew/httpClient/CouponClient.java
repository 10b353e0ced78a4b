/*
 * Requests coupons of a given type within a start/limit window, sending the token and parameters
 * through the shared MyAsyncHttpClient to the caller's handler.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class CouponClient {
    public static void postGetCoupon(String type, int start, int limit, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        // Null becomes "" so the tokening key is always present; type is sent unchanged.
        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);
        params.put("type", type);
        // start and limit are sent as decimal strings, e.g. 0 and 15 become "0" and "15".
        params.put("start", String.valueOf(start));
        params.put("limit", String.valueOf(limit));
        params.put("method", "getdxmx");
        MyAsyncHttpClient.getInstance().post("https://api.shop.example:35158/comm/appsub.php", params, responseHandler);
    }
}
