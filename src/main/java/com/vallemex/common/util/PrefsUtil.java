/*
 * Reads and writes string values in one private preferences file, either through a Context or
 * through a SharedPreferences handle the caller already has.
 */
package com.vallemex.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {
	public static SharedPreferences getSharedPreference(Context ctx){
		// Every Context-based method goes through this, so all of them share the same preferences
		// file.
		return ctx.getSharedPreferences("com.vallemex.tablet", Activity.MODE_PRIVATE);
	}
	
	public static boolean add(Context ctx, String key, String value){
		if ( StringUtil.isEmpty(key) ) return false;
		// An empty value is refused, so a key cannot be stored as an empty string; use remove to
		// clear it instead.
		if ( StringUtil.isEmpty(value) ) return false;
		
		boolean result = false;
		
		SharedPreferences sp = getSharedPreference(ctx);
		
		if ( sp != null ){
			// commit writes synchronously and returns whether the write succeeded.
			result = sp.edit().putString(key, value).commit();
		}
		
		return result;
	}
	
	public static boolean add(SharedPreferences sp, String key, String value){
		if ( sp == null ) return false;
		if ( StringUtil.isEmpty(key) ) return false;
		if ( StringUtil.isEmpty(value) ) return false;
		
		return  sp.edit().putString(key, value).commit();
	}
	
	/**
	 * A missing key, a null handle or an empty key all return "", so callers cannot tell these
	 * cases apart.
	 */
	public static String get(SharedPreferences sp, String key){
		if ( sp == null ) return "";
		if ( StringUtil.isEmpty(key) ) return "";

		return sp.getString(key, "");
	}
	
	public static String get(Context c, String key){
		if ( c == null ) return "";
		if ( StringUtil.isEmpty(key) ) return "";

		return getSharedPreference(c).getString(key, "");
	}
	
	/**
	 * A null Context or an empty key returns "", not defaultValue; defaultValue is used only when
	 * the key is absent.
	 */
	public static String get(Context c, String key, String defaultValue){
		if ( c == null ) return "";
		if ( StringUtil.isEmpty(key) ) return "";

		return getSharedPreference(c).getString(key, defaultValue);
	}
	
	public static boolean remove(SharedPreferences sp, String key){
		if ( sp == null ) return false;
		if ( StringUtil.isEmpty(key) ) return false;

		return sp.edit().remove(key).commit();
	}
	
	public static boolean remove(Context c, String key){
		if ( c == null ) return false;
		if ( StringUtil.isEmpty(key) ) return false;

		return getSharedPreference(c).edit().remove(key).commit();
	}
}
