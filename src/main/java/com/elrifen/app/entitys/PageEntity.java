/*
 * Immutable pair of a tab caption and an icon resource id, both fixed by the constructor.
 */
package com.elrifen.app.entitys;

/**
 * One tab page: its caption and its icon drawable id (0 for none).
 */
public class PageEntity {

	private String name;
	private int icon;

	public PageEntity(String name, int icon) {
		this.name = name;
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public int getIcon() {
		return icon;
	}

}
