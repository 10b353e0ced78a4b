/*
 * Holds one user's profile as text fields, with the publicly visible and the owner-only fields
 * side by side in one class. It is Serializable, and isMyFriend() turns the string flag into a
 * boolean.
 */
package com.velvidex.vinew.bean;

import java.io.Serializable;

/**
 * 用户资料：公开部分(编号、昵称、备注名、头像、签名、性别 "M"/"F")和仅本人可见的部分
 * (真实姓名、QQ、生日、邮箱、身份证号、手机)。isMyFriend 为 "1" 表示是当前用户的好友。
 */
public class UserInfo implements Serializable {

	/**
	 * Kept at 1 so saved copies still read after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private String memo;
	private String img;
	private String sign;
	/**
	 * Stored as given; the setter does not restrict it to "M" or "F".
	 */
	private String sex;
	private String realname;
	private String qq;
	private String birth;
	private String email;
	private String idcode;
	private String phone;
	/**
	 * A text flag. getIsMyFriend returns the raw text, and isMyFriend() is the boolean view of it.
	 */
	private String isMyFriend;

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

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getQQ() {
		return qq;
	}

	public void setQQ(String qq) {
		this.qq = qq;
	}

	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getIdcode() {
		return idcode;
	}

	public void setIdcode(String idcode) {
		this.idcode = idcode;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getIsMyFriend() {
		return isMyFriend;
	}

	public void setIsMyFriend(String isMyFriend) {
		this.isMyFriend = isMyFriend;
	}

	/**
	 * 只有 isMyFriend 恰为 "1" 时为 true
	 */
	public boolean isMyFriend() {
		// Calling equals on the constant keeps a null flag from throwing. null, "0" and " 1" all
		// give false.
		return "1".equals(isMyFriend);
	}
}
