/*
 * Holds one letter with its read flag, sender, receiver and image fields, plus the local sendToMe
 * flag. haveImg is the only derived value: it trims imgurl and reports whether anything is left.
 */
package com.velvidex.vinew.bean;

import java.io.Serializable;

/**
 * 一封站内信。type "1" 表示已读；company 为商户标志图地址(空串时不显示)；imgurl 为附件图片地址。
 * sendToMe 不是服务器字段，由收件箱/发件箱列表设置，并随 Bundle 传到详情页。
 */
public class LetterInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String content;
	private String time;
	private String type;
	private String send;
	private String sendCode;
	private String rcv;
	private String company;
	private String imgurl;
	/**
	 * Defaults to false until a list sets it. As a plain field, it is serialized along with the
	 * others.
	 */
	private boolean sendToMe;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSend() {
		return send;
	}

	public void setSend(String send) {
		this.send = send;
	}

	public String getSendCode() {
		return sendCode;
	}

	public void setSendCode(String sendCode) {
		this.sendCode = sendCode;
	}

	public String getRcv() {
		return rcv;
	}

	public void setRcv(String rcv) {
		this.rcv = rcv;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	/**
	 * 有非空的附件地址时为 true
	 */
	public boolean haveImg() {
		// Example: null gives false, "  " gives false after trimming, and "a.jpg" gives true.
		return imgurl != null && imgurl.trim().length() > 0;
	}

	public boolean isSendToMe() {
		return sendToMe;
	}

	public void setSendToMe(boolean sendToMe) {
		this.sendToMe = sendToMe;
	}
}
