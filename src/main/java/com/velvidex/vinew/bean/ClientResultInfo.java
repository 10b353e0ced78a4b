/*
 * Holds a server reply made of a result code, a type code and a free-form detail, and turns the
 * two codes into enums when they are read.
 */
package com.velvidex.vinew.bean;

import com.google.gson.Gson;

public class ClientResultInfo {

	private String result;
	private String type;
	private Object detail;
	
	/**
	 * fromValue returns RESULT_FAILURE for any code not listed, null included, so an unknown
	 * result code reads as a failure.
	 */
	public enum ClientResult{
		RESULT_SUCCESS("10"),
		RESULT_FAILURE("99");
		
		public final String value;

		private ClientResult(String value){
			this.value  = value;
		}
		
		public static ClientResult fromValue(String value){
			for (ClientResult tyle : ClientResult.values()) {
				if (tyle.value.equals(value)) {
					return tyle;
				}
			}
			return RESULT_FAILURE;
		}
	}
	
	public enum ClientType{
		TYPE_SUCCESS_DATA("0"),
		TYPE_SUCCESS_URL("1"),
		TYPE_FAILURE("2");
		
		public final String value;

		private ClientType(String value){
			this.value  = value;
		}
		
		/**
		 * Same lookup for the type code: anything other than "0" or "1", null included, gives
		 * TYPE_FAILURE.
		 */
		public static ClientType fromValue(String value){
			for (ClientType tyle : ClientType.values()) {
				if (tyle.value.equals(value)) {
					return tyle;
				}
			}
			return TYPE_FAILURE;
		}
	}
	
	public ClientResult getResult() {
		return ClientResult.fromValue(result);
	}

	public void setResult(String result) {
		this.result = result;
	}

	public ClientType getType() {
		return ClientType.fromValue(type);
	}

	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Re-serializes detail with Gson, so a detail held as a map or list comes back as JSON text; a
	 * null detail gives null.
	 */
	public String getJsonDetail(){
		return (detail != null) ? new Gson().toJson(detail) : null;
	}
	
	/**
	 * Unlike getJsonDetail, a null detail here gives the string "null".
	 */
	public String getDetail() {
		return String.valueOf(detail);
	}

	public void setDetail(Object detail) {
		this.detail = detail;
	}
	
	/**
	 * True only when result is "10"; a null result or any other code gives false.
	 */
	public boolean isSuccess(){
		return (result != null) ? getResult().equals(ClientResult.RESULT_SUCCESS) : false;
	}
}
