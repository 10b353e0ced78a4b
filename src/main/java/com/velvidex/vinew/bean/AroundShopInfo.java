/*
 * A plain holder for one nearby shop. The setters store values unchanged, and nothing here checks
 * or converts them.
 */
package com.velvidex.vinew.bean;

/**
 * 周边商家。经纬度和距离(千米)都按服务器给的字符串保存，使用处再解析成数字。
 */
public class AroundShopInfo {

	private String name;
	private String addr;
	private String tel;
	/**
	 * latitude and longitude are separate strings, and nothing here guards against a null or
	 * non-numeric value before a caller parses them.
	 */
	private String latitude;
	private String longitude;
	private String distance;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}
}
