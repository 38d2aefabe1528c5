/*
 * Parses the server's message list into MessageEntity objects and keeps them in the local message
 * table. getList builds entities from the response, saveToDB replaces the whole table, getFromDB
 * reads all rows ordered by sortindex and getFromDBById reads one message. The type constants are
 * the numeric message kinds held in the entity's type field. Database methods share the DBHelper
 * instance, print and swallow exceptions and close it in finally.
 */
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
	 * These values are compared with the integer read from the JSON type key and stored in the
	 * type column.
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
		
		// Entries without an id are skipped; each array element must be a JSON object for the
		// cast.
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
			// type and isread are read as integers, unlike the string fields around them.
			message.setType(JSONHelper.getInt(jsonObject, "type"));
			// The JSON key pid fills parentid and the key recevier fills userid, which saveToDB
			// writes under the parentid and userid columns.
			message.setParentid(JSONHelper.getString(jsonObject, "pid"));
			message.setTypename(JSONHelper.getString(jsonObject, "typename"));
			message.setIsread(JSONHelper.getInt(jsonObject, "isread"));
			message.setUserid(JSONHelper.getString(jsonObject, "recevier"));
			// 添加到列表
			messages.add(message);
		}

		return messages;
	}

	/**
	 * 存入数据库
	 * 
	 * @param messages
	 */
	public void saveToDB(List<MessageEntity> messages) {
		// Failures are printed and swallowed, so a caller cannot tell whether the old messages
		// were cleared or the new ones stored.
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			// With no condition set, the delete below removes all messages before the new list
			// goes in.
			dbHelper.reset();

			// 清除旧数据
			dbHelper.delete("message");

			// 新增数据
			dbHelper.reset();
			dbHelper.beginTransaction();
			for (MessageEntity message : messages) {
				dbHelper.reset();
				dbHelper.addFieldItem("id", message.getId());
				dbHelper.addFieldItem("title", message.getTitle());
				dbHelper.addFieldItem("createtime", message.getCreatetime());
				dbHelper.addFieldItem("title2", message.getTitle2());
				dbHelper.addFieldItem("imgurl", message.getImgurl());
				dbHelper.addFieldItem("contents", message.getContents());
				dbHelper.addFieldItem("type", message.getType());
				dbHelper.addFieldItem("parentid", message.getParentid());
				dbHelper.addFieldItem("typename", message.getTypename());
				dbHelper.addFieldItem("isread", message.getIsread());
				dbHelper.addFieldItem("userid", message.getUserid());
				dbHelper.insertTransaction("message");
			}
			// The transaction is submitted only when at least one row was queued.
			if (messages.size() > 0) {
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

		// Returned empty, never null, when the table is empty or the read fails.
		List<MessageEntity> messages = new ArrayList<MessageEntity>();

		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();
			// Reads every row of the message table in sortindex order.
			Cursor cursor = dbHelper.getCursor("select * from message order by sortindex");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					MessageEntity message = new MessageEntity();
					message.setId(dbHelper.getString(cursor, "id"));
					message.setTitle(dbHelper.getString(cursor, "title"));
					message.setCreatetime(dbHelper.getString(cursor, "createtime"));
					message.setTitle2(dbHelper.getString(cursor, "title2"));
					message.setImgurl(dbHelper.getString(cursor, "imgurl"));
					message.setContents(dbHelper.getString(cursor, "contents"));
					message.setType(dbHelper.getInt(cursor, "type"));
					message.setParentid(dbHelper.getString(cursor, "parentid"));
					message.setTypename(dbHelper.getString(cursor, "typename"));
					message.setIsread(dbHelper.getInt(cursor, "isread"));
					message.setUserid(dbHelper.getString(cursor, "userid"));
					
					// 读取到列表中
					messages.add(message);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return messages;
	}

	/**
	 * 通过id从数据库读取信息
	 * 
	 * @param id
	 */
	public MessageEntity getFromDBById(String id) {

		MessageEntity message = null;
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();
			// limit 0,1 returns at most one row; message stays null when the id is absent or the
			// query fails.
			Cursor cursor = dbHelper.getCursor(
					"select * from message where id=? order by sortindex limit 0,1",
					new String[] { id });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					message = new MessageEntity();
					message.setId(dbHelper.getString(cursor, "id"));
					message.setTitle(dbHelper.getString(cursor, "title"));
					message.setCreatetime(dbHelper.getString(cursor, "createtime"));
					message.setTitle2(dbHelper.getString(cursor, "title2"));
					message.setImgurl(dbHelper.getString(cursor, "imgurl"));
					message.setContents(dbHelper.getString(cursor, "contents"));
					message.setType(dbHelper.getInt(cursor, "type"));
					message.setParentid(dbHelper.getString(cursor, "parentid"));
					message.setTypename(dbHelper.getString(cursor, "typename"));
					message.setIsread(dbHelper.getInt(cursor, "isread"));
					message.setUserid(dbHelper.getString(cursor, "userid"));
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return message;
	}

}
