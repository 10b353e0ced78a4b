/*
 * Holds the shopping cart returned by the server: a cart id, two totals by payment kind kept as
 * raw text, and the items as ShopcartItem objects. Nothing is parsed or checked here.
 */
package com.velvidex.vinew.bean;

import java.util.List;

/**
 * 商城购物车：购物车号、币总价、积分总价和所含商品。总价按服务器给的字符串保存，
 * 以 ".0" 开头表示该种支付没有金额。
 */
public class ShopcartInfo {

	private String cartId;
	/**
	 * Under the ".0" rule above, a total of ".00" means no amount of this kind, while "0.00" does
	 * not begin with ".0" and so would not be read that way; the same holds for totalJF.
	 */
	private String totalPrice;
	private String totalJF;
	/**
	 * getDetail returns this same list object; it is null until set.
	 */
	private List<ShopcartItem> detail;

	public String getCartId() {
		return cartId;
	}

	public void setCartId(String cartId) {
		this.cartId = cartId;
	}

	public String getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}

	public String getTotalJF() {
		return totalJF;
	}

	public void setTotalJF(String totalJF) {
		this.totalJF = totalJF;
	}

	public List<ShopcartItem> getDetail() {
		return detail;
	}

	public void setDetail(List<ShopcartItem> detail) {
		this.detail = detail;
	}

	/**
	 * 购物车中的一种商品。id 为商品 id；payType "0" 人民币、"1" 币、"2" 积分。
	 */
	public static class ShopcartItem {

		private String id;
		private String src;
		private String name;
		/**
		 * Price as text, in the unit that payType names.
		 */
		private String price;
		private String quantity;
		private String payType;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getSrc() {
			return src;
		}

		public void setSrc(String src) {
			this.src = src;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPrice() {
			return price;
		}

		public void setPrice(String price) {
			this.price = price;
		}

		public String getQuantity() {
			return quantity;
		}

		public void setQuantity(String quantity) {
			this.quantity = quantity;
		}

		public String getPayType() {
			return payType;
		}

		public void setPayType(String payType) {
			this.payType = payType;
		}
	}
}
