/*
 * Requests shop discount data. postGetShopDiscountList pages through discounts filtered by
 * DiscountType, city, category and keyword. postGetShopDiscountDetail fetches one brand's
 * discounts as either a normal list or an ad view. ShopDiscount and ShopDiscountItem mirror the
 * reply through Gson @SerializedName keys, with a shop holding its items under smx, and
 * ShopDiscountItem.isVip reuses DiscountType's code.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.List;

public class ShopDiscountClient {

    public static enum DiscountType {
        DISCOUNT_MINE("0"), // 我的优惠
        DISCOUNT_MORE("1"); // 更多

        public final String value;

        private DiscountType(String value) {
            this.value = value;
        }

        /**
         * Unknown or null codes default to DISCOUNT_MINE, so fromValue("2") gives DISCOUNT_MINE.
         */
        public static DiscountType fromValue(String value) {
            for (DiscountType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return DISCOUNT_MINE;
        }

    }

    public static enum GetShopDiscountDetailType {
        DISCOUNT_LIST("0"), // 正常列表
        DISCOUNT_AD("1"); // 广告

        public final String value;

        private GetShopDiscountDetailType(String value) {
            this.value = value;
        }

        /**
         * Anything other than "1", including null, falls back to DISCOUNT_LIST.
         */
        public static GetShopDiscountDetailType fromValue(String value) {
            for (GetShopDiscountDetailType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return DISCOUNT_LIST;
        }

    }

    /**
     * level must be non-null because its value is read. city, type and keyword go out unchanged,
     * and start and limit go out as decimal strings, so start 10 with limit 10 sends "10" twice.
     */
    public static void postGetShopDiscountList(DiscountType level,
                                               String city, String type, String keyword, int start, int limit,
                                               AsyncHttpResponseHandler responseHandler) {

        // 参数
        RequestParams params = new RequestParams();

        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);

        params.put("level", level.value); // 优惠状态

        params.put("city", city); // 所在城市

        params.put("type", type); // 品牌类别

        params.put("keyword", keyword); //搜索关键词

        params.put("start", String.valueOf(start));

        params.put("limit", String.valueOf(limit));


        params.put("method", "getshopdiscount");

        MyAsyncHttpClient.getInstance().post("https://www.shop-api.example:35158/comm/appsub.php", params, responseHandler);

    }

    /**
     * type chooses the list or ad detail through its code. sid is the brand id and is sent as
     * given, with no null guard.
     */
    public static void postGetShopDiscountDetail(GetShopDiscountDetailType type, String sid, AsyncHttpResponseHandler responseHandler) {
        // 参数
        RequestParams params = new RequestParams();

        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);

        params.put("type", type.value); // 详情类型

        params.put("sid", sid); // 品牌 ID

        params.put("method", "getdiscountmx");

        MyAsyncHttpClient.getInstance().post("https://www.shop-api.example:35158/comm/appsub.php", params,
                responseHandler);
    }

    /**
     * Unlike ShopDiscountItem, this class does not implement Serializable, so Java serialization
     * cannot carry a whole ShopDiscount, though its items can go on their own.
     */
    public static class ShopDiscount {
        /**
         * The shop and its items both use the JSON keys sid and sname. Each class maps them on its
         * own, so here they are the shop's id and name, and in ShopDiscountItem the item's.
         */
        @SerializedName("sid")
        private String id;
        @SerializedName("sname")
        private String name;
        @SerializedName("clogo")
        private String url;
        @SerializedName("smemo")
        private String memo;

        /**
         * smx holds the shop's discount items; a reply without that key leaves detail null.
         */
        @SerializedName("smx")
        private List<ShopDiscountItem> detail;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getMemo() {
            return memo;
        }

        public void setMemo(String memo) {
            this.memo = memo;
        }

        public List<ShopDiscountItem> getDetail() {
            return detail;
        }

        public void setDetail(List<ShopDiscountItem> detail) {
            this.detail = detail;
        }

    }

    public static class ShopDiscountItem implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * id
         */
        @SerializedName("sid")
        private String id;

        /**
         * name
         */
        @SerializedName("sname")
        private String name;

        /**
         * url
         */
        @SerializedName("surl")
        private String url;

        /**
         * tsoName
         */
        @SerializedName("stsoname")
        private String tsoName;

        @SerializedName("tsoid")
        private String tsoId;

        /**
         * sisvip is kept as the raw string; isVip() reads it as a boolean, while getIsVip()
         * returns the string itself.
         */
        @SerializedName("sisvip")
        private String isVip;

        /**
         * The start and last days are kept as the strings the server sends; nothing here parses
         * them as dates.
         */
        @SerializedName("sstday")
        private String startDay;

        @SerializedName("slstday")
        private String lastDay;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getTsoId() {
            return tsoId;
        }

        public void setTsoId(String tsoId) {
            this.tsoId = tsoId;
        }

        public String getTsoName() {
            return tsoName;
        }

        public void setTsoName(String tsoName) {
            this.tsoName = tsoName;
        }

        public String getIsVip() {
            return isVip;
        }

        public void setIsVip(String isVip) {
            this.isVip = isVip;
        }

        public String getStartDay() {
            return startDay;
        }

        public void setStartDay(String startDay) {
            this.startDay = startDay;
        }

        public String getLastDay() {
            return lastDay;
        }

        public void setLastDay(String lastDay) {
            this.lastDay = lastDay;
        }

        /**
         * Compares against the DISCOUNT_MINE code. Because equals is called on the constant, a
         * null isVip gives false instead of throwing.
         */
        public boolean isVip() {
            return DiscountType.DISCOUNT_MINE.value.equals(isVip);
        }
    }
}
