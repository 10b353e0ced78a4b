/*
 * Holds one shop's data under short field names such as sid, mc, slogo and scol. It also holds
 * three lists of ShopProduct entries in sxp, srx and scx. No field is annotated, so any mapping
 * from data uses the field names exactly as written.
 */
package com.velvidex.vinew.bean;

import java.util.List;

public class ShopInfo {

	private String sid;
	private String mc;
	private String slogo;
	private String sback;
	private String smemo;
	private String smaster;
	private String scol;
	/**
	 * All three lists share one element type, and each stays null until it is set or filled.
	 */
	private List<ShopProduct> sxp;
	private List<ShopProduct> srx;
	private List<ShopProduct> scx;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getMc() {
		return mc;
	}

	public void setMc(String mc) {
		this.mc = mc;
	}

	public String getSlogo() {
		return slogo;
	}

	public void setSlogo(String slogo) {
		this.slogo = slogo;
	}

	public String getSback() {
		return sback;
	}

	public void setSback(String sback) {
		this.sback = sback;
	}

	public String getSmemo() {
		return smemo;
	}

	public void setSmemo(String smemo) {
		this.smemo = smemo;
	}

	public String getSmaster() {
		return smaster;
	}

	public void setSmaster(String smaster) {
		this.smaster = smaster;
	}

	public String getScol() {
		return scol;
	}

	public void setScol(String scol) {
		this.scol = scol;
	}

	/**
	 * True only when scol is exactly "1"; null or any other value gives false.
	 */
	public boolean hasCollect(){
		return scol == null ? false : scol.equals("1");
	}
	
	public List<ShopProduct> getSxp() {
		return sxp;
	}

	public void setSxp(List<ShopProduct> sxp) {
		this.sxp = sxp;
	}

	public List<ShopProduct> getSrx() {
		return srx;
	}

	public void setSrx(List<ShopProduct> srx) {
		this.srx = srx;
	}

	public List<ShopProduct> getScx() {
		return scx;
	}

	public void setScx(List<ShopProduct> scx) {
		this.scx = scx;
	}

	/**
	 * Entry type used by all three lists, with spid, spsrc, spname, spprice and svinewb all kept
	 * as strings.
	 */
	public class ShopProduct {

		private String spid;
		private String spsrc;
		private String spname;
		/**
		 * Prices stay strings here, so a caller must parse them before doing any arithmetic.
		 */
		private String spprice;
		private String svinewb;

		public String getSpid() {
			return spid;
		}

		public void setSpid(String spid) {
			this.spid = spid;
		}

		public String getSpsrc() {
			return spsrc;
		}

		public void setSpsrc(String spsrc) {
			this.spsrc = spsrc;
		}

		public String getSpname() {
			return spname;
		}

		public void setSpname(String spname) {
			this.spname = spname;
		}

		public String getSpprice() {
			return spprice;
		}

		public void setSpprice(String spprice) {
			this.spprice = spprice;
		}

		public String getSvinewb() {
			return svinewb;
		}

		public void setSvinewb(String svinewb) {
			this.svinewb = svinewb;
		}

	}

}
