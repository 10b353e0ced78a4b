/*
 * Manages favourites. postDoCollect saves or deletes one shop or product by id, and postGetList
 * fetches the saved list for a type. Both send the token and post through the shared
 * MyAsyncHttpClient. CollectListItem and CollectResult hold reply fields, and CollectType and
 * OperateType map choices to the code strings the server expects.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class CollectClient {
    public static void postDoCollect(String id, CollectType collectType, OperateType operateType,
            AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);
        // The id goes under value, the kind under type and the save-or-delete code under setky.
        // For example, deleting product "42" sends value "42", type "1" and setky "2".
        params.put("value", id);
        params.put("type", collectType.value);
        params.put("setky", operateType.value);
        params.put("method", "vcolshop");
        MyAsyncHttpClient.getInstance().post("https://api.shop.example:35158/comm/appsub.php", params, responseHandler);
    }

    public static void postGetList(CollectType collectType, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);
        params.put("type", collectType.value);
        params.put("method", "vcolshoplist");
        MyAsyncHttpClient.getInstance().post("https://api.shop.example:35158/comm/appsub.php", params, responseHandler);
    }

    /**
     * One saved entry: cstype, csid and csname hold its kind, id and name as strings.
     */
    public static class CollectListItem {
        private String cstype;
        private String csid;
        private String csname;

        public String getCstype() {
            return cstype;
        }

        public void setCstype(String cstype) {
            this.cstype = cstype;
        }

        public String getCsid() {
            return csid;
        }

        public void setCsid(String csid) {
            this.csid = csid;
        }

        public String getCsname() {
            return csname;
        }

        public void setCsname(String csname) {
            this.csname = csname;
        }
    }

    /**
     * Holds csresult from a favourite call; hasCollect reads it.
     */
    public static class CollectResult {
        private String csresult;

        public String getCsresult() {
            return csresult;
        }

        public void setCsresult(String csresult) {
            this.csresult = csresult;
        }

        /**
         * True only when csresult is exactly "1"; any other string, such as "0", gives false.
         */
        public boolean hasCollect() {
            return csresult.equals("1");
        }
    }

    public static enum CollectType {

        COLLECT_SHOP("0"), COLLECT_PRODUCT("1");

        private CollectType(String v) {
            this.value = v;
        }

        public final String value;

        /**
         * An unmatched or null value falls back to COLLECT_SHOP.
         */
        public static CollectType fromValue(String value) {
            for (CollectType tyle : CollectType.values()) {
                if (tyle.value.equals(value)) {
                    return tyle;
                }
            }
            return COLLECT_SHOP;
        }
    }

    public static enum OperateType {
        SAVE("1"), DELETE("2");

        private OperateType(String v) {
            this.value = v;
        }

        public final String value;

        /**
         * An unmatched or null value falls back to SAVE, so an unknown code is treated as a save,
         * never a delete.
         */
        public static OperateType fromValue(String value) {
            for (OperateType tyle : OperateType.values()) {
                if (tyle.value.equals(value)) {
                    return tyle;
                }
            }
            return SAVE;
        }
    }
}
