/*
 * Builds and sends shopping-cart requests to the shared endpoint. postSave adds, changes or
 * removes a product line and postShow fetches the cart, and both attach the session token and post
 * through the MyAsyncHttpClient singleton. SaveType turns each operation into the code string sent
 * in the "type" field.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 购物车操作请求类
 *
 */
public class ShopcartClient {
	
	/** 购物车信息保存类型*/
	public enum SaveType {
		SAVE_INSERT("0"),
		SAVE_UPDATE("1"),
		SAVE_DELETE("2");
		
		public final String value;
		
		private SaveType (String value) {
			this.value = value;
		}
		
		/**
		 * Unknown or null input falls back to SAVE_INSERT instead of failing, because equals
		 * against null is false; for example "5" yields SAVE_INSERT.
		 */
		public static SaveType fromValue(String value) {
			for (SaveType st : SaveType.values()) {
				if (st.value.equals(value)) {
					return st;
				}
			}
			
			return SaveType.SAVE_INSERT;
		}
	};
	 
	/**
	 * 商城购物车信息保存
	 * 
	 * @param pId 商品id
	 * @param quantity 商品数量
	 * @param saveType 操作类型 0、添加商品 1、修改数量 2、删除商品
	 */
	public static void postSave(String pId, int quantity, SaveType saveType, String level, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		
		params.put("tokening", (VinewConfig.TOKENING == null) ? "" : VinewConfig.TOKENING);
		params.put("value", pId);
		// The quantity is sent unchecked as its decimal string under "setky", so 3 becomes "3" and
		// a negative count is passed through as given.
		params.put("setky", String.valueOf(quantity));
		params.put("type", saveType.value);
		params.put("level", level);
		params.put("method", "vsavepdcart");
	
		MyAsyncHttpClient.getInstance().post("https://www.vendor.example:35158/comm/appsub.php", params, responseHandler);
	}
	
	/**
	 * 商城购物车信息显示
	 */
	public static void postShow(AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		
		params.put("tokening", (VinewConfig.TOKENING == null) ? "" : VinewConfig.TOKENING);
		params.put("method", "vshowpdcart");
	
		MyAsyncHttpClient.getInstance().post("https://www.vendor.example:35158/comm/appsub.php", params, responseHandler);
	}
}
