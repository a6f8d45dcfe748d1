/*
 * Creates the upload queue table from the names in UploadQueueConstants and rebuilds it when the
 * version changes. Instances come only from newInstance, which fixes the file name and version and
 * passes no cursor factory. The framework then calls onCreate on first open and onUpgrade when the
 * stored version is older.
 */
package com.vallemex.tablet.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UploadQueueDBHelper extends SQLiteOpenHelper{
	
	static final String TAG = UploadQueueDBHelper.class.getSimpleName();
	
	public String fileName;
	public String fileFullPath;
	public long modified;
	public long size;
	public String dest;
	/**
	 * Starts at 1 for each new instance.
	 */
	public int type = 1;
	
	private UploadQueueDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public static UploadQueueDBHelper newInstance(Context context) {
		return new UploadQueueDBHelper(context, UploadQueueConstants.DB_NAME, null, 
				UploadQueueConstants.DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column except ID and USER_NAME is NOT NULL with no default, so an insert must
		// supply a value for each of them.
		String dbSQL = "CREATE TABLE '"+UploadQueueConstants.TABLE_NAME+"' " 
		+"('"+UploadQueueConstants.COLUMN_ID+"' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE  DEFAULT 0," 
		+" '"+UploadQueueConstants.COLUMN_TYPE+"' INTEGER NOT NULL, '"+UploadQueueConstants.COLUMN_USERNAME+"' TEXT NULL,"
		+" '"+UploadQueueConstants.COLUMN_FILENAME+"' TEXT NOT NULL, '"+UploadQueueConstants.COLUMN_FILE_FULL_PATH+"' TEXT NOT NULL,"
		+" '"+UploadQueueConstants.COLUMN_DEST+"' TEXT NOT NULL,"
		+" '"+UploadQueueConstants.COLUMN_MODIFIED+"' INTEGER NOT NULL,"
		+" '"+UploadQueueConstants.COLUMN_SIZE+"' INTEGER NOT NULL,"
		+" '"+UploadQueueConstants.COLUMN_STATUS+"' INTEGER NOT NULL,"
		+" '"+UploadQueueConstants.COLUMN_INSERT_TIME+"' INTEGER NOT NULL,"
		+" '"+UploadQueueConstants.COLUMN_COMPLETE_TIME+"' INTEGER NOT NULL"
		+" );";
		
		db.execSQL(dbSQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping the table discards every queued or completed upload entry whenever the shared
		// version rises, and onCreate then rebuilds it empty.
		db.execSQL("drop table if exists "+UploadQueueConstants.TABLE_NAME);
		onCreate(db);
	}

}
