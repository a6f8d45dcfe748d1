package com.vallemex.tablet.db.cache;

import com.vallemex.tablet.db.DBConstants;

/**
 * Schema names for the cache database; the version comes from DBConstants rather than being kept
 * here.
 */
public class CacheListConstants {

	/**
	 * DB Version 
	 */
	final static int DB_VERSION = DBConstants.DB_VERSION;
	/**
	 * DB name
	 */
	final static String DB_NAME = "com.vallemex.tablet.cache.db";
	/**
	 * Table information
	 */
	final static String TABLE_NAME = "META_DATA";
	
	/**
	 * column value - upper case
	 */
	final static String COLUMN_KEY = "KEY";
	final static String COLUMN_VALUE= "VALUE";
	final static String COLUMN_TIMESTAMP = "TIMESTAMP";
	
}
