/*
 * Fetches the product category tree, sending the version the caller holds as appvs under method
 * getpdtype. ProductTypeParent and ProductTypeChild mirror the reply, with @SerializedName mapping
 * the short JSON keys onto readable field names for Gson.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

public class ProductTypeClient {
	
	public static void post(String typeVersion, AsyncHttpResponseHandler responseHandler){
		
		
		RequestParams params = new RequestParams();
		
		params.put("tokening", VinewConfig.TOKENING==null?"":VinewConfig.TOKENING);
		
		params.put("appvs", typeVersion);//appvs
		
		//method类别
		params.put("method", "getpdtype");
		
		MyAsyncHttpClient.getInstance().post("https://www.shop-api.example:35158/comm/appsub.php", params, responseHandler);
		
		
		
	}
	
	/**
	 * This is an inner, non-static class, so creating one by hand needs an enclosing
	 * ProductTypeClient instance.
	 */
	public class ProductTypeParent{
		
		@SerializedName("tvs")
		private String typeVersion; //父类别的版本
		
		@SerializedName("tname")
		private String typeName;    //父类别的名称
		
		/**
		 * Each parent holds its children under tlist. If the reply omits that key, the list stays
		 * null rather than empty.
		 */
		@SerializedName("tlist")
		private List<ProductTypeChild> typeList; //子类别集合

		public String getTypeVersion() {
			return typeVersion;
		}

		public void setTypeVersion(String typeVersion) {
			this.typeVersion = typeVersion;
		}

		public String getTypeName() {
			return typeName;
		}

		public void setTypeName(String typeName) {
			this.typeName = typeName;
		}

		public List<ProductTypeChild> getTypeList() {
			return typeList;
		}

		public void setTypeList(List<ProductTypeChild> typeList) {
			this.typeList = typeList;
		}
		
		
		
	}
	
	/**
	 * A leaf entry that holds only an id and a name, with no further nesting.
	 */
	public class ProductTypeChild{
		
		@SerializedName("tid")
		private String typeId;      //子类别的id
		
		@SerializedName("tdname")
		private String typeName;    //子类别的名称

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
