/*
 * Holds one product's data as strings. @SerializedName maps the short JSON keys (pid, pname,
 * pprice and so on) onto longer field names. Two nested lists carry src entries and recommendation
 * entries.
 */
package com.velvidex.vinew.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductInfo {

	/**
	 * A Java field can be renamed freely, but each annotation value must match its JSON key
	 * exactly, or Gson leaves that field null.
	 */
	@SerializedName("pcid")
	private String companyId;
	@SerializedName("pid")
	private String id;
	@SerializedName("pname")
	private String name;
	/**
	 * Both prices stay as the raw JSON strings; nothing here parses them as numbers.
	 */
	@SerializedName("pprice")
	private String priceRmb;
	@SerializedName("pvinewb")
	private String priceVnb;
	@SerializedName("pmemo")
	private String memo;
	@SerializedName("pmastersrc")
	private String masterSrc;
	/**
	 * Raw flag string; havedCollect() turns it into a boolean.
	 */
	@SerializedName("phavedsc")
	private String havedCollect;
	@SerializedName("pdetail")
	private String detail;
	/**
	 * Gson leaves either list null when its key is missing from the JSON.
	 */
	@SerializedName("psrc")
	private List<ProductSrc> srcList;
	
	@SerializedName("psrctj")
	private List<ProductRecommend> srcRecommend;

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPriceRmb() {
		return priceRmb;
	}

	public void setPriceRmb(String priceRmb) {
		this.priceRmb = priceRmb;
	}

	public String getPriceVnb() {
		return priceVnb;
	}

	public void setPriceVnb(String priceVnb) {
		this.priceVnb = priceVnb;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getMasterSrc() {
		return masterSrc;
	}

	public void setMasterSrc(String masterSrc) {
		this.masterSrc = masterSrc;
	}

	public String getHavedCollect() {
		return havedCollect;
	}

	/**
	 * True only for the exact string "1"; null, "0" or any other value gives false. Calling equals
	 * on the literal means a null field needs no separate check.
	 */
	public boolean havedCollect(){
		return "1".equals(havedCollect);
	}
	
	public void setHavedCollect(String havedCollect) {
		this.havedCollect = havedCollect;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public List<ProductSrc> getSrcList() {
		return srcList;
	}

	public void setSrcList(List<ProductSrc> srcList) {
		this.srcList = srcList;
	}

	public List<ProductRecommend> getSrcRecommend() {
		return srcRecommend;
	}

	public void setSrcRecommend(List<ProductRecommend> srcRecommend) {
		this.srcRecommend = srcRecommend;
	}

	/**
	 * Element type of srcRecommend. Its fields carry no annotation, so their JSON keys are sid,
	 * src and stime exactly as written.
	 */
	public static class ProductRecommend{
		private String sid;
		private String src;
		private String stime;

		public String getSid() {
			return sid;
		}

		public void setSid(String sid) {
			this.sid = sid;
		}

		public String getSrc() {
			return src;
		}

		public void setSrc(String src) {
			this.src = src;
		}

		public String getStime() {
			return stime;
		}

		public void setStime(String stime) {
			this.stime = stime;
		}
	}
	
	/**
	 * Element type of srcList, holding one src string under the key src.
	 */
	public class ProductSrc{
		private String src;

		public String getSrc() {
			return src;
		}

		public void setSrc(String src) {
			this.src = src;
		}
	}
}
