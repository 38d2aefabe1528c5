/*
 * Turns the server's home-page list JSON into HomeUrlEntity objects and keeps them in the local
 * homeurl table, grouped by the type column and ordered by sortindex. getList parses a response,
 * saveToDB replaces every row of one type, and getFromDB and getHomeUrl read rows back. The same
 * table also holds search keys: saveSearchKeyToDB puts a new title at the front of its type and
 * renumbers the rest, and deleteSearchKey drops a whole type. Every database method takes the
 * shared DBHelper instance, calls reset before building a statement, prints and swallows
 * exceptions, and closes the helper in finally.
 */
package com.elrifen.app.service;

import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elrifen.app.application.WYApplication;
import com.elrifen.app.database.DBHelper;
import com.elrifen.app.entitys.HomeUrlEntity;
import com.elrifen.app.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** 
 * 首页服务
 */
public class HomeUrlService {
	
	/** 
	 * 解析首页地址列表
	 */
	public List<HomeUrlEntity> getList(JSONObject obj) {

		/** 首页列表信息 */
		JSONArray jsonArray = JSONArray.parseArray(JSONHelper.getString(obj,"data"));
		
		// Entries without an id are skipped, so the result can be shorter than the array; each
		// array element must be a JSON object for the cast below.
		List<HomeUrlEntity> homeurls = new ArrayList<HomeUrlEntity>();
		for (int i = 0; i < jsonArray.size(); ++i) {
			JSONObject jsonObject = (JSONObject) jsonArray.get(i);
			String id = JSONHelper.getString(jsonObject, "id");
			if (TextUtils.isEmpty(id))
				continue;

			/** 首页地址实体 */
			HomeUrlEntity homeUrl = new HomeUrlEntity();
			homeUrl.setId(id);
			homeUrl.setTitle(JSONHelper.getString(jsonObject, "title"));
			homeUrl.setCreatetime(JSONHelper.getString(jsonObject, "createtime"));
			homeUrl.setImgurl2(JSONHelper.getString(jsonObject, "imgurl2"));
			homeUrl.setImgurl(JSONHelper.getString(jsonObject, "imgurl"));
			homeUrl.setType(JSONHelper.getString(jsonObject, "type"));
			// Parsed entries always start unchecked, and checked is not written to the database.
			homeUrl.setChecked(false);
			// 添加到列表
			homeurls.add(homeUrl);
		}

		return homeurls;
	}

