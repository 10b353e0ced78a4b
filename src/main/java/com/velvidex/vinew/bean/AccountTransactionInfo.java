/*
 * A plain holder for one transaction row. Every field, including the amount, balance and time,
 * stays a string as the server sends it, and no getter parses or checks it.
 */
package com.velvidex.vinew.bean;

/**
 * 账户交易流水的一行。字段名即服务器 JSON 的键。
 */
public class AccountTransactionInfo {

	private String url;
	private String company;
	private String serialNum;
	private String balance;
	private String amount;
	private String time;
	/**
	 * type is kept as a raw string, and this class defines no values for it.
	 */
	private String type;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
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
}
