/*
 * Holds one order as read from server data, with every value, totals and counts included, kept as
 * the server's text, so any arithmetic needs parsing by the caller. The order's lines are
 * OrderProduct objects held in detail. Both classes are plain getter and setter pairs with no
 * checks, so a field stays null until it is set.
 */
package com.velvidex.vinew.bean;

import java.util.List;

/**
 * 一张订单：订单号、时间、收货人信息、总价、总数量、状态(见 OrderClient.OrderState 的 value)
 * 和所含商品 detail。
 */
public class OrderInfo {

	private String code;
	private String time;
	private String man;
	private String phone;
	private String address;
	/**
	 * Total amount as text; it is neither computed from nor checked against the detail rows.
	 */
	private String totalmoney;
	private String totalsl;
	private String state;
	/**
	 * The getter returns this very list, so a caller that edits it changes the order; it is null
	 * until setDetail is called.
	 */
	private List<OrderProduct> detail;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getMan() {
		return man;
	}

	public void setMan(String man) {
		this.man = man;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTotalmoney() {
		return totalmoney;
	}

	public void setTotalmoney(String totalmoney) {
		this.totalmoney = totalmoney;
	}

	public String getTotalsl() {
		return totalsl;
	}

	public void setTotalsl(String totalsl) {
		this.totalsl = totalsl;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public List<OrderProduct> getDetail() {
		return detail;
	}

	public void setDetail(List<OrderProduct> detail) {
		this.detail = detail;
	}

	/**
	 * 订单中的一种商品。paytype "0" 人民币、"1" 币、"2" 积分。
	 */
	public static class OrderProduct {

		private String id;
		private String src;
		private String name;
		/**
		 * Unit price as text. The price alone says nothing of its unit; paytype decides it.
		 */
		private String price;
		/**
		 * Quantity as text; a caller summing lines must parse it itself.
		 */
		private String quantity;
		private String paytype;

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

		public String getPaytype() {
			return paytype;
		}

		public void setPaytype(String paytype) {
			this.paytype = paytype;
		}
	}
}
