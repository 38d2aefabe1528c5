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
	 * sortMenu appends to this list and never clears it. Callers must empty it before sorting
	 * again, or earlier results stay in front.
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
		
		List<MenuEntity> adents = new ArrayList<MenuEntity>();
		for (int i = 0; i < jsonArray.size(); ++i) {
			JSONObject jsonObject = (JSONObject) jsonArray.get(i);
			String id = JSONHelper.getString(jsonObject, "id");
			if (TextUtils.isEmpty(id))
				continue;

			/** 菜单实体 */
			MenuEntity adent = new MenuEntity();
			adent.setId(id);
			adent.setName(JSONHelper.getString(jsonObject, "name"));
			adent.setCreatetime(JSONHelper
					.getString(jsonObject, "createtime"));
			adent.setCode(JSONHelper.getString(jsonObject, "code"));
			// The image address comes from the JSON key "url", not "imgurl".
			adent.setImgurl(JSONHelper.getString(jsonObject, "url"));
			adent.setImgurl2(JSONHelper.getString(jsonObject, "imgurl2"));
			adent.setType(JSONHelper.getString(jsonObject, "type"));
			adent.setParentid(JSONHelper.getString(jsonObject, "parentid"));
			adent.setTitle(JSONHelper.getString(jsonObject, "title"));
			adent.setLev(JSONHelper.getInt(jsonObject, "lev"));
			// 添加到列表
			adents.add(adent);
		}

		return adents;
	}

	/**
	 * 存入数据库
	 * 
	 * @param adents
	 */
	public void saveToDB(List<MenuEntity> adents) {
		// Clears the whole menu table, not just one type, then reinserts the list. Rows are
		// numbered from 1 in list order, and getFromDB sorts by that number.
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();

			// 清除旧数据
			dbHelper.delete("menu");

			// 新增数据
			dbHelper.reset();
			int sortindex = 1;
			dbHelper.beginTransaction();
			for (MenuEntity adent : adents) {
				dbHelper.reset();
				dbHelper.addFieldItem("id", adent.getId());
				dbHelper.addFieldItem("parentid", adent.getParentid());
				dbHelper.addFieldItem("name", adent.getName());
				dbHelper.addFieldItem("imgurl", adent.getImgurl());
				dbHelper.addFieldItem("imgurl2", adent.getImgurl2());
				dbHelper.addFieldItem("code", adent.getCode());
				dbHelper.addFieldItem("createtime", adent.getCreatetime());
				dbHelper.addFieldItem("type", adent.getType());
				dbHelper.addFieldItem("sortindex", sortindex++);
				dbHelper.addFieldItem("title", adent.getTitle());
				dbHelper.addFieldItem("lev", adent.getLev());
				dbHelper.insertTransaction("menu");
			}
			// The transaction is submitted only when the list has items.
			if (adents.size() > 0) {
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

		List<MenuEntity> adents = new ArrayList<MenuEntity>();

		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();
			Cursor cursor = dbHelper.getCursor(
					"select * from menu where type=? order by sortindex",
					new String[] { type });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					MenuEntity adent = new MenuEntity();
					adent.setId(dbHelper.getString(cursor, "id"));
					adent.setParentid(dbHelper.getString(cursor, "parentid"));
					adent.setImgurl(dbHelper.getString(cursor, "imgurl"));
					adent.setImgurl2(dbHelper.getString(cursor, "imgurl2"));
					adent.setCode(dbHelper.getString(cursor, "code"));
					adent.setName(dbHelper.getString(cursor, "name"));
					adent.setCreatetime(dbHelper.getString(cursor,
							"createtime"));
					adent.setType(dbHelper.getString(cursor, "type"));
					adent.setSortindex(dbHelper.getInt(cursor, "sortindex"));
					adent.setTitle(dbHelper.getString(cursor, "title"));
					adent.setLev(dbHelper.getInt(cursor, "lev"));
					
					// 读取到列表中
					adents.add(adent);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return adents;
	}

	/**
	 * 通过id从数据库读取信息
	 * 
	 * @param id
	 */
	public MenuEntity getFromDBById(String id) {

		MenuEntity adent = null;
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();
			// "limit 0,1" returns at most one row, so the loop body runs once at most. Returns
			// null when the id is not found.
			Cursor cursor = dbHelper.getCursor(
					"select * from menu where id=? order by sortindex limit 0,1",
					new String[] { id });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					adent = new MenuEntity();
					adent.setId(dbHelper.getString(cursor, "id"));
					adent.setParentid(dbHelper.getString(cursor, "parentid"));
					adent.setImgurl(dbHelper.getString(cursor, "imgurl"));
					adent.setImgurl2(dbHelper.getString(cursor, "imgurl2"));
					adent.setCode(dbHelper.getString(cursor, "code"));
					adent.setName(dbHelper.getString(cursor, "name"));
					adent.setCreatetime(dbHelper.getString(cursor,
							"createtime"));
					adent.setType(dbHelper.getString(cursor, "type"));
					adent.setSortindex(dbHelper.getInt(cursor, "sortindex"));

					adent.setTitle(dbHelper.getString(cursor, "title"));
					adent.setLev(dbHelper.getInt(cursor, "lev"));
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return adent;
	}
	
	/**
	 * 菜单排序
	 */
	public void sortMenu(List<MenuEntity> menuList, String pid) {
		// Depth-first pre-order: each child is followed at once by its own descendants. For
		// example, A and C under the root with B under A give A, B, C. Every menu needs a non-null
		// parentid, and a cycle in parent ids would recurse without end.
		for (MenuEntity menu : menuList) {		
			if (menu.getParentid().equals(pid)) {
				getSortMenu.add(menu);
				sortMenu(menuList, menu.getId());
			}
		}
	}

}
