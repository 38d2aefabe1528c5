/*
 * Converts the address list returned by the server into MyAddressEntity objects, caches them in
 * the local "myaddress" table for the session's user id, and reads them back. getList only parses,
 * while saveToDB replaces the current user's cached rows and numbers them with sortindex so that
 * getFromDB returns them in server order. getFromById and getDefaultAddress each return a single
 * entity from that same per-user cache. Every database method takes the shared DBHelper instance,
 * resets its state before use and closes it in finally. A database exception is printed and
 * swallowed, so the caller gets an empty or partial list, or null.
 */
package com.elrifen.app.service;

import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.application.WYApplication;
import com.elrifen.app.database.DBHelper;
import com.elrifen.app.entitys.MyAddressEntity;
import com.elrifen.app.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

public class MyAddressService {
	
	/**
	 * 获取地址列表
	 * @param json
	 * @return
	 */
	public List<MyAddressEntity> getList(JSONObject json){
		// The response carries its rows in a "data" field whose value is a JSON array, parsed here
		// from its text form.
		String data = JSONHelper.getString(json, "data");
		JSONArray jsonArray = JSONArray.parseArray(data);
		List<MyAddressEntity> myAddresses = new ArrayList<MyAddressEntity>();
		for(int i = 0; i < jsonArray.size(); i++){
			JSONObject row = (JSONObject) jsonArray.get(i);
			String id = JSONHelper.getString(row, "id");
			// A row with a missing or empty id is dropped, so the result can be shorter than the
			// array.
			if(TextUtils.isEmpty(id)) continue;
			MyAddressEntity myAddress = new MyAddressEntity();
			myAddress.setId(id);
			myAddress.setUserid(JSONHelper.getString(row, "userid"));
			myAddress.setProvinceid(JSONHelper.getString(row, "provinceid"));
			myAddress.setProvince(JSONHelper.getString(row, "province"));
			myAddress.setCityid(JSONHelper.getString(row, "cityid"));
			myAddress.setCity(JSONHelper.getString(row, "city"));
			myAddress.setRegionid(JSONHelper.getString(row, "regionid"));
			myAddress.setRegion(JSONHelper.getString(row, "region"));
			myAddress.setAddress(JSONHelper.getString(row, "address"));
			myAddress.setName(JSONHelper.getString(row, "name"));
			myAddress.setMobile(JSONHelper.getString(row, "mobile"));
			myAddress.setCreatetime(JSONHelper.getString(row, "createtime"));
			// isdefault is kept as an int flag, while the other fields are copied through as
			// strings.
			myAddress.setIsdefault(JSONHelper.getInt(row, "isdefault"));
			myAddresses.add(myAddress);
		}
		return myAddresses;
	}
	
