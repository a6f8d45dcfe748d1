package com.vallemex.tablet.db.cache;

/**
 * Cache key names; these fields are static but not final, so callers can reassign them.
 */
public class CacheConstants {

	/**
	 * Bandwidth cache key
	 */
	public static String BAND_KEY = "bandwidth";
	
	/**
	 * Disk cache key
	 */
	public static String DISK_KEY = "disk";
	
}
