/*
 * Sends system-message requests to the shared endpoint. postGetSysMsg lists the logged-in user's
 * pending messages and postGetOperateSysMsg refuses, accepts or deletes one, and both post the
 * token and a method name through the MyAsyncHttpClient singleton. OperateType supplies the code
 * sent as "value". SystemMessage is the Gson target for one message. Its raw string codes are kept
 * as received and are turned into SysMsgType and SideType only when the typed getters are called.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 系统消息操作请求类
 *
 */
public class SystemMessageClient {
	/** 操作类型*/
	public enum OperateType {
		OPERATE_REFUSE("1"),		// 拒绝
		OPERATE_AGREE("2"),			// 同意
		OPERATE_DELETE("3");		// 删除
		
		public final String value;
		
		private OperateType (String value) {
			this.value = value;
		}
		
		/**
		 * Any code other than "1", "2" or "3", including null, resolves to OPERATE_REFUSE, so an
		 * unknown code reads as a refusal.
		 */
		public static OperateType fromValue(String value) {
			for (OperateType rt : OperateType.values()) {
				if (rt.value.equals(value)) {
					return rt;
				}
			}
			
			return OPERATE_REFUSE;
		}
	};
	 
	/**
	 * 获取当前登录用户未处理信息列表
	 */
	public static void postGetSysMsg(AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		
		params.put("tokening", (VinewConfig.TOKENING == null) ? "" : VinewConfig.TOKENING);
		params.put("method", "getsysmsg");
	
		MyAsyncHttpClient.getInstance().post("https://www.vendor.example:35158/comm/appsub.php", params, responseHandler);
	}

	/**
	 * 接收/拒绝系统消息
	 * 
	 * @param sid 系统消息ID
	 * @param value 操作类型  1.拒绝  2.同意  3.删除
	 */
	public static void postGetOperateSysMsg(String sid, OperateType value, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		
		params.put("tokening", (VinewConfig.TOKENING == null) ? "" : VinewConfig.TOKENING);
		params.put("sid", sid);
		// The enum's code goes into the request, not its name, so OPERATE_DELETE sends "3".
		params.put("value", value.value);
		params.put("method", "opsysmsg");
	
		MyAsyncHttpClient.getInstance().post("https://www.vendor.example:35158/comm/appsub.php", params, responseHandler);
	}
	
	/**
	 * 系统消息
	 */
	public static class SystemMessage {
		public enum SysMsgType {
			ADD_REQUEST("0"),		// 好友添加请求
			NOTIFICATION("7"),		// 消息通知---好友
			UPDATE("8");			// 升级提醒
			
			public final String value;
			
			private SysMsgType (String value) {
				this.value = value;
			}
			
			/**
			 * Unknown codes default to NOTIFICATION. For example, "5" or null yields NOTIFICATION,
			 * while "0" yields ADD_REQUEST.
			 */
			public static SysMsgType fromValue(String value) {
				for (SysMsgType rt : SysMsgType.values()) {
					if (rt.value.equals(value)) {
						return rt;
					}
				}
				
				return NOTIFICATION;
			}
		};
		
		public enum SideType {
			FRIEND("0"),
			GROUP("1");
			
			public final String value;
			
			private SideType (String value) {
				this.value = value;
			}
			
			/**
			 * Anything other than "0" or "1", including null, maps to FRIEND.
			 */
			public static SideType fromValue(String value) {
				for (SideType rt : SideType.values()) {
					if (rt.value.equals(value)) {
						return rt;
					}
				}
				
				return FRIEND;
			}
		};
		
		@SerializedName("sid")
		private String id;
		@SerializedName("stype")
		private String type;
		@SerializedName("scontent")
		private String content;
		/**
		 * This holds the raw side code. getSideType interprets it, while getStype returns it
		 * untranslated.
		 */
		@SerializedName("sstype")
		private String stype;
		@SerializedName("sscode")
		private String scode;
		@SerializedName("ssname")
		private String sname;
		
		/**
		 * The type is decoded again on every call from the raw string, so a value changed through
		 * setType shows at once and unknown codes appear as NOTIFICATION.
		 */
		public SysMsgType getSysMsgType() {
			return SysMsgType.fromValue(type);
		}
		
		public SideType getSideType() {
			return SideType.fromValue(stype);
		}
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
		public String getStype() {
			return stype;
		}
		public void setStype(String stype) {
			this.stype = stype;
		}
		public String getScode() {
			return scode;
		}
		public void setScode(String scode) {
			this.scode = scode;
		}
		public String getSname() {
			return sname;
		}
		public void setSname(String sname) {
			this.sname = sname;
		}
	}
}
