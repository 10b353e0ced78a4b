/*
 * Builds the order-list and order-submission requests. Each is a form holding the session token,
 * the call's fields and a method name that selects the server action, and it is posted through the
 * MyAsyncHttpClient singleton. OrderState maps order stages to the codes that the level field
 * carries.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class OrderClient {

    public static enum OrderState {
        PENDING("0"), // 待付款
        PAYMENT("1"), // 待发货
        SHIP("2"), // 待收货
        RECEIPT("3"), // 待评价
        RETURN("4"), // 已退货
        WRONG("-1");

        public final String value;

        private OrderState(String value) {
            this.value = value;
        }

        /**
         * Scans values() in order. Any unknown code gives WRONG, for example "7"; null also gives
         * WRONG, because type.value.equals(null) is false.
         */
        public static OrderState fromValue(String value) {
            for (OrderState type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return WRONG;
        }

    }

    /**
     * orderState must be non-null because its value is read. The ints go out as decimal strings,
     * so start 20 with limit 10 sends "20" and "10".
     */
    public static void postGetOrders(OrderState orderState, int setky, int value,
                                     int start, int limit,
                                     AsyncHttpResponseHandler responseHandler) {

        // 参数
        RequestParams params = new RequestParams();
        // A missing token is sent as an empty string rather than left out, so the field is always
        // present.
        params.put("tokening",
                VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);

        params.put("level", orderState.value); // 状态
        params.put("setky", String.valueOf(setky)); // 类型
        params.put("value", String.valueOf(value)); // 筛选
        params.put("start", String.valueOf(start)); // 开始
        params.put("limit", String.valueOf(limit)); // 数量

        // 方法
        params.put("method", "vgetmyorder");

        MyAsyncHttpClient.getInstance().post("https://www.shop-api.example:35158/comm/appsub.php",
                params, responseHandler);

    }

    /**
     * The address fields reuse generic form keys: cid goes as value, name as smid, area as sid,
     * zipcode as keyword, addr as setky and remark as src. None of these gets the empty-string
     * guard that the token gets.
     */
    public static void postSendOrder(String cid, String name,
                                     String area, String phone, String zipcode,
                                     String addr, String remark, AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);

        params.put("value", cid);
        params.put("smid", name);
        params.put("sid", area);
        params.put("phone", phone);
        params.put("keyword", zipcode);
        params.put("setky", addr);
        params.put("src", remark);
        //方法
        params.put("method", "vsendorder");

        MyAsyncHttpClient.getInstance().post("https://www.shop-api.example:35158/comm/appsub.php", params, responseHandler);
    }


}
