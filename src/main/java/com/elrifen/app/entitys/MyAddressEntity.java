/*
 * Holds one address record as plain fields with getters and setters. Each place level is kept
 * twice, as an id and as display text (province/provinceid, city/cityid, region/regionid); the
 * pairs are set separately and nothing here checks that they match, so changing one side means
 * setting the other too.
 */
package com.elrifen.app.entitys;

/**
 * Plain holder for one delivery address row.
 */
public class MyAddressEntity {

	/**
	 * Record key as text; an address built without setId has a null id.
	 */
	private String id;
	private String userid;
	private String provinceid;
	private String province;
	private String cityid;
	private String city;
	private String regionid;
	private String region;
	private String address;
	private String name;
	private String mobile;
	private String createtime;
	/**
	 * Int rather than boolean: the value is stored as given, and an address whose flag was never
	 * set reads 0.
	 */
	private int isdefault;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUserid() {
		return userid;
	}

	public void setProvinceid(String provinceid) {
		this.provinceid = provinceid;
	}

	public String getProvinceid() {
		return provinceid;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getProvince() {
		return province;
	}

	public void setCityid(String cityid) {
		this.cityid = cityid;
	}

	public String getCityid() {
		return cityid;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCity() {
		return city;
	}

	public void setRegionid(String regionid) {
		this.regionid = regionid;
	}

	public String getRegionid() {
		return regionid;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getRegion() {
		return region;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMobile() {
		return mobile;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setIsdefault(int isdefault) {
		this.isdefault = isdefault;
	}

	public int getIsdefault() {
		return isdefault;
	}

}
