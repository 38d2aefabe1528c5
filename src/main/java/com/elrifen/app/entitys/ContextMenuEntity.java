/*
 * Holds one context-menu entry: display text, a tag, up to two arbitrary payload objects and an
 * optional image resource id, set only through the constructors and read by getters.
 */
package com.elrifen.app.entitys;

public class ContextMenuEntity {

	private String text;
	private String tag;
	private Object obj;
	private Object obj2;
	/**
	 * Stays 0 unless the four-argument constructor taking an int sets it.
	 */
	private int imageResId = 0;

	public ContextMenuEntity(String text, String tag, Object obj) {
		this.text = text;
		this.tag = tag;
		this.obj = obj;
	}

	public ContextMenuEntity(String text, String tag, Object obj, int imageResId) {
		this.text = text;
		this.tag = tag;
		this.obj = obj;
		this.imageResId = imageResId;
	}

	public ContextMenuEntity(String text, String tag, Object obj, Object obj2) {
		this.text = text;
		this.tag = tag;
		this.obj = obj;
		this.obj2 = obj2;
	}

	public String getText() {
		return text;
	}

	public String getTag() {
		return tag;
	}

	public Object getObject() {
		return obj;
	}

	public Object getObject2() {
		return obj2;
	}

	public int getImageResId() {
		return imageResId;
	}

}
