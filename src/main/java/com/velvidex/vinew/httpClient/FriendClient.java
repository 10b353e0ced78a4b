/*
 * Builds and posts the friend and circle requests, and holds the Gson-mapped models their
 * responses are read into. Every request method follows the same path: it fills a fresh
 * RequestParams with the session token from VinewConfig, the call's own fields, and a "method"
 * name that selects the server action. It then hands the params to the shared MyAsyncHttpClient
 * instance for an asynchronous POST to one common endpoint. Results arrive only through the
 * caller's handler, and nothing here parses them. The enums hold the wire codes the requests send
 * and map response codes back to constants, with a fallback for unknown codes.
 */
package com.velvidex.vinew.httpClient;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvidex.vinew.config.VinewConfig;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.List;

public class FriendClient {

	/**
	 * Friend entry that can travel both through Java serialization and through an Android Parcel;
	 * the SerializedName keys map the response's short field names onto these fields.
	 */
	public static class FriendInfo implements Serializable, Parcelable {
		private static final long serialVersionUID = 1L;

		@SerializedName("ftitle")
		private String title;
		@SerializedName("fcode")
		private String code;
		@SerializedName("fmemo")
		private String memo;
		@SerializedName("fphone")
		private String phone;
		@SerializedName("fimg")
		private String img;

		public FriendInfo() {
			super();
		}

