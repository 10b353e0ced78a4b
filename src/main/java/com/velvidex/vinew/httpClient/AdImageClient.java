/*
 * Requests advertisement images of a given kind: post sends the token, the AdImgType code and the
 * operation name through the shared MyAsyncHttpClient. AdImageBean holds one entry's sid, sadurl
 * and smemo, and AdImgType maps each kind to the code string the server expects.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class AdImageClient {

    /**
     * Returns at once; the reply arrives later through responseHandler, as with every client in
     * this package.
     */
    public static void post(AdImgType adImgType, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);
        params.put("type", adImgType.value);
        params.put("method", "getadimage");
        MyAsyncHttpClient.getInstance().post("https://api.shop.example:35158/comm/appsub.php", params, responseHandler);
    }

    public class AdImageBean {
        private String sid;
        private String sadurl;
        private String smemo;

        public String getSid() {
            return sid;
        }

        public void setSid(String sid) {
            this.sid = sid;
        }

        public String getSadurl() {
            return sadurl;
        }

        public void setSadurl(String sadurl) {
            this.sadurl = sadurl;
        }

        public String getSmemo() {
            return smemo;
        }

        public void setSmemo(String smemo) {
            this.smemo = smemo;
        }
    }


    /**
     * Each constant carries the exact code string sent as the type parameter, so changing a value
     * changes what the server receives.
     */
    public static enum AdImgType {
        AD_DISCOUNT("101"), AD_BRAND("201"), AD_MALL_TOP("202"), AD_MALL_CENTER("203"), AD_BOTTOM("204"), AD_MEMBER_TOP(
                "102");

        private AdImgType(String v) {
            this.value = v;
        }

        public final String value;

        /**
         * Reverse lookup by code, e.g. "204" gives AD_BOTTOM. An unknown code, or null (equals on
         * null is false), falls back to AD_DISCOUNT instead of throwing.
         */
        public static AdImgType fromValue(String value) {
            for (AdImgType tyle : AdImgType.values()) {
                if (tyle.value.equals(value)) {
                    return tyle;
                }
            }
            return AD_DISCOUNT;
        }
    }
}
