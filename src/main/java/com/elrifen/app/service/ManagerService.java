/*
 * Reads customer-manager data from a server response into a ManagerEntity and stores or loads it
 * through the local manager table. getManager(JSONObject) parses, saveToDB replaces the row with
 * the same id, and getManager(String) looks a manager up by regionid. The database methods share
 * the DBHelper instance, print and swallow exceptions and close the helper in finally.
 */
package com.elrifen.app.service;

import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elrifen.app.application.WYApplication;
import com.elrifen.app.database.DBHelper;
import com.elrifen.app.entitys.ManagerEntity;
import com.elrifen.app.utils.JSONHelper;

/** 
 * 客户经理
 */
public class ManagerService {

	/**
	 * 获取客户经理信息
	 * 
	 * @param obj
	 */
	public ManagerEntity getManager(JSONObject obj) {
		// The manager object comes from the manager key, or from data when that key is empty.
		String mngrStr = JSONHelper.getString(obj, "manager");
		if (TextUtils.isEmpty(mngrStr)) {
			mngrStr = JSONHelper.getString(obj, "data");
		}
		JSONObject mngrObj = JSON.parseObject(mngrStr);
		String id = JSONHelper.getString(mngrObj, "id");
		// A manager without an id yields null rather than a half-filled entity.
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		ManagerEntity manager = new ManagerEntity();
		manager.setId(id);
		manager.setUsername(JSONHelper.getString(mngrObj, "username"));
		manager.setUserid(JSONHelper.getString(mngrObj, "userid"));
		manager.setUserno(JSONHelper.getString(mngrObj, "userno"));
		manager.setMobile(JSONHelper.getString(mngrObj, "mobile"));
		manager.setImgurl(JSONHelper.getString(mngrObj, "imgurl"));
		manager.setRegionid(JSONHelper.getString(mngrObj, "regionid"));

		return manager;
	}

	/**
	 * 保存到数据库
	 * 
	 * @param manager
	 */
	public void saveToDB(ManagerEntity manager) {
		if (manager == null)
			return;

		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());

		try {
			dbHelper.reset();
			// Delete then insert acts as a replace keyed by id; a null manager was already ignored
			// above.
			dbHelper.conditionExpress = "id=?";
			dbHelper.addConditionParameter("id", manager.getId());
			dbHelper.delete("manager");

			// 新增
			dbHelper.reset();
			dbHelper.addFieldItem("id", manager.getId());
			dbHelper.addFieldItem("userid", manager.getUserid());
			dbHelper.addFieldItem("username", manager.getUsername());
			dbHelper.addFieldItem("userno", manager.getUserno());
			dbHelper.addFieldItem("mobile", manager.getMobile());
			dbHelper.addFieldItem("imgurl", manager.getImgurl());
			dbHelper.addFieldItem("regionid", manager.getRegionid());
			dbHelper.insert("manager");
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbHelper.close();
		}
	}
	
	/**
	 * 从数据库读取客户经理信息
	 * 
	 * @param regionid
	 */
	public ManagerEntity getManager(String regionid) {
		// Stays null when no row has this regionid or the query fails.
		ManagerEntity manager=null;
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();
			Cursor cursor = dbHelper.getCursor("select * from manager where regionid=? ",new String[] { regionid });
			if (cursor != null && cursor.moveToFirst()) {
				// Each row overwrites manager, so with several managers in one region the last row
				// read is returned.
				do {
					manager = new ManagerEntity();
					manager.setId(dbHelper.getString(cursor, "id"));
					manager.setUserid(dbHelper.getString(cursor, "userid"));
					manager.setUsername(dbHelper.getString(cursor, "username"));
					manager.setUserno(dbHelper.getString(cursor, "userno"));
					manager.setMobile(dbHelper.getString(cursor, "mobile"));
					manager.setImgurl(dbHelper.getString(cursor, "imgurl"));
					manager.setRegionid(dbHelper.getString(cursor, "regionid"));
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbHelper.close();
		}
		
		return manager;
	}

}