		public FriendInfo(String title, String code, String memo,
				String phone, String img) {
			super();
			this.title = title;
			this.code = code;
			this.memo = memo;
			this.phone = phone;
			this.img = img;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getMemo() {
			return memo;
		}

		public void setMemo(String memo) {
			this.memo = memo;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public String getImg() {
			return img;
		}

		public void setImg(String img) {
			this.img = img;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(getTitle());
			dest.writeString(getCode());
			dest.writeString(getMemo());
			dest.writeString(getPhone());
			dest.writeString(getImg());
		}
		
		/**
		 * Required by Parcelable; Android calls it to rebuild FriendInfo objects and arrays when
		 * unparcelling.
		 */
		public static final Parcelable.Creator<FriendInfo> CREATOR = new Parcelable.Creator<FriendInfo>() {

			@Override
			public FriendInfo createFromParcel(Parcel source) {
				return new FriendInfo(source);
			}

			@Override
			public FriendInfo[] newArray(int size) {
				return new FriendInfo[size];
			}
		};
		
		/**
		 * Reads title, code, memo, phone and img in exactly the order writeToParcel wrote them.
		 */
		private FriendInfo(Parcel src) {
			this.title = src.readString();
			this.code = src.readString();
			this.memo = src.readString();
			this.phone = src.readString();
			this.img = src.readString();
		}

	}

	/**
	 * A titled group of friends; data has no SerializedName, so Gson maps it from a JSON key named
	 * "data".
	 */
	public static class PersonalFriendGroup {
		@SerializedName("ftitle")
		private String title;
		private List<FriendInfo> data;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public List<FriendInfo> getData() {
			return data;
		}

		public void setData(List<FriendInfo> data) {
			this.data = data;
		}
	}

	/**
	 * Circle model whose flags and type arrive as strings; the helpers below turn them into
	 * booleans or a CircleType.
	 */
	public static class CircleInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		@SerializedName("ccismy")
		private String isMy;
		@SerializedName("ccmaster")
		private String master;
		@SerializedName("cctype")
		private String type;
		@SerializedName("cccode")
		private String code;
		@SerializedName("ccname")
		private String name;
		@SerializedName("ccman")
		private String man;
		@SerializedName("ccmemo")
		private String memo;
		@SerializedName("ccmastercode")
		private String masterCode;
		@SerializedName("ccmastername")
		private String masterName;

		public String getIsMy() {
			return isMy;
		}

		/**
		 * True only when the raw flag equals "1"; the field must be set before calling, since
		 * equals is invoked on it.
		 */
		public boolean isMy() {
			return isMy.equals("1");
		}

		public void setIsMy(String isMy) {
			this.isMy = isMy;
		}

		public String getMaster() {
			return master;
		}

		/**
		 * Same rule as isMy for the master flag: only "1" counts as true, and the field must be
		 * set first.
		 */
		public boolean isMaster() {
			return master.equals("1");
		}

		public void setMaster(String master) {
			this.master = master;
		}

		/**
		 * Converts the stored code on every call, so an unknown or missing code yields TYPE_OTHER
		 * and never null.
		 */
		public CircleType getType() {
			return CircleType.fromValue(type);
		}

		public void setType(String type) {
			this.type = type;
		}

		/**
		 * Stores the enum's wire code, so setType(CircleType.TYPE_FAMILY) followed by getType()
		 * round-trips through "2" back to TYPE_FAMILY.
		 */
		public void setType(CircleType type) {
			this.type = type.value;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getMan() {
			return man;
		}

		public void setMan(String man) {
			this.man = man;
		}

		public String getMemo() {
			return memo;
		}

		public void setMemo(String memo) {
			this.memo = memo;
		}

		public String getMasterCode() {
			return masterCode;
		}

		public void setMasterCode(String masterCode) {
			this.masterCode = masterCode;
		}

		public String getMasterName() {
			return masterName;
		}

		public void setMasterName(String masterName) {
			this.masterName = masterName;
		}

	}

	public static class CircleCode {
		@SerializedName("ccode")
		private String code;

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

	}

	/**
	 * Codes are compared as strings; fromValue falls back to TYPE_PERSONAL for any unmatched or
	 * null input, because equals(null) is false for every constant.
	 */
	public static enum FriendType {
		TYPE_PERSONAL("0"), TYPE_GROUP("1");

		public final String value;

		private FriendType(String value) {
			this.value = value;
		}

		public static FriendType fromValue(String value) {
			for (FriendType tyle : FriendType.values()) {
				if (tyle.value.equals(value)) {
					return tyle;
				}
			}
			return TYPE_PERSONAL;
		}
	}

	/**
	 * fromValue falls back to TYPE_ADD for unknown codes, so a bad code reads as an add.
	 */
	public static enum OperateType {
		TYPE_ADD("0"), TYPE_DELETE("1");

		public final String value;

		private OperateType(String value) {
			this.value = value;
		}

		public static OperateType fromValue(String value) {
			for (OperateType tyle : OperateType.values()) {
				if (tyle.value.equals(value)) {
					return tyle;
				}
			}
			return TYPE_ADD;
		}
	}

	/**
	 * Lookup matches the exact string: fromValue("1") gives TYPE_FIREND, while "9" or null gives
	 * TYPE_OTHER.
	 */
	public static enum CircleType {
		TYPE_OTHER(""), TYPE_COLLEAGUE("0"), TYPE_FIREND("1"), TYPE_FAMILY("2");

		public final String value;

		private CircleType(String value) {
			this.value = value;
		}

		public static CircleType fromValue(String value) {
			for (CircleType tyle : CircleType.values()) {
				if (tyle.value.equals(value)) {
					return tyle;
				}
			}
			return TYPE_OTHER;
		}
	}

	/**
	 * 获取圈子或好友列表
	 * 
	 * @param type
	 *            个人或群组
	 * @param sid
	 *            圈子固定码(个人时不传)
	 * @param responseHandler
	 *            {@link CircleInfo 圈子列表} 或 {{@link PersonalFriendGroup
	 *            好友列表集合} 或
	 *            {@link FriendInfo 群组好友}}
	 */
	public static void postGetFriend(
			FriendType type,
			String sid,
			AsyncHttpResponseHandler responseHandler) {
		// Request for "getfriend"; type.value is sent as "0" for personal or "1" for group.
		RequestParams params = new RequestParams();
		// A missing token is sent as an empty string rather than left out.
		params.put("tokening",
				(VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		params.put("type", type.value);
		// For a personal list the sid argument is ignored and sent empty, so callers may pass
		// null; for a group it is sent as given.
		params.put("sid",
				(type.equals(FriendType.TYPE_PERSONAL) ? "" : sid));
		params.put("method", "getfriend");
		MyAsyncHttpClient.getInstance().post(
				"https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}

	/**
	 * 修改个人好友分组
	 * 
	 * @param ucode
	 *            旧组名
	 * @param value
	 *            新组名
	 * @param responseHandler
	 */
	public static void postSaveFriendName(String ucode, String value,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("tokening",
				(VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		// Per the javadoc, ucode carries the current group name and value carries the new one.
		params.put("ucode", ucode);
		params.put("value", value);
		params.put("method", "savefriendname");
		MyAsyncHttpClient.getInstance().post(
				"https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}

	/**
	 * 好友管理
	 * 
	 * @param friendType
	 *            可以是个人或群组
	 * @param sid
	 *            群组固定码
	 * @param operateType
	 *            操作类型(添加或删除)
	 * @param value
	 *            为个人时value为个人固定码, 为群组时value为用户编号
	 * @param responseHandler
	 */
	public static void postManageFriend(FriendType friendType, String sid,
			OperateType operateType, String value,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("tokening",
				(VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		params.put("type", friendType.value);
		// Unlike postGetFriend, sid is sent as given even for a personal request.
		params.put("sid", sid);
		// The add or delete code goes under the "level" key, not "type", which already carries the
		// friend type.
		params.put("level", operateType.value);
		params.put("value", value);
		params.put("method", "managefriend");
		MyAsyncHttpClient.getInstance().post(
				"https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}

	/**
	 * 获取圈子
	 * 
	 * @param isAll
	 *            true_可能多个 false_圈码
	 * @param keyword
	 *            圈子编号或圈码
	 * @param start
	 *            当前页
	 * @param limit
	 *            每页展现数量
	 * @param responseHandler
	 */
	public static void postGetCircle(boolean isAll,
			String keyword, int start, int limit,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("tokening",
				(VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		// The mapping is inverted relative to the boolean: isAll true sends "0" and false sends
		// "1".
		params.put("type", isAll ? "0" : "1");
		params.put("keyword", keyword);
		// Paging values are sent as decimal strings; for example, start 2 and limit 20 become "2"
		// and "20".
		params.put("start", String.valueOf(start));
		params.put("limit", String.valueOf(limit));
		params.put("method", "getcircle");
		MyAsyncHttpClient.getInstance().post(
				"https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}

	/**
	 * 操作圈子
	 * 
	 * @param circleType
	 *            圈子类别
	 * @param value
	 *            {@link CircleInfo 圈子名称} 或 圈子编号
	 * @param setky
	 *            操作的圈码集
	 * @param sid
	 *            扩展序列
	 */
	public static void postSaveCircle(CircleType circleType,
			String value, String setky, String sid,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("tokening",
				(VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		// The circle category code is sent under "level", not "type".
		params.put("level", circleType.value);
		params.put("value", value);
		params.put("setky", setky);
		params.put("sid", sid);
		params.put("method", "savecircle");
		MyAsyncHttpClient.getInstance().post(
				"https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}
}
