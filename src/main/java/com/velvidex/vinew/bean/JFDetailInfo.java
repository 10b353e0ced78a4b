/*
 * A plain holder for one points-record row. value and nowValue are independent strings, and
 * nothing here checks that one balance follows from the previous one.
 */
package com.velvidex.vinew.bean;

/**
 * 积分明细的一行：单号、时间、本单积分和此后的积分余额。
 */
public class JFDetailInfo {

	private String odCode;
	private String time;
	private String value;
	private String nowValue;

	public String getOdCode() {
		return odCode;
	}

	public void setOdCode(String odCode) {
		this.odCode = odCode;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getNowValue() {
		return nowValue;
	}

	public void setNowValue(String nowValue) {
		this.nowValue = nowValue;
	}
}
