/*
 * Manages the user's delivery addresses. postSave inserts, updates or deletes one address
 * depending on SaveType, postGet fetches by value, and postSetDefault marks one address as the
 * default. ReceivingInfo is the serializable address record: postSave spreads its fields over the
 * generic form keys, and isDefault reads its default flag.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;

public class ReceivingInfoClient {

    public static enum SaveType {

        SAVE_INSERT("0"), SAVE_UPDATE("1"), SAVE_DELETE(
                "2");

        public final String value;

        private SaveType(String value) {
            this.value = value;
        }

        /**
         * Unknown or null codes fall back to SAVE_INSERT, so fromValue("9") returns SAVE_INSERT.
         */
        public static SaveType fromValue(String value) {
            for (SaveType saveType : values()) {
                if (saveType.value.equals(value)) {
                    return saveType;
                }
            }
            return SAVE_INSERT;
        }

    }

    /**
     * One call serves all three operations. receivingInfo and saveType must be non-null because
     * both are dereferenced.
     */
    public static void postSave(ReceivingInfo receivingInfo, SaveType saveType, AsyncHttpResponseHandler responseHandler) {

        // 参数
        RequestParams params = new RequestParams();

        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);

        // xid goes as value, xman as smid, xarea as sid, xphone as phone, xpcode as keyword and
        // xadress as setky; xdefault is not sent. Each null field becomes "", so every key is
        // present; a record with no xid, for example, sends value as "".
        params.put("type", saveType.value);
        params.put("value", receivingInfo.getXid() == null ? "" : receivingInfo.getXid());
        params.put("smid", receivingInfo.getXman() == null ? "" : receivingInfo.getXman());
        params.put("sid", receivingInfo.getXarea() == null ? "" : receivingInfo.getXarea());
        params.put("phone", receivingInfo.getXphone() == null ? "" : receivingInfo.getXphone());
        params.put("keyword", receivingInfo.getXpcode() == null ? "" : receivingInfo.getXpcode());
        params.put("setky", receivingInfo.getXadress() == null ? "" : receivingInfo.getXadress());

        // 方法
        params.put("method", "vsavervinfo");

        MyAsyncHttpClient.getInstance().post("https://www.shop-api.example:35158/comm/appsub.php", params, responseHandler);

    }

    /**
     * value is sent as given, without the null-to-empty guard that the token gets.
     */
    public static void postGet(String value, AsyncHttpResponseHandler responseHandler) {

        // 参数
        RequestParams params = new RequestParams();

        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);

        params.put("value", value);

        // 方法
        params.put("method", "vgetrvinfo");

        MyAsyncHttpClient.getInstance().post("https://www.shop-api.example:35158/comm/appsub.php", params, responseHandler);
    }

    /**
     * 设为默认收货人
     *
     * @param xid 收货人id
     */
    public static void postSetDefault(String xid, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();

        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);

        params.put("value", xid);
        params.put("method", "vsetdefaultrv");

        MyAsyncHttpClient.getInstance().post("https://www.shop-api.example:35158/comm/appsub.php", params, responseHandler);


    }


    /**
     * Every field is a String, including the default flag. The fixed serialVersionUID means
     * serialized copies stay readable only while the field layout stays compatible.
     */
    public static class ReceivingInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private String xid;  //收货人id
        private String xman; //收货人名
        private String xarea; //收货人所在的地区
        private String xphone;//收货人的手机号码
        private String xpcode;//邮政编码
        private String xadress;//收货地址
        private String xdefault;//是否是默认的收货人 1表示是

        public String getXid() {
            return xid;
        }

        public void setXid(String xid) {
            this.xid = xid;
        }

        public String getXman() {
            return xman;
        }

        public void setXman(String xman) {
            this.xman = xman;
        }

        public String getXarea() {
            return xarea;
        }

        public void setXarea(String xarea) {
            this.xarea = xarea;
        }

        public String getXphone() {
            return xphone;
        }

        public void setXphone(String xphone) {
            this.xphone = xphone;
        }

        public String getXpcode() {
            return xpcode;
        }

        public void setXpcode(String xpcode) {
            this.xpcode = xpcode;
        }

        public String getXadress() {
            return xadress;
        }

        public void setXadress(String xadress) {
            this.xadress = xadress;
        }

        public String getXdefault() {
            return xdefault;
        }

        public void setXdefault(String xdefault) {
            this.xdefault = xdefault;
        }

        /**
         * Only the exact string "1" counts: null, "0", "true" and " 1" all give false.
         */
        public boolean isDefault() {

            return xdefault == null ? false : xdefault.equals("1");
        }

    }
}
