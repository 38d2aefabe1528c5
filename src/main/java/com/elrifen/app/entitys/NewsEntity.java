/*
 * Carries one list item through getters and setters, and compareTo lets a list of these be sorted
 * so that larger sortindex values come first.
 */
package com.elrifen.app.entitys;

import java.io.Serializable;

/**
 * Plain holder for one news/topic row; also reused for menu rows, scores, audits and cached files.
 * Serializable because it is passed in an Intent. Natural order is by sortindex, largest first
 * (the cache list sets sortindex to the file's last-modified time, so newest files come first).
 */
public class NewsEntity implements Serializable, Comparable<NewsEntity> {

	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String desc;
	private String createtime;
	private String url;
	private String imgurl;
	private String type;
	private int width;
	private int height;
	/**
	 * A long, so a millisecond timestamp fits unchanged; there is a setter but no getter, so
	 * compareTo is its only reader in this class.
	 */
	private long sortindex;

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

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}

	public void setSortindex(long sortindex) {
		this.sortindex = sortindex;
	}

	@Override
	public int compareTo(NewsEntity another) {
		// Operands are swapped to give descending order, and Long.compare avoids the overflow a
		// subtraction cast to int could cause. Example: this=5, another=9 gives Long.compare(9,
		// 5)=1, so this item sorts after the 9. Equal values return 0, with no tiebreak on other
		// fields.
		return Long.compare(another.sortindex, sortindex);
	}

}
