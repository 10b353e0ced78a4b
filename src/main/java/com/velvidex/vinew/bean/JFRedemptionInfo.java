/*
 * A plain holder for one redeemable item. canUse stays a raw string with no helper, so callers
 * compare it with "0" themselves.
 */
package com.velvidex.vinew.bean;

/**
 * 可用积分换购的商品。canUse 为 "0" 时不可换购。
 */
public class JFRedemptionInfo {

	private String goodId;
	private String goodsName;
	private String value;
	private String memo;
	private String canUse;

	public String getGoodId() {
		return goodId;
	}

	public void setGoodId(String goodId) {
		this.goodId = goodId;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getCanUse() {
		return canUse;
	}

	public void setCanUse(String canUse) {
		this.canUse = canUse;
	}
}
