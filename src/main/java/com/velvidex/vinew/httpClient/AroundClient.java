/*
 * Queries shops around a location. postGetAroundShop sends coordinates, optional filters and a
 * start/limit window, and postVGetAroundShop sends only a sid plus coordinates. Both post through
 * the shared MyAsyncHttpClient, differing in the method name they send.
 */
package com.velvidex.vinew.httpClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class AroundClient {
    public static void postGetAroundShop(String jd, String wd, String type, String fw, String level, String keyword,
            String city, int start, int limit, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        // jd and wd are always sent, with null turned into "", so the server always sees both
        // keys.
        params.put("jd", jd == null ? "" : jd);
        params.put("wd", wd == null ? "" : wd);

        // type, fw, level and city are left out entirely when null or empty, so the request
        // carries no filter for them. keyword, by contrast, is always sent.
        if (type != null && !type.equals("")) {
            params.put("type", type);
        }

        if (fw != null && !fw.equals("")) {
            params.put("fw", fw);
        }

        if (level != null && !level.equals("")) {
            params.put("level", level);
        }

        params.put("keyword", keyword == null ? "" : keyword);

        if (city != null && !city.equals("")) {
            params.put("city", city);
        }

        params.put("start", String.valueOf(start));
        params.put("limit", String.valueOf(limit));
        params.put("method", "getaround");
        MyAsyncHttpClient.getInstance().post("https://api.shop.example:35158/comm/appsub.php", params, responseHandler);
    }

    /**
     * Sends no token, unlike most calls in this package; sid is passed through unchanged.
     */
    public static void postVGetAroundShop(String sid, String jd, String wd, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("sid", sid);

        params.put("jd", jd == null ? "" : jd);
        params.put("wd", wd == null ? "" : wd);
        params.put("method", "vgetaround");
        MyAsyncHttpClient.getInstance().post("https://api.shop.example:35158/comm/appsub.php", params, responseHandler);
    }
}
