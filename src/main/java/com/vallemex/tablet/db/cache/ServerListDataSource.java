/*
 * Reads and writes key, value and timestamp rows in the META_DATA table and passes them in and out
 * as CacheRecord objects. Each public method is synchronized, opens its own database handle into
 * the shared db field and closes it in a finally block, so no connection stays open between calls.
 * insertOrUpdate tries an update first and inserts only when no row matched.
 */
package com.vallemex.tablet.db.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ServerListDataSource {

	static String CNAME = ServerListDataSource.class.getSimpleName();
	
	static String[] COLUMN_ARRAY = new String[] { CacheListConstants.COLUMN_KEY, CacheListConstants.COLUMN_VALUE, CacheListConstants.COLUMN_TIMESTAMP}; 

	/**
	 * Shared by every method; because the methods are synchronized, one call on this instance
	 * cannot replace or close the handle while another call is still using it.
	 */
	private SQLiteDatabase db;
	private CacheListDBHelper dbHelper;
	/**
	 * Holds the last row count or row id from update, insert or delete, and is only read inside
	 * the method that set it.
	 */
	private long result;

	/**
	 * Generate ServerListDataSource
	 * @return
	 */
	public static ServerListDataSource newInstance(Context ctx) {
		return new ServerListDataSource(ctx);
	}
	
	private ServerListDataSource(Context ctx) {
		dbHelper = CacheListDBHelper.newInstance(ctx);
	}

	/**
	 * get cache record
	 * @param key   key
	 * @return    CacheRecord, or null if not found
	 * @throws Exception
	 */
	public synchronized CacheRecord get(String key) throws Exception {
		
		CacheRecord record = null;
		Cursor cursor = null;
		
		try {
			
			String sql = null;
			
			sql = CacheListConstants.COLUMN_KEY + "=?";
			
			db = dbHelper.getReadableDatabase();
			// This is a distinct query on KEY; String.valueOf turns a null key into the text
			// "null", so a null key is compared as that text rather than as SQL NULL.
			cursor = db.query(true, CacheListConstants.TABLE_NAME, COLUMN_ARRAY, sql, new String[] { String.valueOf(key) }, null, null, null, null);
			
			if ( cursor == null ) {
				return record;
			}
			
			if (!cursor.moveToFirst()) {
				return record;
			}
			
			// Only the first row is read; if several rows share the key, the rest are ignored.
			record = CacheRecord.newInstance();
			record.key = cursor.getString(cursor.getColumnIndexOrThrow(CacheListConstants.COLUMN_KEY));
			record.value = cursor.getString(cursor.getColumnIndexOrThrow(CacheListConstants.COLUMN_VALUE));
			record.timestamp = cursor.getString(cursor.getColumnIndexOrThrow(CacheListConstants.COLUMN_TIMESTAMP));
			
			return record;
			
		} finally {
			// Runs on every exit, including the early null returns and thrown exceptions, so
			// neither the cursor nor the database is left open.
			if( cursor != null && ! cursor.isClosed() ) {
				cursor.close();
			}
			if ( db != null ) {
				db.close();
			}
		}
	}

	/**
	 * insert or update entity
	 * @param record CacheRecord
	 * @return true/false
	 * @throws Exception
	 */
	public synchronized boolean insertOrUpdate(CacheRecord record) throws Exception {
		
		if(record == null) {
			return false;
		}
		
		ContentValues values = new ContentValues();
		values.put(CacheListConstants.COLUMN_KEY, record.key);
        values.put(CacheListConstants.COLUMN_VALUE, record.value);
        values.put(CacheListConstants.COLUMN_TIMESTAMP, record.timestamp);
        
        try {
	        
	        db = dbHelper.getWritableDatabase();
			
            String sql = null;
			
			sql = CacheListConstants.COLUMN_KEY + "=?";
			// The update runs first and returns the number of changed rows, so 0 means the key is
			// not stored yet.
			result = db.update(CacheListConstants.TABLE_NAME, values, sql, new String[] { String.valueOf(record.key) });
	        
	        if ( result > 0 ) {
	        	return true;
	        } else {
	        	
	        	// insert returns the new row id, or -1 on failure, so only a positive id counts as
	        	// success.
	        	result = db.insert(CacheListConstants.TABLE_NAME, null, values);
	        	
	        	if ( result > 0 ) {
	        		return true;
	        	}
	        	
	        	return false;
	        }
        } finally {
        	if ( db != null ) {
        		db.close();
        	}
        }
	}
	
	/**
	 * update entity
	 * @param record CacheRecord
	 * @return true/false
	 * @throws Exception
	 */
	public synchronized boolean update(CacheRecord record) throws Exception {
		
		if(record == null)
			return false;

		ContentValues values = new ContentValues();
		values.put(CacheListConstants.COLUMN_KEY, record.key);
        values.put(CacheListConstants.COLUMN_VALUE, record.value);
        values.put(CacheListConstants.COLUMN_TIMESTAMP, record.timestamp);
        
        try {
	        db = dbHelper.getWritableDatabase();
			
            String sql = null;
			
			sql = CacheListConstants.COLUMN_KEY + "=?";
			// Unlike insertOrUpdate, a missing key returns false and no row is added.
			result = db.update(CacheListConstants.TABLE_NAME, values, sql, new String[] { String.valueOf(record.key) });
	        
	        if ( result > 0 ) {
	        	return true;
	        } else {
	        	return false;
	        }
        } finally {
        	if ( db != null ) {
        		db.close();
        	}
        }
	}
	
	/**
	 * Delete information
	 * @param key
	 * @return true if a row was deleted
	 * @throws Exception
	 */
	public synchronized boolean delete(String key) throws Exception {
		
		try {
			
			db = dbHelper.getWritableDatabase();
			// Removes every row with this key and returns true when at least one row was removed.
			result = db.delete(CacheListConstants.TABLE_NAME, CacheListConstants.COLUMN_KEY + " = ?", new String[] { String.valueOf(key) });
			if(result > 0) {
				return true;
			} else {
				return false;
			}
			
		} finally {
			if ( db != null ) {
				db.close();
			}
		}
	}
}
