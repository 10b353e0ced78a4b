/*
 * Asks the server for a date offset by a number of months or days, without a token. The reply's
 * dtvalue field is read into DateValue, and DateType supplies the unit string.
 */
package com.velvidex.vinew.httpClient;

import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class DateClient {

    public static void postGetGapDate(DateType type, int value, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("type", type.value);
        // The int travels as its decimal string, so DAY with 3 sends type "day" and value "3".
        params.put("value", String.valueOf(value));
        params.put("method", "getdt");
        MyAsyncHttpClient.getInstance().post("https://api.shop.example:35158/comm/appsub.php", params, responseHandler);
    }

    public static class DateValue {
        /**
         * Gson fills dateValue from the JSON key dtvalue, so the field name can differ from the
         * wire name.
         */
        @SerializedName(value = "dtvalue")
        private String dateValue;

        public String getDateValue() {
            return dateValue;
        }

        public void setDateValue(String dateValue) {
            this.dateValue = dateValue;
        }
    }

    public static enum DateType {
        MONTH("month"), DAY("day");

        private DateType(String v) {
            this.value = v;
        }

        public final String value;

        /**
         * Matches the exact lowercase strings; anything else, including null, falls back to MONTH.
         */
        public static DateType fromValue(String value) {
            for (DateType tyle : DateType.values()) {
                if (tyle.value.equals(value)) {
                    return tyle;
                }
            }
            return MONTH;
        }
    }
}
