/*
 * Requests the product categories of one shop from the shared endpoint and defines the bean that
 * category entries map onto through Gson key names. post sends the session token, the shop id
 * under "value" and a method name through the MyAsyncHttpClient singleton, and the result reaches
 * only the supplied handler.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 商城商品分类操作请求类
 *
 */
public class ShopProduceTypeClient {
	
	/**
	 * 获取商城商品分类
	 * 
	 * @param shopId 商店Id
	 */
	public static void post(String shopId, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		
		// A missing token is sent as an empty string instead of being left out, so the tokening
		// field is always present.
		params.put("tokening", (VinewConfig.TOKENING == null) ? "" : VinewConfig.TOKENING);
		params.put("value", shopId);
		params.put("method", "vgetshoppdtype");
	
		MyAsyncHttpClient.getInstance().post("https://www.vendor.example:35158/comm/appsub.php", params, responseHandler);
	}
	
	/**
	 * 商城商品分类
	 */
	public class ProduceTypeBean {
		@SerializedName("tid")
		private String typeId;
		@SerializedName("tname")
		private String typeName;
		public String getTypeId() {
			return typeId;
		}
		public void setTypeId(String typeId) {
			this.typeId = typeId;
		}
		public String getTypeName() {
			return typeName;
		}
		public void setTypeName(String typeName) {
			this.typeName = typeName;
		}
	}
}