	/**
	 * 存储到数据库
	 * @param list
	 */
	public void saveToDB(List<MyAddressEntity> list){
		// The delete below is limited to this user, so cached addresses of other users remain.
		String userId = UserSessionInfo.getInstance().getUserId();
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			// The helper is shared and keeps conditions and fields between calls. It is reset
			// before the delete, before the transaction and before each row, because otherwise the
			// delete condition or the previous row's fields would carry into the next statement.
			dbHelper.reset();
			dbHelper.conditionExpress = "userid=?";
			dbHelper.addConditionParameter("userid", userId);
			// The old rows are deleted before the transaction begins. With an empty list they are
			// still removed, and no submit call is made.
			dbHelper.delete("myaddress");
			dbHelper.reset();
			dbHelper.beginTransaction();
			// sortindex runs 1..n in list order, so three addresses get 1, 2 and 3, and getFromDB
			// sorts on these values to rebuild the same order.
			int sortindex = 1;
			for (MyAddressEntity myAddress : list) {
				dbHelper.reset();
				dbHelper.addFieldItem("id", myAddress.getId());
				dbHelper.addFieldItem("userid", myAddress.getUserid());
				dbHelper.addFieldItem("provinceid", myAddress.getProvinceid());
				dbHelper.addFieldItem("province", myAddress.getProvince());
				dbHelper.addFieldItem("cityid", myAddress.getCityid());
				dbHelper.addFieldItem("city", myAddress.getCity());
				dbHelper.addFieldItem("regionid", myAddress.getRegionid());
				dbHelper.addFieldItem("region", myAddress.getRegion());
				dbHelper.addFieldItem("address", myAddress.getAddress());
				dbHelper.addFieldItem("name", myAddress.getName());
				dbHelper.addFieldItem("mobile", myAddress.getMobile());
				dbHelper.addFieldItem("createtime", myAddress.getCreatetime());
				dbHelper.addFieldItem("isdefault", myAddress.getIsdefault());
				dbHelper.addFieldItem("sortindex", sortindex);
				dbHelper.insertTransaction("myaddress");
				sortindex++;
			}
			if(list.size() > 0)
				dbHelper.submitTransaction();
		} catch (Exception e) {
			// A failure is only printed, and rows deleted before it are not put back by this
			// method.
			e.printStackTrace();
		}finally{
			dbHelper.close();
		}
	}
	
	public List<MyAddressEntity> getFromDB(){
		String userId = UserSessionInfo.getInstance().getUserId();
		List<MyAddressEntity> list = new ArrayList<MyAddressEntity>();
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();
			// Rows come back ascending by the sortindex written in saveToDB, which is the order
			// the server sent them.
			Cursor cursor = dbHelper.getCursor("select * from myaddress where userid=? order by sortindex", new String[]{ userId });
			if(cursor != null && cursor.moveToFirst()){
				do {
					MyAddressEntity myAddress = new MyAddressEntity();
					myAddress.setId(dbHelper.getString(cursor, "id"));
					myAddress.setUserid(dbHelper.getString(cursor, "userid"));
					myAddress.setProvinceid(dbHelper.getString(cursor, "provinceid"));
					myAddress.setProvince(dbHelper.getString(cursor, "province"));
					myAddress.setCityid(dbHelper.getString(cursor, "cityid"));
					myAddress.setCity(dbHelper.getString(cursor, "city"));
					myAddress.setRegionid(dbHelper.getString(cursor, "regionid"));
					myAddress.setRegion(dbHelper.getString(cursor, "region"));
					myAddress.setAddress(dbHelper.getString(cursor, "address"));
					myAddress.setName(dbHelper.getString(cursor, "name"));
					myAddress.setMobile(dbHelper.getString(cursor, "mobile"));
					myAddress.setCreatetime(dbHelper.getString(cursor, "createtime"));
					myAddress.setIsdefault(dbHelper.getInt(cursor, "isdefault"));
					list.add(myAddress);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			dbHelper.close();
		}
		return list;
	}
	
	public MyAddressEntity getFromById(String id){
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		MyAddressEntity myAddress = null;
		try {
			dbHelper.reset();
			// Both the id and the session user must match. The loop overwrites myAddress on every
			// row, so if several rows match, the last one in sortindex order is returned, and null
			// if none match.
			Cursor cursor = dbHelper.getCursor("select * from myaddress where id=? and userid=? order by sortindex", new String[]{ id, UserSessionInfo.getInstance().getUserId() });
			if(cursor != null && cursor.moveToFirst()){
				do {
					myAddress = new MyAddressEntity();
					myAddress.setId(dbHelper.getString(cursor, "id"));
					myAddress.setUserid(dbHelper.getString(cursor, "userid"));
					myAddress.setProvinceid(dbHelper.getString(cursor, "provinceid"));
					myAddress.setProvince(dbHelper.getString(cursor, "province"));
					myAddress.setCityid(dbHelper.getString(cursor, "cityid"));
					myAddress.setCity(dbHelper.getString(cursor, "city"));
					myAddress.setRegionid(dbHelper.getString(cursor, "regionid"));
					myAddress.setRegion(dbHelper.getString(cursor, "region"));
					myAddress.setAddress(dbHelper.getString(cursor, "address"));
					myAddress.setName(dbHelper.getString(cursor, "name"));
					myAddress.setMobile(dbHelper.getString(cursor, "mobile"));
					myAddress.setCreatetime(dbHelper.getString(cursor, "createtime"));
					myAddress.setIsdefault(dbHelper.getInt(cursor, "isdefault"));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			dbHelper.close();
		}
		return myAddress;
	}
	
	public MyAddressEntity getDefaultAddress(){
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		MyAddressEntity myAddress = null;
		try {
			dbHelper.reset();
			// isdefault sorts ascending and sortindex descending, and only the last row read is
			// kept. The result is therefore the row with the highest isdefault and, among those,
			// the lowest sortindex. For example, rows (isdefault 0, sortindex 1), (1, 2) and (1,
			// 3) are read as (0,1), (1,3), (1,2), so the entry with sortindex 2 is returned.
			Cursor cursor = dbHelper.getCursor("select * from myaddress where userid=? order by isdefault,sortindex desc", new String[]{ UserSessionInfo.getInstance().getUserId() });
			if(cursor != null && cursor.moveToFirst()){
				do {
					myAddress = new MyAddressEntity();
					myAddress.setId(dbHelper.getString(cursor, "id"));
					myAddress.setUserid(dbHelper.getString(cursor, "userid"));
					myAddress.setProvinceid(dbHelper.getString(cursor, "provinceid"));
					myAddress.setProvince(dbHelper.getString(cursor, "province"));
					myAddress.setCityid(dbHelper.getString(cursor, "cityid"));
					myAddress.setCity(dbHelper.getString(cursor, "city"));
					myAddress.setRegionid(dbHelper.getString(cursor, "regionid"));
					myAddress.setRegion(dbHelper.getString(cursor, "region"));
					myAddress.setAddress(dbHelper.getString(cursor, "address"));
					myAddress.setName(dbHelper.getString(cursor, "name"));
					myAddress.setMobile(dbHelper.getString(cursor, "mobile"));
					myAddress.setCreatetime(dbHelper.getString(cursor, "createtime"));
					myAddress.setIsdefault(dbHelper.getInt(cursor, "isdefault"));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			dbHelper.close();
		}
		// null when the user has no cached addresses or the query fails.
		return myAddress;
	}
}
