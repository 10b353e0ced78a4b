/*
 * Holds one membership card and its balance as strings. Through DataCanFilterInfo it can also be
 * an item in a filter list, where the card number serves as its label.
 */
package com.velvidex.vinew.bean;

import java.io.Serializable;

/**
 * 账户余额：一个商户下的一张会员卡及其余额。字段名即服务器 JSON 的键。
 * 也作为筛选项交给 FilterActivity，以卡号作为显示名。
 */
public class AccountBalanceInfo extends DataCanFilterInfo implements Serializable {

	/**
	 * Kept at 1L so serialized copies stay readable as long as the field set stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String url;
	private String company;
	private String card;
	private String balance;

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

	public String getCard() {
		return card;
	}

	public void setCard(String card) {
		this.card = card;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	/**
	 * 筛选列表里显示卡号
	 */
	@Override
	public String getFilterName() {
		return card;
	}

}
