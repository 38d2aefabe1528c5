/*
 * Reads typed values from JSON text or fastjson objects, giving "" or 0 when a key is missing or
 * parsing fails. The numeric getters all go through getString and share that rule. The class also
 * builds JSON text from string maps and from database cursors.
 */
package com.elrifen.app.utils;

import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

public class JSONHelper {

	public static String getString(String strJSON, String key) {
		String ret = "";
		try {

			JSONObject obj = JSON.parseObject(strJSON);
			// A missing key gives null here, and the int getters turn that into 0.
			ret = obj.getString(key);

		} catch (Exception e) {
			e.printStackTrace();
			ret = "";
		}
		return ret;
	}

	public static String getString(JSONObject object, String key) {
		String ret = "";
		try {
			ret = object.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
			ret = "";
		}
		return ret;
	}

	public static int getInt(JSONObject object, String key) {

		String num = getString(object, key);
		if (TextUtils.isEmpty(num)) {
			num = "";
		}
		// Fractions are cut at the dot, not rounded, so "3.9" gives 3 and "-2.5" gives -2; any
		// other non-integer text makes Integer.valueOf throw NumberFormatException.
		num = num.contains(".") ? num.substring(0, num.indexOf(".")) : num;
		if (TextUtils.isEmpty(num)) {
			return 0;
		}
		return Integer.valueOf(num);
	}

	public static int getInt(String strJSON, String key) {
		String num = getString(strJSON, key);
		if (TextUtils.isEmpty(num)) {
			num = "";
		}
		num = num.contains(".") ? num.substring(0, num.indexOf(".")) : num;
		if (TextUtils.isEmpty(num)) {
			return 0;
		}
		return Integer.valueOf(num);
	}

	public static float getFloat(JSONObject object, String key) {
		// The key is lower-cased in the default locale before lookup, so only lower-case JSON keys
		// match; getDouble looks the key up exactly as given.
		String num = getString(object, key.toLowerCase(Locale.getDefault()));
		if (TextUtils.isEmpty(num)) {
			return 0;
		}
		return Float.valueOf(num);
	}

	public static double getDouble(JSONObject object, String key) {
		String num = getString(object, key);
		if (TextUtils.isEmpty(num)) {
			return 0;
		}
		return Double.valueOf(num);
	}

	// 将HashMap转换成JSON字符串
	public static String toJson(HashMap<String, String> map) {
		JSONObject jsonObject = new JSONObject();
		try {
			for (Object entity : map.keySet()) {
				Object value = map.get(entity);
				// A null map value is stored as the string "null", not as JSON null.
				jsonObject.put(entity.toString(), value == null ? "null" : value
						.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	// 将HashMap转换成JSON字符串
	public static String toJsonURLEncoder(HashMap<String, String> map) {
		String jsonString = toJson(map);
		try {
			// The whole JSON text is URL-encoded as UTF-8 so it can be sent as a single form or
			// query value.
			jsonString = URLEncoder.encode(jsonString, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return jsonString;
	}

	// 将数据库的数据集转换成JSON字符串
	public static String ToJson(Cursor cursorData, String arrayName) {
		StringBuilder szJSON = new StringBuilder();
		// Produces a named array fragment, "name":[...], without outer braces, so the caller must
		// embed it inside an object.
		szJSON.append("\"").append(arrayName).append("\":[");
		if (cursorData != null && cursorData.moveToFirst()) {
			// 记录集合不为空时，创建JSON的行数组
			if (cursorData.getCount() == 0) {
				szJSON.append(",");
			}

			do {
				// 建立一条记录的左档号
				StringBuilder szJSONItem = new StringBuilder();
				szJSONItem.append("{");
				// 依次取出字段
				for (int i = 0; i < cursorData.getColumnCount(); i++) {
					szJSONItem.append("\"");
					szJSONItem.append(cursorData.getColumnName(i)
							.toLowerCase(Locale.getDefault())).append("\":\"");
					String columnValue = null;
					try {
						// A column that cannot be read as a string yields "" instead of stopping
						// the row.
						columnValue = cursorData.getString(i);
					} catch (Exception e) {

					}

					if (columnValue == null) {
						columnValue = "";
					}
					// JSON's own escaping (quotes, backslashes, control characters), without
					// the quotes it adds.
					String quoted = JSON.toJSONString(columnValue);
					szJSONItem.append(quoted, 1, quoted.length() - 1)
							.append("\",");
				}

				// 建立一条记录的右档号和项目分隔符
				int tempLength = szJSONItem.toString().length();
				// Drops the comma after the last field; every value is written as a quoted string,
				// numbers included.
				szJSON.append(
						szJSONItem.toString().substring(0, tempLength - 1))
						.append("},");
			} while (cursorData.moveToNext());
		}
		// For a null or empty cursor a comma is added so the final trim leaves "name":[];
		// otherwise the trim removes the comma after the last row.
		if (szJSON.toString().endsWith("[")) {
			szJSON.append(",");
		}

		String ret = szJSON.toString();
		return ret.substring(0, ret.length() - 1) + "]";
	}
}
