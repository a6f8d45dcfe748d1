/*
 * Thin helpers over org.json that parse a JSON object string and read one field from it.
 */
package com.vallemex.common.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/**
	 * Each helper parses src again from scratch, and a missing key, a wrong type or bad JSON
	 * throws JSONException.
	 */
	public static JSONObject jsonObject(String src) throws JSONException{
		return new JSONObject(src);
	}
	
	public static JSONObject jsonObject(String src, String dataId) throws JSONException{
		return jsonObject(src).getJSONObject(dataId);
	}
	
	public static String getString(String src, String key) throws JSONException{
		return jsonObject(src).getString(key);
	}
	
	public static int getInt(String src, String key) throws JSONException{
		return jsonObject(src).getInt(key);
	}
	
	public static JSONArray jsonArray(String src, String dataId) throws JSONException{
		return jsonObject(src).getJSONArray(dataId);
	}
}
