/*
 * A plain holder for one city row; all fields are strings and none are checked.
 */
package com.velvidex.vinew.bean;

/**
 * 城市：省份、城市名、省份首字母(用于分组索引)及数据版本。也存于本地城市表。
 */
public class CityInfo {

	private String id;
	private String province;
	private String city;
	/**
	 * provinceFirst holds whatever initial the data supplies; nothing here derives it from
	 * province.
	 */
	private String provinceFirst;
	private String version;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvinceFirst() {
		return provinceFirst;
	}

	public void setProvinceFirst(String provinceFirst) {
		this.provinceFirst = provinceFirst;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
