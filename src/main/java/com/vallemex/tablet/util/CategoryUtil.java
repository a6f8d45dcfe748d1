/*
 * Maps a category index from 0 to 4 to its fixed upper-case name; any other index, such as 7 or
 * -1, falls back to "ALL".
 */
package com.vallemex.tablet.util;

import java.util.HashMap;

public class CategoryUtil {
	
	static HashMap<Integer, String> categoryMap = new HashMap<Integer, String>();
	
	static {
		categoryMap.put(0, "ALL");
		categoryMap.put(1, "DOCUMENTS");
		categoryMap.put(2, "PICTURE");
		categoryMap.put(3, "MUSIC");
		categoryMap.put(4, "VIDEO");
	}
	
	public static String getCategoryName(int i) {
		
		if(categoryMap.containsKey(i))
			return categoryMap.get(i);
		
		return categoryMap.get(0);
	}	
}
