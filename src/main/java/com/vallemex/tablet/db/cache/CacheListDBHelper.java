package com.vallemex.tablet.db.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the cache database that ServerListDataSource reads and writes.
 */
class CacheListDBHelper extends SQLiteOpenHelper {

	private CacheListDBHelper(Context context) {
		super(context, CacheListConstants.DB_NAME, null, CacheListConstants.DB_VERSION);
	}

	static CacheListDBHelper newInstance(Context context) {
		return new CacheListDBHelper(context);
	}

	/**
	 * One text row per key; the timestamp is currentTimeMillis written as text. KEY is unique, as
	 * ServerListDataSource updates by key before it inserts.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE '" + CacheListConstants.TABLE_NAME + "' ("
				+ "'" + CacheListConstants.COLUMN_KEY + "' TEXT NOT NULL UNIQUE,"
				+ " '" + CacheListConstants.COLUMN_VALUE + "' TEXT,"
				+ " '" + CacheListConstants.COLUMN_TIMESTAMP + "' TEXT"
				+ " );");
	}

	/**
	 * An upgrade drops the cached lists; they are fetched again from the server.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists " + CacheListConstants.TABLE_NAME);
		onCreate(db);
	}
}
