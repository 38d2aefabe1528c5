/*
 * Keeps region records in a local "region" table, reading, writing and updating it through
 * DBHelper. load seeds the table from the regions.txt asset on a background thread, but only when
 * getVersion finds no rows. getRegion() sends the stored version to the server and replaces the
 * table with the returned list. The query methods rebuild RegionEntity objects by parent, level or
 * id. updateChecked marks the selected region, and sort flattens a parent/child list depth-first
 * into getSortMenu.
 */
package com.elrifen.app.service;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.elrifen.app.application.WYApplication;
import com.elrifen.app.database.DBHelper;
import com.elrifen.app.entitys.RegionEntity;
import com.elrifen.app.utils.JSONHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegionService {

	private Activity thisActivity;
	/**
	 * Output list of sort; it is not cleared here, so repeated sort calls keep appending to it.
	 */
	public List<RegionEntity> getSortMenu = new ArrayList<RegionEntity>();
	public RegionService()
	{}

	public RegionService(Activity activity)
	{
		thisActivity = activity;
	}



    public void load(final Context context)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // An empty version means the table has no rows, so the bundled asset is loaded
                    // only on the first run or after the table is emptied.
                    if (TextUtils.isEmpty(getVersion())) {
                        InputStreamReader inputStreamReader = new InputStreamReader(context.getAssets().open("regions.txt"));
                        BufferedReader reader = new BufferedReader(inputStreamReader);
                        String line;

                        List<RegionEntity> temp = new ArrayList<RegionEntity>();
                        while ((line = reader.readLine()) != null) {
                            if (TextUtils.isEmpty(line))
                                continue;

                            // Each line holds pipe-separated fields in the order
                            // id|name|parentid|level|title|version. A short line or a non-numeric
                            // level throws, and the outer catch then drops the whole import, so
                            // nothing is saved.
                            String[] fields = line.split("\\|");

                            RegionEntity regionEntity = new RegionEntity();
                            regionEntity.setId(fields[0]);
                            regionEntity.setName(fields[1]);
                            regionEntity.setLevel(Integer.valueOf(fields[3]));
                            regionEntity.setParentid(fields[2]);
                            regionEntity.setVerion(fields[5]);
                            regionEntity.setTitle(fields[4]);

                            temp.add(regionEntity);
                        }

                        saveToDB(temp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

	//取最新地区数据
	public void getRegion() {
		// Sends the version of the first stored row, or an empty string when the table is empty.
		String ver = getVersion();

        Map<String, Object> params = new HashMap<String,Object>();
        params.put("ver", ver);
		NetWorkService netWorkService = new NetWorkService(thisActivity);
		netWorkService.ajax("https://app.shop.example/App/RegionList", params,new NetWorkService.Callback() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				if (status.getCode() == 200) {
					try {
						JSONObject jsonObject = JSON.parseObject(json);
						if ("0".equals(JSONHelper.getString(jsonObject, "code")) )
						{
							List<RegionEntity> regionList = getList(jsonObject);
							// An empty list is never saved, so a reply with no regions keeps the
							// existing table.
							if(regionList.size() >0) {
								saveToDB(regionList);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}

	//从JSONObject中获取RegionEntity对象集合
	public List<RegionEntity> getList(JSONObject jsonObject)
	{
		// The "data" value is read as a string and parsed as a JSON array of region objects.
		JSONArray jsonArray = JSONArray.parseArray(JSONHelper.getString(jsonObject, "data"));
		List<RegionEntity> list = new ArrayList<RegionEntity>();
		for (int i = 0; i < jsonArray.size(); i++)
		{
			JSONObject item = (JSONObject)jsonArray.get(i);

			String strId =  JSONHelper.getString(item, "id");
			// Items without an id are skipped rather than stored with an empty key.
			if(TextUtils.isEmpty(strId))
				continue;

			RegionEntity regionEntity = new RegionEntity();
			regionEntity.setId(strId);
			regionEntity.setName(JSONHelper.getString(item, "name"));
			regionEntity.setLevel(JSONHelper.getInt(item, "level"));
			regionEntity.setParentid(JSONHelper.getString(item, "parentid"));
			regionEntity.setVerion(JSONHelper.getString(item, "version"));
			regionEntity.setTitle(JSONHelper.getString(item, "title"));

			list.add(regionEntity);
		}
		return list;
	}

	public void saveToDB(List<RegionEntity> regionEntityList)
	{
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			// The delete runs before the transaction begins, so existing rows are removed even
			// when the list is empty.
			dbHelper.reset();
			dbHelper.delete("region");

			dbHelper.reset();
			dbHelper.beginTransaction();
			
			// sortindex records list order starting at 1: a list of three regions gets 1, 2 and 3,
			// and the read queries order by this column.
			int i=1;
			for (RegionEntity region : regionEntityList) 
			{
				// reset is called before each row is built, so fields from the previous insert are
				// not reused.
				dbHelper.reset();

				dbHelper.addFieldItem("id", region.getId());
				dbHelper.addFieldItem("parentid", region.getParentid());
				dbHelper.addFieldItem("name", region.getName());
				dbHelper.addFieldItem("level", region.getLevel());
				dbHelper.addFieldItem("version", region.getVerion());
				dbHelper.addFieldItem("sortindex", i++);
				dbHelper.addFieldItem("title", region.getTitle());
				
				dbHelper.insertTransaction("region");
			}
			
			// The transaction is submitted only when at least one row was queued.
			if(regionEntityList.size() >0)
			{
				dbHelper.submitTransaction();
			}
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * Returns the children of parentId in sortindex order, or an empty list when there are none.
	 * If an exception is thrown while reading rows, the rows read so far are returned.
	 */
	public List<RegionEntity> getFromDB(String parentId) {

		List<RegionEntity>  result = new ArrayList<RegionEntity>();
		DBHelper myDB =  DBHelper.getInstance(WYApplication.getInstance()); 
		Cursor cursor = null;
		
		try {
			myDB.reset();
			cursor = myDB.getCursor("select * from region where parentid=? order by sortindex",new String[]{parentId});
			if (cursor == null || !cursor.moveToFirst())
				return result;
			
			do 
			{
				RegionEntity regionEntity = new RegionEntity();
				regionEntity.setId(myDB.getString(cursor, "id"));
				regionEntity.setParentid(myDB.getString(cursor, "parentid"));
				regionEntity.setLevel(myDB.getInt(cursor, "level"));
				regionEntity.setName(myDB.getString(cursor,"name"));
				regionEntity.setVerion(myDB.getString(cursor, "version"));
				regionEntity.setSortindex(myDB.getInt(cursor, "sortindex"));
				// An ischecked value of 1 maps to true; any other value maps to false.
				regionEntity.setChecked(myDB.getInt(cursor, "ischecked") ==1 ?true:false);
				regionEntity.setTitle(myDB.getString(cursor, "title"));

				result.add(regionEntity);
				
			} while (cursor.moveToNext());
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			myDB.close();
		}
		
		return result;
	}

	public List<RegionEntity> getRegionByLevel(int level) 
	{
		List<RegionEntity>  result = new ArrayList<RegionEntity>();
		DBHelper myDB =  DBHelper.getInstance(WYApplication.getInstance());
		Cursor cursor = null;
		
		try {
			myDB.reset();
			// The level is converted to a string because the selection arguments are a String
			// array.
			cursor = myDB.getCursor("select * from region where level=? order by sortindex",new String[]{level + ""});
			if(cursor == null ||  !cursor.moveToFirst())
				return result;
			
			do
			{
				RegionEntity regionEntity = new RegionEntity();
				regionEntity.setId(myDB.getString(cursor, "id"));
				regionEntity.setParentid(myDB.getString(cursor, "parentid"));
				regionEntity.setLevel(myDB.getInt(cursor, "level"));
				regionEntity.setName(myDB.getString(cursor,"name"));
				regionEntity.setVerion(myDB.getString(cursor, "version"));
				regionEntity.setSortindex(myDB.getInt(cursor, "sortindex"));
				regionEntity.setChecked(myDB.getInt(cursor, "ischecked") ==1 ?true:false);
				regionEntity.setTitle(myDB.getString(cursor, "title"));

				result.add(regionEntity);
				
			} while (cursor.moveToNext());
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			myDB.close();
		}
		
		return result;
	}

	/**
	 * Returns null when no row has this id; if several rows match, the last one read is returned.
	 */
	public RegionEntity getRegion(String regionId)
	{
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		Cursor cursor = null;
		RegionEntity  result = null;
		try {
			dbHelper.reset();
			cursor = dbHelper.getCursor("select * from region where id=? ",
					new String[] { regionId });
			if (cursor == null || !cursor.moveToFirst())
				return result;

			do {
				result = new RegionEntity();
				result.setId(dbHelper.getString(cursor, "id"));
				result.setParentid(dbHelper.getString(cursor, "parentid"));
				result.setLevel(dbHelper.getInt(cursor, "level"));
				result.setName(dbHelper.getString(cursor, "name"));
				result.setVerion(dbHelper.getString(cursor, "version"));
				result.setSortindex(dbHelper.getInt(cursor, "sortindex"));
				result.setChecked(dbHelper.getInt(cursor, "ischecked") == 1 ? true
						: false);
				result.setTitle(dbHelper.getString(cursor, "title"));

			} while (cursor.moveToNext());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}

		return result;
	}


	public void updateChecked(boolean checked)
	{
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try {
			dbHelper.reset();
			// Unlike the overload below, no condition is added after reset before the update.
			dbHelper.addFieldItem("ischecked", checked ? 1:0);
			dbHelper.update("region");
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
		
	}

	/**
	 * Keeps one checked region per level: it clears ischecked on every row at the region's level,
	 * then sets the flag on regionId. An unknown id changes nothing.
	 */
	public void updateChecked(String regionId, boolean checked)
	{
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		try
        {
            // The level has to be looked up first, because it defines which rows are unchecked.
            RegionEntity regionEntity = getRegion(regionId);
            if(regionEntity != null) {

                dbHelper.reset();
                dbHelper.conditionExpress = "level=?";
                dbHelper.addConditionParameter("level",regionEntity.getLevel());
                dbHelper.addFieldItem("ischecked", 0);
                dbHelper.update("region");

                dbHelper.reset();
                dbHelper.conditionExpress = "id=?";
                dbHelper.addConditionParameter("id",regionId);
                dbHelper.addFieldItem("ischecked", checked ? 1 : 0);
                dbHelper.update("region");
            }

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
	}


	/**
	 * Reads the version column of the first row only, which assumes every row shares one version;
	 * an empty table yields "".
	 */
	public String getVersion()
	{
		DBHelper dbHelper = DBHelper.getInstance(WYApplication.getInstance());
		Cursor cursor = null;
		String result = "";
		try {
			dbHelper.reset();
			cursor = dbHelper.getCursor("select * from region limit 0,1");
			if (cursor == null|| !cursor.moveToFirst())
				return result;

			do {
				result = dbHelper.getString(cursor, "version");

			} while (cursor.moveToNext());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}

		return result;
	}

    /**
     * Depth-first walk: each item whose parentid matches is appended, then its own children follow
     * before the next sibling. For A(parent "0"), B(parent A) and C(parent "0"), sort(items, "0")
     * appends A, B, C.
     */
    public void sort(List<RegionEntity> items, String parentid)
    {
        for (RegionEntity item :items) {
            if (item.getParentid().equals(parentid))
            {
                getSortMenu.add(item);
                sort(items, item.getId());
            }
        }
    }

}
