/*
 * Caches resource strings by id so that each id is read from the resources only once per process.
 */
package com.vallemex.common.util;

import android.content.Context;

import java.util.HashMap;

public class StrCacheMap {
	/**
	 * Static and never cleared, so the first value read for an id is returned until the process
	 * ends.
	 */
	static HashMap<Integer, String> map = new HashMap<Integer, String>();
	
	public static String str(Context c, int resId){
		String str = "";
		
		if (map.containsKey(resId)){
			str = map.get(resId);
		} else{
			str = c.getString(resId);
			map.put(resId, str);
		}
		
		return str;
	}
}
