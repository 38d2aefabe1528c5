package com.elrifen.app.service;

import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elrifen.app.application.WYApplication;
import com.elrifen.app.database.DBHelper;
import com.elrifen.app.entitys.MessageEntity;
import com.elrifen.app.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

/** 
 * 消息服务
 */
public class MessageService {
	
	/**
	 * Codes for the numeric "type" field read from the JSON and stored in the message table.
	 */
	public static int TYPE_ORDERS=1;//订单信息
	public static int TYPE_SUBORDERS=2;//子订单信息
	public static int TYPE_SYSTEM=10;//系统消息
	public static int TYPE_AUDIT=20;//审核

	/** 
	 * 解析消息列表
	 * 
	 * @param obj
	 */
	public List<MessageEntity> getList(JSONObject obj) {

		/** 消息列表信息 */
		JSONArray jsonArray = JSONArray.parseArray(JSONHelper.getString(obj,"data"));
		
		List<MessageEntity> messages = new ArrayList<MessageEntity>();
		for (int i = 0; i < jsonArray.size(); ++i) {
			JSONObject jsonObject = (JSONObject) jsonArray.get(i);
			String id = JSONHelper.getString(jsonObject, "id");
			if (TextUtils.isEmpty(id))
				continue;

			/** 消息实体 */
			MessageEntity message = new MessageEntity();
			message.setId(id);
			message.setTitle(JSONHelper.getString(jsonObject, "title"));//消息标题
			message.setCreatetime(JSONHelper.getString(jsonObject, "createtime"));
			message.setTitle2(JSONHelper.getString(jsonObject, "title2"));
			message.setImgurl(JSONHelper.getString(jsonObject, "imgurl"));
			message.setContents(JSONHelper.getString(jsonObject, "contents"));
			message.setType(JSONHelper.getInt(jsonObject, "type"));
			// The JSON key "pid" is stored as parentid.
			message.setParentid(JSONHelper.getString(jsonObject, "pid"));
			message.setTypename(JSONHelper.getString(jsonObject, "typename"));
			message.setIsread(JSONHelper.getInt(jsonObject, "isread"));
			// The JSON key "recevier" is stored as userid.
			message.setUserid(JSONHelper.getString(jsonObject, "recevier"));
			// 添加到列表
			messages.add(message);
		}

		return messages;
	}

	/**
	 * 存入数据库
	 * 
	 * @param adents
	 */
	public void saveToDB(List<MessageEntity> adents) {
		// Empties the whole message table before inserting, so only the latest list is kept.
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();

			// 清除旧数据
			dbHelper.delete("message");

			// 新增数据
			dbHelper.reset();
			// Rows are queued in one transaction and submitted only when the list is non-empty.
			dbHelper.beginTransaction();
			for (MessageEntity adent : adents) {
				dbHelper.reset();
				dbHelper.addFieldItem("id", adent.getId());
				dbHelper.addFieldItem("title", adent.getTitle());
				dbHelper.addFieldItem("createtime", adent.getCreatetime());
				dbHelper.addFieldItem("title2", adent.getTitle2());
				dbHelper.addFieldItem("imgurl", adent.getImgurl());
				dbHelper.addFieldItem("contents", adent.getContents());
				dbHelper.addFieldItem("type", adent.getType());
				dbHelper.addFieldItem("parentid", adent.getParentid());
				dbHelper.addFieldItem("typename", adent.getTypename());
				dbHelper.addFieldItem("isread", adent.getIsread());
				dbHelper.addFieldItem("userid", adent.getUserid());
				dbHelper.insertTransaction("message");
			}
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
	public List<MessageEntity> getFromDB(String type) {

		List<MessageEntity> adents = new ArrayList<MessageEntity>();

		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();
			// The type argument does not filter. Every stored message is returned in sortindex
			// order, or an empty list on no rows or a caught error.
			Cursor cursor = dbHelper.getCursor("select * from message order by sortindex");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					MessageEntity adent = new MessageEntity();
					adent.setId(dbHelper.getString(cursor, "id"));
					adent.setTitle(dbHelper.getString(cursor, "title"));
					adent.setCreatetime(dbHelper.getString(cursor, "createtime"));
					adent.setTitle2(dbHelper.getString(cursor, "title2"));
					adent.setImgurl(dbHelper.getString(cursor, "imgurl"));
					adent.setContents(dbHelper.getString(cursor, "contents"));
					adent.setType(dbHelper.getInt(cursor, "type"));
					adent.setParentid(dbHelper.getString(cursor, "parentid"));
					adent.setTypename(dbHelper.getString(cursor, "typename"));
					adent.setIsread(dbHelper.getInt(cursor, "isread"));
					adent.setUserid(dbHelper.getString(cursor, "userid"));
					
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
	public MessageEntity getFromDBById(String id) {

		MessageEntity adent = null;
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();
			// "limit 0,1" yields at most one row. Returns null when no message has this id.
			Cursor cursor = dbHelper.getCursor(
					"select * from message where id=? order by sortindex limit 0,1",
					new String[] { id });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					adent = new MessageEntity();
					adent.setId(dbHelper.getString(cursor, "id"));
					adent.setTitle(dbHelper.getString(cursor, "title"));
					adent.setCreatetime(dbHelper.getString(cursor, "createtime"));
					adent.setTitle2(dbHelper.getString(cursor, "title2"));
					adent.setImgurl(dbHelper.getString(cursor, "imgurl"));
					adent.setContents(dbHelper.getString(cursor, "contents"));
					adent.setType(dbHelper.getInt(cursor, "type"));
					adent.setParentid(dbHelper.getString(cursor, "parentid"));
					adent.setTypename(dbHelper.getString(cursor, "typename"));
					adent.setIsread(dbHelper.getInt(cursor, "isread"));
					adent.setUserid(dbHelper.getString(cursor, "userid"));
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return adent;
	}

}
