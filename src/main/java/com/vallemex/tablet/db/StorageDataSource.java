/*
 * Reads and writes string values by key in the storage table through StorageDBHelper, and stamps
 * each write with the current time in milliseconds. Every method is synchronized; it opens the
 * database, runs one statement and closes it again in finally, so no connection stays open between
 * calls. Exceptions are caught and dropped. select then returns null, and a failed write reports
 * nothing to its caller.
 */
package com.vallemex.tablet.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class StorageDataSource {
  // Database fields
  private SQLiteDatabase db;
  private StorageDBHelper dbHelper;
  private int result;
  
  static String CNAME = StorageDataSource.class.getSimpleName();
  
  private StorageDataSource(Context context) {
	  dbHelper = new StorageDBHelper(context);
  }

  public static StorageDataSource create(Context c) {
	  return new StorageDataSource(c);
  }
  
  /**
   * Returns the first row whose key matches, or null when no row matches or the query throws. The
   * query has no ordering, so with duplicate keys it does not fix which row comes first.
   */
  public synchronized StorageRecord select (String key) {
	  Cursor cursor = null;
	  try{
		  db = dbHelper.getReadableDatabase();
		  cursor = db.query(StorageDBHelper.TABLE_STORAGE,
			        new String[] { StorageDBHelper.COLUMN_STORAGE_KEY, 
			  				  		StorageDBHelper.COLUMN_STORAGE_VALUE, 
			  				  		StorageDBHelper.COLUMN_STORAGE_TIMESTAMP }, 
			  				  		StorageDBHelper.COLUMN_STORAGE_KEY + " = ?", 
			  				  		new String[]{key}, null, null, null, null);
		  
		  if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();  
			// Columns come back in the projection order above: key, value, timestamp.
			return StorageRecord.create(cursor.getString(0), cursor.getString(1), cursor.getLong(2));
		  }
	  } catch (Exception e) {
	  } finally {
		  if (cursor != null) {
			  cursor.close();
		  }
			  
		  if (db != null) {
			db.close();
		  }
	  }
		
	  return null;
  }
  
  /**
   * Adds a new row without checking for an existing one, so two calls with the same key leave two
   * rows; update is what changes a stored value.
   */
  public synchronized void insert (String key, String value) {
	  ContentValues values = new ContentValues();
	  
	  values.put(StorageDBHelper.COLUMN_STORAGE_KEY, key);
	  values.put(StorageDBHelper.COLUMN_STORAGE_VALUE, value);
	  values.put(StorageDBHelper.COLUMN_STORAGE_TIMESTAMP, System.currentTimeMillis());
	  
	  try{
		  db = dbHelper.getWritableDatabase();
		  db.insert(StorageDBHelper.TABLE_STORAGE, null, values);
	  } catch (Exception e) {
	  } finally {
		  if (db != null) {
			db.close();
		  }
	  }
  }
  
  /**
   * Rewrites the value and timestamp of every row with this key, storing the changed-row count in
   * result. If no row matches, nothing is added, so the key must have been inserted first.
   */
  public synchronized void update (String key, String value) {
	  ContentValues values = new ContentValues();
	  
	  values.put(StorageDBHelper.COLUMN_STORAGE_KEY, key);
	  values.put(StorageDBHelper.COLUMN_STORAGE_VALUE, value);
	  values.put(StorageDBHelper.COLUMN_STORAGE_TIMESTAMP, System.currentTimeMillis());
	  
	  try{
		  db = dbHelper.getWritableDatabase();
		  result = db.update(StorageDBHelper.TABLE_STORAGE, 
				  				values,
				  				StorageDBHelper.COLUMN_STORAGE_KEY + " = ?", 
				  		  		new String[]{key});
	  } catch (Exception e) {
	  } finally {
		  if (db != null) {
			db.close();
		  }
	  }
  }
  
  /**
   * Removes every row with this key. The number of rows removed is stored in result, and it is 0
   * when the key was absent.
   */
  public synchronized void delete (String key) {
	  try{
		  db = dbHelper.getWritableDatabase();
		  result = db.delete(StorageDBHelper.TABLE_STORAGE, 
				  				StorageDBHelper.COLUMN_STORAGE_KEY + " = ?", 
				  		  		new String[]{key});
	  } catch (Exception e) {
	  } finally {
		  if (db != null) {
			db.close();
		  }
	  }
  }
}
