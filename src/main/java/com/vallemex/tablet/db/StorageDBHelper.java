/*
 * Opens and versions a SQLite file that holds one key/value table with a timestamp column. The
 * framework calls onCreate the first time the file is opened. It calls onUpgrade when the stored
 * version is older than DBConstants.DB_VERSION.
 */
package com.vallemex.tablet.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StorageDBHelper extends SQLiteOpenHelper {

	public static final String TABLE_STORAGE = "STORAGE";
    public static final String COLUMN_STORAGE_KEY = "STORAGE_KEY";
    public static final String COLUMN_STORAGE_VALUE = "STORAGE_VALUE";
    public static final String COLUMN_STORAGE_TIMESTAMP = "STORAGE_TIMESTAMP";
    
    static String CNAME = StorageDBHelper.class.getSimpleName();
	
	static final String DATABASE_NAME = "com.vallemex.tablet.storage.db";
	static final int DATABASE_VERSION = DBConstants.DB_VERSION;
    
    /**
     * The key column has no unique or primary key constraint, so the table itself does not stop
     * one key from appearing in several rows.
     */
    static final String DATABASE_CREATE =
    		"CREATE TABLE " + 
            TABLE_STORAGE + "(" 
            + COLUMN_STORAGE_KEY + " TEXT NOT NULL, " 
            + COLUMN_STORAGE_VALUE + " TEXT NOT NULL, " 
        	+ COLUMN_STORAGE_TIMESTAMP + " DOUBLE NOT NULL"
            + " );";
    
	public StorageDBHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		  // An upgrade keeps no data. The table is dropped and rebuilt empty, so every stored key
		  // is lost whenever DB_VERSION rises.
		  db.execSQL("DROP TABLE IF EXISTS " + TABLE_STORAGE);
		  onCreate(db);
	}

}
