/*
 * Requests one of three shop lists, recommended brands, recommended malls or a keyword search,
 * chosen by ShopListType. The choice is sent as type, with paging, under method getshoplist.
 * ShopBean models one list section with dcode, dname and dsrc, plus a dcontent list of Content
 * entries that each hold pid and psrc.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

public class ShopListClient {
    public static enum ShopListType {

        SHOP_LIST_BRAND("0"), SHOP_LIST_MALL("1"), SHOP_LIST_SEARCH("2");

        public final String value;

        private ShopListType(String value) {
            this.value = value;
        }

        /**
         * Unknown or null codes fall back to SHOP_LIST_SEARCH.
         */
        public static ShopListType fromValue(String value) {
            for (ShopListType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return SHOP_LIST_SEARCH;
        }

    }

    public static void post(ShopListType shopListType, String setky, int start, int limit, AsyncHttpResponseHandler responseHandler) {

        // 参数
        RequestParams params = new RequestParams();

        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);

        params.put("type", shopListType.value); // 列表类别 0:推荐的品牌 1：推荐的商城 2：搜索
        // A null keyword is sent as an empty string, so callers of the brand and mall lists can
        // pass null.
        params.put("setky", setky == null ? "" : setky); // 搜索关键字
        params.put("start", String.valueOf(start));
        params.put("limit", String.valueOf(limit));

        // 方法
        params.put("method", "getshoplist");

        MyAsyncHttpClient.getInstance().post("https://www.shop-api.example:35158/comm/appsub.php", params, responseHandler);

    }

    /**
     * ShopBean and the Content class inside it are non-static inner classes. Building one by hand
     * needs an enclosing instance: a ShopListClient for ShopBean and a ShopBean for Content.
     */
    public class ShopBean {

        private String dcode; // 编号
        private String dname; // 楼层名
        private String dsrc;

        /**
         * dcontent stays null when the reply omits it, so readers must check before iterating.
         */
        private List<Content> dcontent;

        public String getDsrc() {
            return dsrc;
        }

        public void setDsrc(String dsrc) {
            this.dsrc = dsrc;
        }

        public String getDcode() {
            return dcode;
        }

        public void setDcode(String dcode) {
            this.dcode = dcode;
        }

        public String getDname() {
            return dname;
        }

        public void setDname(String dname) {
            this.dname = dname;
        }

        public List<Content> getDcontent() {
            return dcontent;
        }

        public void setDcontent(List<Content> dcontent) {
            this.dcontent = dcontent;
        }

        public class Content {
            private String pid;
            private String psrc;

            public String getPid() {
                return pid;
            }

            public void setPid(String pid) {
                this.pid = pid;
            }

            public String getPsrc() {
                return psrc;
            }

            public void setPsrc(String psrc) {
                this.psrc = psrc;
            }
        }
    }

}
