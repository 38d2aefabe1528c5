/*
 * Carries one content row, exposing each value through a getter/setter pair; nothing is derived or
 * validated, so strings stay null, sortindex 0 and checked false until set.
 */
package com.elrifen.app.entitys;

import java.io.Serializable;

/**
 * Plain holder for one banner / material / search-word row. Serializable because it is passed in a
 * Bundle. checked is list selection state only.
 */
public class HomeUrlEntity implements Serializable {

	/**
	 * Kept at 1 so a copy written into a Bundle reads back against this class, instead of relying
	 * on a default id computed from the class's shape, which changes when fields are added.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String imgurl;
	private String imgurl2;
	private String createtime;
	private String type;
	private int sortindex;
	private boolean checked;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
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

	public void setSortindex(int sortindex) {
		this.sortindex = sortindex;
	}

	/**
	 * Stored with the other fields and not transient, so a copy passed through a Bundle keeps its
	 * tick state.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

}
