/*
 * Fetches the city list, sending only the app version and the method name through the shared
 * MyAsyncHttpClient; no token is included.
 */
package com.velvidex.vinew.httpClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class CityClient {
    public static void post(String version, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        // The version string is sent under the key appvs exactly as given.
        params.put("appvs", version);
        params.put("method", "getcity");
        MyAsyncHttpClient.getInstance().post("https://api.shop.example:35158/comm/appsub.php", params, responseHandler);
    }

}
