/*
 * Asks the shared endpoint whether a newer app version exists and holds the reply's details.
 * postCheckUpdate posts the installed version number with the fixed type "AV" and, unlike requests
 * that carry a session, no tokening field. NewVersionInfo carries the new version number, its
 * update notes and its download address.
 */
package com.velvidex.vinew.httpClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 版本操作请求类
 *
 */
public class VersionClient {
	
	/**
	 * 检查版本更新
	 * 
	 * @param value 手机当前版本序号
	 */
	public static void postCheckUpdate(String value, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		
		params.put("type", "AV");
		params.put("value", value);
		params.put("method", "vmyappversion");
	
		MyAsyncHttpClient.getInstance().post("https://www.vendor.example:35158/comm/appsub.php", params, responseHandler);
	}
	
	/**
	 * No SerializedName annotations are present, so under Gson's default naming the field names
	 * version, vmemo and vurl themselves would serve as JSON keys.
	 */
	public static class NewVersionInfo {
		private String version;
		private String vmemo;
		private String vurl;
		
		/**
		 * 获取新版本号
		 * @return
		 */
		public String getVersion() {
			return version;
		}
		
		/**
		 * 设置新版本号
		 * @param version
		 */
		public void setVersion(String version) {
			this.version = version;
		}
		
		/**
		 * 获取新版本更新信息
		 * @return
		 */
		public String getVmemo() {
			return vmemo;
		}

		/**
		 * 设置新版本更新信息
		 * @param vmemo
		 */
		public void setVmemo(String vmemo) {
			this.vmemo = vmemo;
		}
		
		/**
		 * 获取新版本下载地址
		 * @return
		 */
		public String getVurl() {
			return vurl;
		}

		/**
		 * 设置新版本下载地址
		 * @param vurl
		 */
		public void setVurl(String vurl) {
			this.vurl = vurl;
		}
	}
}
