/*
 * Requests one product's details: the token and the product id in value, under method vpdinfo,
 * posted through the shared client.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class ProductInfoClient {

    /**
     * @param value 产品id 不能为空
     */
    public static void post(String value, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();

        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);

        //value
        params.put("value", value);

        //method
        params.put("method", "vpdinfo");

        MyAsyncHttpClient.getInstance().post("https://www.shop-api.example:35158/comm/appsub.php", params, responseHandler);

    }
}
