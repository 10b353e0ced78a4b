/*
 * Fetches the whole shop front page in one request and describes its shape. post sends only the
 * session token and a method name through the MyAsyncHttpClient singleton. VinewShopInfo models a
 * reply with three product lists (hot sellers, special offers and boutique picks), and each list
 * holds VinewShopProduct entries whose fields bind to short Gson keys.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

/**
 * Vinew商城请求类
 *
 */
public class VinewShopClient {
	
	/**
	 * 获取vinew商城商品全部信息
	 */
	public static void post(AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		
		params.put("tokening", (VinewConfig.TOKENING == null) ? "" : VinewConfig.TOKENING);
		params.put("method", "vvinewshop");
	
		MyAsyncHttpClient.getInstance().post("https://www.vendor.example:35158/comm/appsub.php", params, responseHandler);
	}
	
	/**
	 * vinew商城商品全部信息
	 */
	public class VinewShopInfo {
		/**
		 * Each list binds to a separate JSON key. A key missing from the response leaves its list
		 * null rather than empty, so callers must check for null.
		 */
		@SerializedName("psrcrx")
		private List<VinewShopProduct> srcHotSell;			// 热销产品
		@SerializedName("psrcth")
		private List<VinewShopProduct> srcSpecialOffer;		// 特别推荐
		@SerializedName("psrcjp")
		private List<VinewShopProduct> srcBoutique;			// 精品推荐

		public List<VinewShopProduct> getSrcBoutique() {
			return srcBoutique;
		}
		public void setSrcBoutique(List<VinewShopProduct> srcBoutique) {
			this.srcBoutique = srcBoutique;
		}
		public List<VinewShopProduct> getSrcHotSell() {
			return srcHotSell;
		}
		public void setSrcHotSell(List<VinewShopProduct> srcHotSell) {
			this.srcHotSell = srcHotSell;
		}
		public List<VinewShopProduct> getSrcSpecialOffer() {
			return srcSpecialOffer;
		}
		public void setSrcSpecialOffer(List<VinewShopProduct> srcSpecialOffer) {
			this.srcSpecialOffer = srcSpecialOffer;
		}
		
	}
	
	/**
	 * vinew商城商品
	 *
	 */
	public class VinewShopProduct {
		@SerializedName("pid")
		private String id;
		@SerializedName("psrc")
		private String src;
		@SerializedName("pname")
		private String name;
		/**
		 * vinewb is kept as the raw string from the response, and nothing here parses it as a
		 * number.
		 */
		@SerializedName("pvinewb")
		private String vinewb;
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getSrc() {
			return src;
		}
		public void setSrc(String src) {
			this.src = src;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getVinewb() {
			return vinewb;
		}
		public void setVinewb(String vinewb) {
			this.vinewb = vinewb;
		}
	}
}
