/*
 * Holds one manager record as parsed values, one string field per value with a getter and setter
 * each; nothing is validated or derived, so every field is null until set and the caller decides
 * which ones it needs.
 */
package com.elrifen.app.entitys;

/**
 * Plain holder for the user's customer manager.
 */
public class ManagerEntity {

	private String id;
	private String userid;
	private String username;
	private String userno;
	private String mobile;
	private String imgurl;
	private String regionid;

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

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setUserno(String userno) {
		this.userno = userno;
	}

	public String getUserno() {
		return userno;
	}

	/**
	 * Stored as the given text; any dialing or formatting is left to the caller.
	 */
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMobile() {
		return mobile;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setRegionid(String regionid) {
		this.regionid = regionid;
	}

	public String getRegionid() {
		return regionid;
	}

}
