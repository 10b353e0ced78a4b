/*
 * Wraps a push message whose description is a type prefix and its content joined by a colon.
 * getMessageType and getContent both split it through getDescriptions. isOffLine instead compares
 * the whole description with one fixed text.
 */
package com.velvidex.vinew.bean;

public class PushMessageInfo {

	private String title;
	private String description;
	/**
	 * Compared with equals against the full description, so the match must be exact, prefix
	 * included.
	 */
	private static final String OFFLINE_DESCRIPTION = "系统:您的账号已经在另一个地方登录";
	
	public enum DescriptionType{
		MSG_SYSTEM("系统"),
		MSG_LETTER("信件"),
		MSG_CONTACT(""),
		MSG_MEMBER("会员");
		
		public final String value;

		private DescriptionType(String value){
			this.value  = value;
		}
		
		/**
		 * Any prefix not listed falls back to MSG_CONTACT.
		 */
		public static DescriptionType fromValue(String value){
			for (DescriptionType tyle : DescriptionType.values()) {
				if (tyle.value.equals(value)) {
					return tyle;
				}
			}
			return MSG_CONTACT;
		}
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public DescriptionType getMessageType(){
		if (description == null) {
			return DescriptionType.MSG_CONTACT;
		}
		String[] contents = getDescriptions();
		// When the description has no colon, the whole description is treated as the prefix.
		return (contents == null) ? DescriptionType.MSG_CONTACT : DescriptionType.fromValue(contents[0]);
	}

	/**
	 * 		----------------------------------------------------
	 * 		前半部分为消息类型(系统、信件、好友、会员)，后半部分为消息content
	 */
	public String[] getDescriptions() {
		// The limit of 2 splits only at the first colon: "A:b:c" gives ["A", "b:c"], and text with
		// no colon gives a one-element array.
		return (null != description) ? description.split(":", 2) : null;
	}

	public String getContent(){
		String[] contents = getDescriptions();
		// Takes the last element. That is the text after the first colon, or the whole description
		// when there is no colon; a null description gives an empty string.
		return (contents == null) ? "" : contents[contents.length-1];
	}
	
	public boolean isOffLine(){
		return (description != null) ? description.equals(OFFLINE_DESCRIPTION) : false;
	}
}
