/*
 * Submits feedback: the token, the setky value and the method name are posted through the shared
 * MyAsyncHttpClient, and the reply goes to the caller's handler.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class FeedbackClient {
    public static void postFeedback(String setky, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);
        // setky is passed through unchanged.
        params.put("setky", setky);
        params.put("method", "feedback");
        MyAsyncHttpClient.getInstance().post("https://api.shop.example:35158/comm/appsub.php", params, responseHandler);
    }
}
