/*
 * Builds product search requests. shopProductPost limits the search to one shop under method
 * vgetshoppd, while allProductPost searches all products under vselpd. Both send the keyword, the
 * category id, a ProductSort code in setky and start/limit paging as decimal strings, through the
 * shared client.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class SearchProductListClient {

    public static enum ProductSort {
        SORT_KEY_SALES("0"), // 销量排序
        SORT_KEY_PRICE_ASC("1"), // 价格升
        SORT_KEY_PRICE_DESC("2"), // 价格降
        SORT_KEY_NEW("3"), // 新品升
        SORT_KEY_PROMOTIONS("5"); // 折扣降

        public final String value;

        private ProductSort(String value) {
            this.value = value;
        }

        /**
         * The codes skip "4", so fromValue("4") falls back to SORT_KEY_SALES, as any unknown or
         * null code does.
         */
        public static ProductSort fromValue(String value) {
            for (ProductSort type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return SORT_KEY_SALES;
        }

    }

    /**
     * setky must be non-null because its value is read. shopId, keyword and typeId are sent
     * unmodified, without the token's empty-string guard. Start 40 with limit 20 sends "40" and
     * "20".
     */
    public static void shopProductPost(String shopId, String keyword, String typeId,
                                       ProductSort setky, int start, int limit,
                                       AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("tokening",
                VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);

        // 商铺id
        params.put("value", shopId);
        // 关键字
        params.put("keyword", keyword);
        // 产品类别id
        params.put("type", typeId);
        // 排序类型
        params.put("setky", setky.value);
        // start
        params.put("start", String.valueOf(start));
        // limit
        params.put("limit", String.valueOf(limit));

        // 方法
        params.put("method", "vgetshoppd");

        MyAsyncHttpClient.getInstance().post("https://www.shop-api.example:35158/comm/appsub.php",
                params, responseHandler);

    }

    /**
     * Identical to shopProductPost, except that no shop id is sent in value and the method is
     * vselpd.
     */
    public static void allProductPost(String keyword, String typeId,
                                      ProductSort setky, int start, int limit,
                                      AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();

        params.put("tokening",
                VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);

        // 关键字(搜索)
        params.put("keyword", keyword);
        // 产品类别id
        params.put("type", typeId);
        // 排序类型
        params.put("setky", setky.value);
        // start
        params.put("start", String.valueOf(start));
        // limit
        params.put("limit", String.valueOf(limit));

        // 方法
        params.put("method", "vselpd");

        MyAsyncHttpClient.getInstance().post("https://www.shop-api.example:35158/comm/appsub.php", params, responseHandler);
    }

}
