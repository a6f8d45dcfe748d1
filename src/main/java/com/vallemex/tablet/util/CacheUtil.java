/*
 * Holds two app-wide LruCache instances for thumbnail bitmaps, one for list views and one for grid
 * views, both sized by entry count. The size is chosen once when the class loads: the heap growth
 * limit system property is read through reflection and mapped to 100, 200 or 300 entries.
 */
package com.vallemex.tablet.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.vallemex.common.util.StringUtil;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CacheUtil {
	
	static final String TAG = CacheUtil.class.getSimpleName();
	
	/**
	 * Starts at 100 and serves as the fallback in getDynamicCacheSize, which works only because
	 * this initializer runs before the static block.
	 */
	static int THUMBNAIL_CACHE_COUNT = 100;
	
	static LruCache<String, Bitmap> listCache;
	static LruCache<String, Bitmap> gridCache;

	static {
		
		THUMBNAIL_CACHE_COUNT = getDynamicCacheSize();
		
		// LruCache counts entries unless sizeOf is overridden, so this caps the number of bitmaps,
		// not bytes.
		listCache = new LruCache<String, Bitmap>(THUMBNAIL_CACHE_COUNT);
		gridCache = new LruCache<String, Bitmap>(THUMBNAIL_CACHE_COUNT);
	}
	
	public static LruCache<String, Bitmap> listCache() {
		
		if(listCache == null)
			listCache = new LruCache<String, Bitmap>(THUMBNAIL_CACHE_COUNT);
		
		return listCache;
	}
	
	public static LruCache<String, Bitmap> gridCache() {
		
		if(gridCache == null)
			gridCache = new LruCache<String, Bitmap>(THUMBNAIL_CACHE_COUNT);
		
		return gridCache;
	}
	
	static int getDynamicCacheSize() {
		
		int result = THUMBNAIL_CACHE_COUNT;
		
		String heapSize = get("dalvik.vm.heapgrowthlimit");
		
		if(StringUtil.isEmpty(heapSize)) {
			
			result = THUMBNAIL_CACHE_COUNT;
			
		} else {
			
			// Only the first run of digits is used, so "192m" gives 192 and selects 300, "64m"
			// selects 100 and "128m" selects 200.
			int extractedNumber = extractInt(heapSize);
			
			if(extractedNumber <= 64) {
				result = 100;
			} else if(extractedNumber <= 128) {
				result = 200;
			} else {
				result = 300;
			}
		}
		
		return result;
	}
	
	/**
	 * Reads a system property by calling the platform's SystemProperties.get through reflection;
	 * any failure yields an empty string.
	 */
	private static String get(String param) {
		
        String result = "";

        try {
        	
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            
            if(SystemProperties == null) {
            	result = "";
            }
            else {
            	
            	Method paramGet = SystemProperties.getDeclaredMethod("get", new Class<?>[] { String.class });
            	
            	if(paramGet == null) {
            		result = "";
            	}
            	else {
            		result = (String) paramGet.invoke(null, new Object[] { param });
            	}
            }
        }
        catch(Exception e) {
        	
        }
        
        return result;
    }
	
	private static int extractInt(String input) {
		
		Matcher matcher = Pattern.compile("\\d+").matcher(input);
		
		// Input with no digits at all throws NumberFormatException rather than returning a
		// default.
		if (!matcher.find()) {
			
			throw new NumberFormatException("For input string [" + input + "]");
		}
		
		return Integer.parseInt(matcher.group());
	}
}
