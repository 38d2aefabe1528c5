/*
 * Holds one message row as plain fields with getters and setters; the class does no parsing or
 * checks, so string fields default to null and the three ints to 0 until the parser fills them.
 */
package com.elrifen.app.entitys;

/**
 * Plain holder for one message row; also reused for member rows (GetMembers).
 */
public class MessageEntity {

	private String id;
	private String title;
	private String title2;
	private String contents;
	private String imgurl;
	private String createtime;
	private String typename;
	private String parentid;
	private String userid;
	/**
	 * Numeric code, unlike typename which carries text; the two are set independently and nothing
	 * here keeps them in step.
	 */
	private int type;
	/**
	 * Int rather than boolean, so any value the source sends is stored unchanged; a row never set
	 * reads 0.
	 */
	private int isread;
	/**
	 * Has a getter, so callers can order rows by it; this class defines no comparison of its own.
	 */
	private int sortindex;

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

	public void setTitle2(String title2) {
		this.title2 = title2;
	}

	public String getTitle2() {
		return title2;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public String getContents() {
		return contents;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}

	public String getTypename() {
		return typename;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getParentid() {
		return parentid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUserid() {
		return userid;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setIsread(int isread) {
		this.isread = isread;
	}

	public int getIsread() {
		return isread;
	}

	public void setSortindex(int sortindex) {
		this.sortindex = sortindex;
	}

	public int getSortindex() {
		return sortindex;
	}

}
