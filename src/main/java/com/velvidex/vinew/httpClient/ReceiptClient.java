/*
 * Builds the form for one page of receipt lines and posts it through the shared MyAsyncHttpClient,
 * with the reply going to the caller's handler. ReceiptType supplies the type code; PROMOTION with
 * "0" is its only value.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 小票明细请求类：按商户和单号分页取小票上的商品行。
 */
public class ReceiptClient {

    public static enum ReceiptType {
        /**
         * The only type; "0" is what the type field carries.
         */
        PROMOTION("0"); // 促销活动的小票

        public final String value;

        private ReceiptType(String value) {
            this.value = value;
        }
    }

    /**
     * @param company 商户名称
     * @param type    小票类型
     * @param sid     单号(促销时为活动 ID)
     * @param start   起始位置
     * @param limit   条数
     */
    public static void postGetReceiptDetail(String company, ReceiptType type, String sid, int start, int limit,
            AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        // A null token is sent as an empty string, so the tokening field is always present.
        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);
        params.put("company", company);
        params.put("type", type.value);
        params.put("sid", sid);
        // Paging numbers go as decimal text: start 20 and limit 10 are sent as "20" and "10".
        params.put("start", String.valueOf(start));
        params.put("limit", String.valueOf(limit));
        // The method field names the server operation this form asks for.
        params.put("method", "getxpmx");
        // The call returns at once, and the result reaches responseHandler later.
        MyAsyncHttpClient.getInstance().post("https://www.shop-api.example:35158/comm/appsub.php", params, responseHandler);
    }

    /**
     * 小票上的一行商品：名称、单价、数量和规格
     */
    public static class ReceiptInfo {
        private String name;
        private String price;
        /**
         * Quantity on the line, as text like the other fields.
         */
        private String amount;
        private String format;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }
    }
}
