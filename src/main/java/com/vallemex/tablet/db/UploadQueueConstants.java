/*
 * Names the upload queue database file, its table and its columns. It ties the queue's schema
 * version to DBConstants.DB_VERSION, so both databases upgrade together.
 */
package com.vallemex.tablet.db;

public class UploadQueueConstants {
	static final String DB_NAME = "com.vallemex.tablet.queue.db";
	
	static final String TABLE_NAME = "UPLOAD_QUEUE";
	
	static final String COLUMN_ID = "ID";
	static final String COLUMN_TYPE = "TYPE";
	
	static final String COLUMN_USERNAME = "USER_NAME";
	
	static final String COLUMN_FILENAME = "FILE_NAME";
	static final String COLUMN_FILE_FULL_PATH = "FILE_FULL_PATH";
	static final String COLUMN_DEST = "DEST";
	static final String COLUMN_MODIFIED = "MODIFIED";
	static final String COLUMN_SIZE = "SIZE";
	static final String COLUMN_STATUS = "STATUS";
	static final String COLUMN_INSERT_TIME = "INSERT_TIME";
	static final String COLUMN_COMPLETE_TIME = "COMPLETE_TIME";
	
	/**
	 * Sharing one version value means raising it resets this queue as well as the storage table.
	 */
	static final int DB_VERSION = DBConstants.DB_VERSION;
}
