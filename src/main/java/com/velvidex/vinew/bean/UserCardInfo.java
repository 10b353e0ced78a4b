/*
 * Holds one membership card and lets it appear as a filter option. It extends DataCanFilterInfo
 * and overrides getFilterName, so filter lists label each card with its card number. Fields are
 * raw strings with no checks.
 */
package com.velvidex.vinew.bean;

import java.io.Serializable;

/**
 * 用户在某商户的会员卡：卡号、等级、总积分及商户信息。也作为筛选项交给 FilterActivity，以卡号作为显示名。
 */
public class UserCardInfo extends DataCanFilterInfo implements Serializable {

	/**
	 * Fixed at 1, so serialized copies stay readable after compatible field changes unless this
	 * number is changed too.
	 */
	private static final long serialVersionUID = 1L;

	private String url;
	private String company;
	private String companyID;
	private String companyMemo;
	private String card;
	private String level;
	/**
	 * Kept as text, like every other field here.
	 */
	private String tjf;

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

	public String getCompanyID() {
		return companyID;
	}

	public void setCompanyID(String companyID) {
		this.companyID = companyID;
	}

	public String getCompanyMemo() {
		return companyMemo;
	}

	public void setCompanyMemo(String companyMemo) {
		this.companyMemo = companyMemo;
	}

	public String getCard() {
		return card;
	}

	public void setCard(String card) {
		this.card = card;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getTjf() {
		return tjf;
	}

	public void setTjf(String tjf) {
		this.tjf = tjf;
	}

	/**
	 * 筛选列表里显示卡号
	 */
	@Override
	public String getFilterName() {
		// Returns null when no card number was set.
		return card;
	}

}
