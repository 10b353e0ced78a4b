/*
 * Sends a value to the server to be processed by password encryption or decryption, chosen by
 * EncryptType, through the shared MyAsyncHttpClient. No token is included, so this call works
 * before login.
 */
package com.velvidex.vinew.httpClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class EncryptClient {
    public static void post(EncryptType type, String value, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("type", type.value);
        // The value is sent as given, and the result comes back only through responseHandler.
        params.put("value", value);
        params.put("method", "encrypassword");
        MyAsyncHttpClient.getInstance().post("https://api.shop.example:35158/comm/appsub.php", params, responseHandler);
    }

    public static enum EncryptType {
        ENCRYPT("10"), DENCRYPT("18");

        private EncryptType(String v) {
            this.value = v;
        }

        public final String value;

        /**
         * An unknown or null code falls back to ENCRYPT.
         */
        public static EncryptType fromValue(String value) {
            for (EncryptType tyle : EncryptType.values()) {
                if (tyle.value.equals(value)) {
                    return tyle;
                }
            }
            return ENCRYPT;
        }
    }
}
