/*
 * Requests one shop's information: the token and the shop id in value, under method vgetshopinfo,
 * posted through the MyAsyncHttpClient singleton.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class ShopInfoClient {

    /**
     * value goes out as given; only the token gets the null-to-empty guard.
     */
    public static void post(String value, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();

        params.put("tokening",
                VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);

        // 店铺id
        params.put("value", value);

        // 设置方法
        params.put("method", "vgetshopinfo");

        MyAsyncHttpClient.getInstance().post("https://www.shop-api.example:35158/comm/appsub.php",
                params, responseHandler);

    }
}
