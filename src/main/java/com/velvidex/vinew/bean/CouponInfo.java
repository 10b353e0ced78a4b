/*
 * Holds one cash coupon's image url, company name, voucher, value, time and memo as strings.
 * Because it is Serializable, every field must stay serializable for the coupon to go into a
 * Bundle.
 */
package com.velvidex.vinew.bean;

import java.io.Serializable;

/**
 * 现金券。可放进 Bundle 传给详情页。
 */
public class CouponInfo implements Serializable {

	/**
	 * Kept at 1L so serialized copies stay readable as long as the field set stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String url;
	private String companyName;
	private String voucher;
	private String value;
	private String time;
	private String memo;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getVoucher() {
		return voucher;
	}

	public void setVoucher(String voucher) {
		this.voucher = voucher;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