	/**
	 * 存入数据库
	 * 
	 * @param type
	 * @param homeUrls
	 */
	public void saveToDB(String type, List<HomeUrlEntity> homeUrls) {
		// A failure at any step is printed and swallowed, so a caller cannot tell whether the old
		// rows were removed or the new ones stored.
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();

			// 清除旧数据
			dbHelper.conditionExpress = "type=?";
			dbHelper.addConditionParameter("type", type);
			// Only rows of this type are deleted, so rows of other types in the same table are
			// kept.
			dbHelper.delete("homeurl");

			// 新增数据
			dbHelper.reset();
			// Positions start at 1 and follow list order, e.g. three entries get sortindex 1, 2
			// and 3, which getFromDB later sorts on.
			int sortindex = 1;
			dbHelper.beginTransaction();
			for (HomeUrlEntity homeUrl : homeUrls) {
				// The entity passed in is changed: its type is overwritten with the type being
				// saved.
				homeUrl.setType(type);
				// Reset before each row so every insert builds its field set from scratch.
				dbHelper.reset();
				dbHelper.addFieldItem("id", homeUrl.getId());
				dbHelper.addFieldItem("title", homeUrl.getTitle());
				dbHelper.addFieldItem("imgurl", homeUrl.getImgurl());
				dbHelper.addFieldItem("imgurl2", homeUrl.getImgurl2());
				dbHelper.addFieldItem("createtime", homeUrl.getCreatetime());
				dbHelper.addFieldItem("type", homeUrl.getType());
				dbHelper.addFieldItem("sortindex", sortindex++);
				dbHelper.insertTransaction("homeurl");
			}
			// The transaction is submitted only when at least one row was queued.
			if (homeUrls.size() > 0) {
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
	public List<HomeUrlEntity> getFromDB(String type) {

		// Returned empty, never null, when no row matches or the read fails.
		List<HomeUrlEntity> homeUrls = new ArrayList<HomeUrlEntity>();

		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();
			Cursor cursor = dbHelper.getCursor(
					"select * from homeurl where type=? order by sortindex",
					new String[] { type });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					HomeUrlEntity homeUrl = new HomeUrlEntity();
					homeUrl.setId(dbHelper.getString(cursor, "id"));
					homeUrl.setImgurl(dbHelper.getString(cursor, "imgurl"));
					homeUrl.setImgurl2(dbHelper.getString(cursor, "imgurl2"));
					homeUrl.setTitle(dbHelper.getString(cursor, "title"));
					homeUrl.setCreatetime(dbHelper.getString(cursor,
							"createtime"));
					homeUrl.setType(dbHelper.getString(cursor, "type"));
					homeUrl.setSortindex(dbHelper.getInt(cursor, "sortindex"));
					// 读取到列表中
					homeUrls.add(homeUrl);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return homeUrls;
	}
	
	/**
	 * 从数据库读取信息
	 * 
	 * @param id
	 */
	public HomeUrlEntity getHomeUrl(String id) {

		// Stays null when no row has this id or the query fails.
		HomeUrlEntity homeUrl = null;
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();
			Cursor cursor = dbHelper.getCursor(
					"select * from homeurl where id=? order by sortindex",
					new String[] { id });
			if (cursor != null && cursor.moveToFirst()) {
				// Each matching row overwrites homeUrl, so with duplicate ids the one with the
				// highest sortindex is returned.
				do {
					homeUrl = new HomeUrlEntity();
					homeUrl.setId(dbHelper.getString(cursor, "id"));
					homeUrl.setImgurl(dbHelper.getString(cursor, "imgurl"));
					homeUrl.setImgurl2(dbHelper.getString(cursor, "imgurl2"));
					homeUrl.setTitle(dbHelper.getString(cursor, "title"));
					homeUrl.setCreatetime(dbHelper.getString(cursor,
							"createtime"));
					homeUrl.setType(dbHelper.getString(cursor, "type"));
					homeUrl.setSortindex(dbHelper.getInt(cursor, "sortindex"));
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return homeUrl;
	}

	/**
	 * 存入数据库
	 * 
	 * @param type
	 * @param title
	 */
	public void saveSearchKeyToDB(String type, String title) {
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();

			// 清除旧数据
			dbHelper.conditionExpress = "title=?";
			dbHelper.addConditionParameter("title", title);
			// The match is on title alone, so an existing key with this title is removed whatever
			// its type.
			dbHelper.delete("homeurl");
			
			dbHelper.reset();
			// 新增数据
			HomeUrlEntity homeUrl = new HomeUrlEntity();
			homeUrl.setId(UUID.randomUUID().toString());
			homeUrl.setTitle(title);
			homeUrl.setType(type);
			dbHelper.reset();
			dbHelper.addFieldItem("id", homeUrl.getId());
			dbHelper.addFieldItem("title", homeUrl.getTitle());
			dbHelper.addFieldItem("type", homeUrl.getType());
			// -1 sorts below the 1-based positions, so getFromDB returns the new key first before
			// renumbering.
			dbHelper.addFieldItem("sortindex", -1);
			dbHelper.insert("homeurl");
			
			int sortindex = 1;
			// 重新编排序号
			for (HomeUrlEntity h : getFromDB(type)) {
				dbHelper.reset();
				dbHelper.conditionExpress = "id=?";
				dbHelper.addConditionParameter("id", h.getId());
				dbHelper.addFieldItem("sortindex", sortindex++);
				dbHelper.update("homeurl");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbHelper.close();
		}
	}
	
	/**
	 * 删除指定类型的记录
	 */
	public void deleteSearchKey(String type){
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();
			dbHelper.conditionExpress = "type=?";
			dbHelper.addConditionParameter("type", type);
			// Removes every row of this type, including any home entries saveToDB stored under the
			// same type.
			dbHelper.delete("homeurl");
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbHelper.close();
		}
	}

}
