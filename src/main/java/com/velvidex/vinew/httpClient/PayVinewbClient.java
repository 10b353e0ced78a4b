/*
 * Submits a payment action, with VinewbPayType choosing the action code sent in the type field.
 * The request goes under method vpayvinewb through the shared client.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class PayVinewbClient {

    public static enum VinewbPayType {
        PAY_REBIRTH("0"), //复活
        PAY_PAUSE("1"),   //暂停
        PAY_DELAY( "2"),  //延时
        PAY_ORDERS("3"),  //圆圈运单
        PAY_ADVENTURE("5");  //圆圈体验金

        public final String value;

        private VinewbPayType(String value) {
            this.value = value;
        }

        /**
         * Unknown or null codes fall back to PAY_ORDERS, not to a separate error value. "4" has no
         * constant, so fromValue("4") returns PAY_ORDERS.
         */
        public static VinewbPayType fromValue(String value) {
            for (VinewbPayType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return PAY_ORDERS;
        }

    }

    public static void post(VinewbPayType vinewbPayType, String value, String code,
                            AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);

        params.put("type", vinewbPayType.value);
        params.put("value", value);
        // code is optional: null becomes an empty string. value gets no such guard and is sent as
        // given.
        params.put("code", code == null ? "" : code);

        // 方法
        params.put("method", "vpayvinewb");

        MyAsyncHttpClient.getInstance().post("https://www.shop-api.example:35158/comm/appsub.php", params, responseHandler);
    }
}
