/*
 * Asks the server for shop types, sending the version the client already holds, and describes the
 * reply as ShopTypeData holding a list of ShopTypeBean. Unlike the receipt request, no login token
 * is sent.
 */
package com.velvidex.vinew.httpClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

/**
 * 商铺类型请求类。客户端带上已缓存的类型版本号("0" 表示没有缓存)，服务器返回 {@link ShopTypeData}。
 */
public class ShopTypeClient {

    /**
     * Returns at once; the reply reaches responseHandler.
     */
    public static void post(String version, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appvs", version);
        params.put("method", "getshoptype");
        MyAsyncHttpClient.getInstance().post("https://api.shop.example:35158/comm/appsub.php", params, responseHandler);
    }

    /**
     * 商铺类型数据：版本号和类型列表
     */
    public static class ShopTypeData {
        /**
         * Version of the type list in the reply, kept as text like the version sent.
         */
        private String version;
        /**
         * Null until set; getTypeList returns this very list.
         */
        private List<ShopTypeBean> typeList;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public List<ShopTypeBean> getTypeList() {
            return typeList;
        }

        public void setTypeList(List<ShopTypeBean> typeList) {
            this.typeList = typeList;
        }
    }

    /**
     * 一种商铺类型：id、名称和图标地址
     */
    public static class ShopTypeBean {
        private String id;
        private String funcName;
        /**
         * Icon address as text; nothing here loads it.
         */
        private String url;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getFuncName() {
            return funcName;
        }

        public void setFuncName(String funcName) {
            this.funcName = funcName;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
