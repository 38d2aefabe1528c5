/*
 * Stores one row's values as independent fields with a getter and setter each; nothing is
 * validated or derived, so strings stay null and lev and sortindex stay 0 until set, and callers
 * decide which fields a given use fills.
 */
package com.elrifen.app.entitys;

/**
 * Plain holder for one menu row; also reused for staff rows and logistics companies.
 */
public class MenuEntity {

	private String id;
	private String name;
	private String code;
	private String imgurl;
	private String imgurl2;
	private String createtime;
	private String type;
	/**
	 * Holds another row's id as text, not a MenuEntity reference; null when never set.
	 */
	private String parentid;
	private String title;
	/**
	 * Plain int, so a row whose level was never set reads as 0 rather than null.
	 */
	private int lev;
	private int sortindex;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl2(String imgurl2) {
		this.imgurl2 = imgurl2;
	}

	public String getImgurl2() {
		return imgurl2;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getParentid() {
		return parentid;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setLev(int lev) {
		this.lev = lev;
	}

	public int getLev() {
		return lev;
	}

	public void setSortindex(int sortindex) {
		this.sortindex = sortindex;
	}

}
