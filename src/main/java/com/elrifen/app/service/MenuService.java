/*
 * Parses the server's menu list into MenuEntity objects, keeps them in the local menu table and
 * orders them as a tree. getList builds entities from the JSON, saveToDB replaces the whole table,
 * getFromDB reads one type in sortindex order and getFromDBById reads a single menu. sortMenu
 * walks a list by parentid and appends menus to the shared getSortMenu field in depth-first order.
 * Database methods share the DBHelper instance, print and swallow exceptions and close it in
 * finally.
 */
package com.elrifen.app.service;

import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elrifen.app.application.WYApplication;
import com.elrifen.app.database.DBHelper;
import com.elrifen.app.entitys.MenuEntity;
import com.elrifen.app.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

/** 
 * 菜单服务
 */
public class MenuService {
	
	/**
	 * Output of sortMenu; each call appends to it and nothing in this class clears it, so it
	 * collects the results of every sort run on this instance.
	 */
	public List<MenuEntity> getSortMenu=new ArrayList<MenuEntity>();

	/** 
	 * 解析菜单列表
	 * 
	 * @param obj
	 */
	public List<MenuEntity> getList(JSONObject obj) {

		/** 菜单列表信息 */
		JSONArray jsonArray = JSONArray.parseArray(JSONHelper.getString(obj,"data"));
		
		// Entries without an id are skipped; each array element must be a JSON object for the
		// cast.
		List<MenuEntity> menus = new ArrayList<MenuEntity>();
		for (int i = 0; i < jsonArray.size(); ++i) {
			JSONObject jsonObject = (JSONObject) jsonArray.get(i);
			String id = JSONHelper.getString(jsonObject, "id");
			if (TextUtils.isEmpty(id))
				continue;

			/** 菜单实体 */
			MenuEntity menu = new MenuEntity();
			menu.setId(id);
			menu.setName(JSONHelper.getString(jsonObject, "name"));
			menu.setCreatetime(JSONHelper
					.getString(jsonObject, "createtime"));
			menu.setCode(JSONHelper.getString(jsonObject, "code"));
			// The JSON key url is stored in the imgurl field, and from there in the imgurl column.
			menu.setImgurl(JSONHelper.getString(jsonObject, "url"));
			menu.setImgurl2(JSONHelper.getString(jsonObject, "imgurl2"));
			menu.setType(JSONHelper.getString(jsonObject, "type"));
			menu.setParentid(JSONHelper.getString(jsonObject, "parentid"));
			menu.setTitle(JSONHelper.getString(jsonObject, "title"));
			menu.setLev(JSONHelper.getInt(jsonObject, "lev"));
			// 添加到列表
			menus.add(menu);
		}

		return menus;
	}

	/**
	 * 存入数据库
	 * 
	 * @param menus
	 */
	public void saveToDB(List<MenuEntity> menus) {
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			// With no condition set, the delete below removes every menu row, whatever its type.
			dbHelper.reset();

			// 清除旧数据
			dbHelper.delete("menu");

			// 新增数据
			dbHelper.reset();
			// Positions start at 1 in list order and drive the order by sortindex in getFromDB.
			int sortindex = 1;
			dbHelper.beginTransaction();
			for (MenuEntity menu : menus) {
				dbHelper.reset();
				dbHelper.addFieldItem("id", menu.getId());
				dbHelper.addFieldItem("parentid", menu.getParentid());
				dbHelper.addFieldItem("name", menu.getName());
				dbHelper.addFieldItem("imgurl", menu.getImgurl());
				dbHelper.addFieldItem("imgurl2", menu.getImgurl2());
				dbHelper.addFieldItem("code", menu.getCode());
				dbHelper.addFieldItem("createtime", menu.getCreatetime());
				dbHelper.addFieldItem("type", menu.getType());
				dbHelper.addFieldItem("sortindex", sortindex++);
				dbHelper.addFieldItem("title", menu.getTitle());
				dbHelper.addFieldItem("lev", menu.getLev());
				dbHelper.insertTransaction("menu");
			}
			// The transaction is submitted only when at least one row was queued.
			if (menus.size() > 0) {
				dbHelper.submitTransaction();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * 从数据库读取信息
	 * 
	 * @param type
	 */
	public List<MenuEntity> getFromDB(String type) {

		// Returned empty, never null, when nothing matches or the read fails.
		List<MenuEntity> menus = new ArrayList<MenuEntity>();

		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();
			Cursor cursor = dbHelper.getCursor(
					"select * from menu where type=? order by sortindex",
					new String[] { type });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					MenuEntity menu = new MenuEntity();
					menu.setId(dbHelper.getString(cursor, "id"));
					menu.setParentid(dbHelper.getString(cursor, "parentid"));
					menu.setImgurl(dbHelper.getString(cursor, "imgurl"));
					menu.setImgurl2(dbHelper.getString(cursor, "imgurl2"));
					menu.setCode(dbHelper.getString(cursor, "code"));
					menu.setName(dbHelper.getString(cursor, "name"));
					menu.setCreatetime(dbHelper.getString(cursor,
							"createtime"));
					menu.setType(dbHelper.getString(cursor, "type"));
					menu.setSortindex(dbHelper.getInt(cursor, "sortindex"));
					menu.setTitle(dbHelper.getString(cursor, "title"));
					menu.setLev(dbHelper.getInt(cursor, "lev"));
					
					// 读取到列表中
					menus.add(menu);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return menus;
	}

	/**
	 * 通过id从数据库读取信息
	 * 
	 * @param id
	 */
	public MenuEntity getFromDBById(String id) {

		MenuEntity menu = null;
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();
			// limit 0,1 returns at most one row, so the loop runs once at most and menu stays null
			// if the id is absent.
			Cursor cursor = dbHelper.getCursor(
					"select * from menu where id=? order by sortindex limit 0,1",
					new String[] { id });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					menu = new MenuEntity();
					menu.setId(dbHelper.getString(cursor, "id"));
					menu.setParentid(dbHelper.getString(cursor, "parentid"));
					menu.setImgurl(dbHelper.getString(cursor, "imgurl"));
					menu.setImgurl2(dbHelper.getString(cursor, "imgurl2"));
					menu.setCode(dbHelper.getString(cursor, "code"));
					menu.setName(dbHelper.getString(cursor, "name"));
					menu.setCreatetime(dbHelper.getString(cursor,
							"createtime"));
					menu.setType(dbHelper.getString(cursor, "type"));
					menu.setSortindex(dbHelper.getInt(cursor, "sortindex"));

					menu.setTitle(dbHelper.getString(cursor, "title"));
					menu.setLev(dbHelper.getInt(cursor, "lev"));
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return menu;
	}
	
	/**
	 * 菜单排序
	 */
	public void sortMenu(List<MenuEntity> menuList, String pid) {
		// Pre-order walk: a menu whose parentid equals pid is appended, then its descendants,
		// before the next sibling; e.g. A(parent 0), B(parent A), C(parent 0) with pid 0 gives A,
		// B, C. Every menu needs a non-null parentid, and the recursion ends only if the parent
		// links contain no cycle.
		for (MenuEntity menu : menuList) {		
			if (menu.getParentid().equals(pid)) {
				getSortMenu.add(menu);
				sortMenu(menuList, menu.getId());
			}
		}
	}

}
