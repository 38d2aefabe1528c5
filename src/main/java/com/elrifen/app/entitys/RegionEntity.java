/*
 * Mutable bean for one region record: every setter stores its argument as given, with no checks,
 * so unset fields keep Java's defaults of null, 0 and false.
 */
package com.elrifen.app.entitys;

/**
 * Plain holder for one region row. The version field is spelt "verion" by its callers.
 */
public class RegionEntity {

	private String id;
	private String name;
	private String parentid;
	private String title;
	private int level;
	private String verion;
	private int sortindex;
	/**
	 * Defaults to false, and its getter is isChecked, the boolean bean convention, so bean-style
	 * tools read it as the property checked.
	 */
	private boolean checked;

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

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public void setVerion(String verion) {
		this.verion = verion;
	}

	public String getVerion() {
		return verion;
	}

	public void setSortindex(int sortindex) {
		this.sortindex = sortindex;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

}
