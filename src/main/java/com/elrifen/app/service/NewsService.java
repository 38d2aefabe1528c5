/*
 * Turns server news lists into NewsEntity objects, caches them per type in the local "topical"
 * table, reads them back in stored order, and reports a view hit for one item. getList and
 * getAuditList read the same "data" array shape but put different server fields into the
 * NewsEntity setters. saveToDB replaces every cached row of one type and numbers the rows with
 * sortindex, the column getFromDB orders by. updateHits is the only member that uses the Activity
 * given to the constructor.
 */
package com.elrifen.app.service;

import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.elrifen.app.application.WYApplication;
import com.elrifen.app.database.DBHelper;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.utils.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsService {
	
	/**
	 * Used only as the argument to NetWorkService in updateHits.
	 */
	private Activity thisActivity;
	
	public NewsService() {
		super();
	}

	public NewsService(Activity thisActivity) {
		super();
		this.thisActivity = thisActivity;
	}

	/**
	 * Rounds total/pagesize up. With total 23 and pagesize 10 there are 2 whole pages and a
	 * remainder of 3, giving 3 pages, and a total of 0 gives 0. pagesize must not be 0, because
	 * the division would throw ArithmeticException.
	 */
	public static int getPageCount(JSONObject json, int pagesize){
		int count = JSONHelper.getInt(json, "total");
		int qtpage = count/pagesize;
		if(count%pagesize != 0) qtpage++;
		return qtpage;
	}

	/**
	 * 获取服务器JSON数据的实体列表
	 * @return
	 */
	public List<NewsEntity> getList(JSONObject json){
		String data = JSONHelper.getString(json, "data");
		JSONArray jsonArray = JSONArray.parseArray(data);
		List<NewsEntity> list = new ArrayList<NewsEntity>();
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject object = (JSONObject) jsonArray.get(i);
			String id = JSONHelper.getString(object, "id");
			// Rows with a missing or empty id are skipped.
			if(TextUtils.isEmpty(id)) continue;
			NewsEntity newsEntity = new NewsEntity();
			newsEntity.setId(id);
			newsEntity.setTitle(JSONHelper.getString(object, "title"));
			// The server's "summary" goes into desc, and saveToDB writes desc back under the
			// "summary" column.
			newsEntity.setDesc(JSONHelper.getString(object, "summary"));
			newsEntity.setCreatetime(JSONHelper.getString(object, "createtime"));
			newsEntity.setUrl(JSONHelper.getString(object, "url"));
			newsEntity.setImgurl(JSONHelper.getString(object, "imgurl"));
			newsEntity.setType(JSONHelper.getString(object, "type"));
			newsEntity.setWidth(JSONHelper.getInt(object, "width"));
			newsEntity.setHeight(JSONHelper.getInt(object, "height"));
			list.add(newsEntity);
		}
		return list;
	}
	
	/**
	 * 获取服务器JSON数据的实体列表
	 * @return
	 */
	public List<NewsEntity> getAuditList(JSONObject json){
		// Audit records use NewsEntity as a carrier. name goes into title, mobile into desc,
		// result into url, contents into imgurl, statusname into type and the numeric status into
		// width, while height stays at the entity default. Code that shows these lists has to read
		// the fields through that mapping.
		String data = JSONHelper.getString(json, "data");
		JSONArray jsonArray = JSONArray.parseArray(data);
		List<NewsEntity> list = new ArrayList<NewsEntity>();
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject object = (JSONObject) jsonArray.get(i);
			String id = JSONHelper.getString(object, "id");
			if(TextUtils.isEmpty(id)) continue;
			NewsEntity newsEntity = new NewsEntity();
			newsEntity.setId(id);
			newsEntity.setTitle(JSONHelper.getString(object, "name"));
			newsEntity.setDesc(JSONHelper.getString(object, "mobile"));
			newsEntity.setCreatetime(JSONHelper.getString(object, "createtime"));
			newsEntity.setUrl(JSONHelper.getString(object, "result"));
			newsEntity.setImgurl(JSONHelper.getString(object, "contents"));
			newsEntity.setType(JSONHelper.getString(object, "statusname"));
			newsEntity.setWidth(JSONHelper.getInt(object, "status"));
			list.add(newsEntity);
		}
		return list;
	}
	
	public void saveToDB(String type, List<NewsEntity> list){
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();
			// Only rows of this type are deleted, so cached lists of other types survive.
			dbHelper.conditionExpress = "type=?";
			dbHelper.addConditionParameter("type", type);
			dbHelper.delete("topical");
			dbHelper.reset();
			dbHelper.beginTransaction();
			int sortindex = 1;
			for (NewsEntity newsEntity : list) {
				// Each entity's type is set to the requested type before it is written, so the
				// caller's objects change as well as the stored rows.
				newsEntity.setType(type);
				dbHelper.reset();
				dbHelper.addFieldItem("id", newsEntity.getId());
				dbHelper.addFieldItem("title", newsEntity.getTitle());
				dbHelper.addFieldItem("imgurl", newsEntity.getImgurl());
				dbHelper.addFieldItem("summary", newsEntity.getDesc());
				dbHelper.addFieldItem("createtime", newsEntity.getCreatetime());
				dbHelper.addFieldItem("width", newsEntity.getWidth());
				dbHelper.addFieldItem("height", newsEntity.getHeight());
				dbHelper.addFieldItem("type", newsEntity.getType());
				dbHelper.addFieldItem("url", newsEntity.getUrl());
				// sortindex counts 1..n in list order, and getFromDB sorts on it.
				dbHelper.addFieldItem("sortindex", sortindex);
				dbHelper.insertTransaction("topical");
				sortindex++;
			}
			// With an empty list the type's old rows are still gone and no submit call is made.
			if(list.size() > 0)
				dbHelper.submitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			dbHelper.close();
		}
	}
	
	public List<NewsEntity> getFromDB(String type){
		List<NewsEntity> list = new ArrayList<NewsEntity>();
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();
			// Rows come back in the sortindex order written by saveToDB. On a failure, the rows
			// read before it, possibly none, are still returned.
			Cursor cursor = dbHelper.getCursor("select * from topical where type=? order by sortindex", new String[]{ type });
			if(cursor != null && cursor.moveToFirst()){
				do {
					NewsEntity newsEntity = new NewsEntity();
					newsEntity.setId(dbHelper.getString(cursor, "id"));
					newsEntity.setImgurl(dbHelper.getString(cursor, "imgurl"));
					newsEntity.setDesc(dbHelper.getString(cursor, "summary"));
					newsEntity.setTitle(dbHelper.getString(cursor, "title"));
					newsEntity.setCreatetime(dbHelper.getString(cursor, "createtime"));
					newsEntity.setType(dbHelper.getString(cursor, "type"));
					newsEntity.setWidth(dbHelper.getInt(cursor, "width"));
					newsEntity.setHeight(dbHelper.getInt(cursor, "height"));
					newsEntity.setUrl(dbHelper.getString(cursor, "url"));
					list.add(newsEntity);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			dbHelper.close();
		}
		return list;
	}
	
	/**
	 * The response is ignored. This needs the Activity constructor, since the no-arg one leaves
	 * thisActivity null when it is passed to NetWorkService.
	 */
	public void updateHits(String id){
		String urlPath = "https://app.teashop.example/App/TopicalHits";
		Map<String, Object> params = new HashMap<String, Object>();
		// The item id is the only parameter sent.
		params.put("id", id);
		NetWorkService ns = new NetWorkService(thisActivity);
		ns.ajax(urlPath, params, new NetWorkService.Callback() {
			
			@Override
			public void callback(String url, String data, AjaxStatus status) {
			
			}
		});
	}
}
