/*
 * Reads and writes rows of the UPLOAD_QUEUE SQLite table through a helper from
 * UploadQueueDBHelper, copying each row into an UploadQueueRecord by column name. The list readers
 * pick one user's rows by STATUS (1 queued, 2 failed, 3 completed), newest first, capped at a row
 * limit. get, insert, update and delete each act on single rows. Every method opens the database
 * on entry and closes it, and any cursor, in a finally block, so nothing stays open between calls.
 */
package com.vallemex.tablet.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class UploadQueueDataSource {
	static String CNAME = UploadQueueDataSource.class.getSimpleName();

	/**
	 * Every query fetches these columns, and the readers look each one up by name with
	 * getColumnIndexOrThrow. A name missing here makes them throw IllegalArgumentException.
	 */
	static String[] COLUMN_ARRAY = {
	"ID",
			"TYPE",
			"USER_NAME",
			"FILE_NAME",
			"FILE_FULL_PATH",
			"DEST",
			"MODIFIED",
			"SIZE",
			"STATUS",
			"INSERT_TIME",
			"COMPLETE_TIME"
	};

	/**
	 * Passed as the ORDER BY text; DESC puts the largest timestamp first.
	 */
	static String ORDER_BY_INSERT_TIME = "INSERT_TIME DESC";
	static String ORDER_BY_COMPLETE_TIME = "COMPLETE_TIME DESC";
	/**
	 * Row cap for the fixed-limit queries. It is a string because SQLiteDatabase.query takes LIMIT
	 * as text.
	 */
	static String LIMIT = "20";

	private UploadQueueDBHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * Raw return of the latest insert, update or delete (row id or row count). Each of those
	 * methods also declares a local boolean named result that shadows this field.
	 */
	private long result;

	public static UploadQueueDataSource newInstance(Context ctx) {
		return new UploadQueueDataSource(ctx);
	}

	private UploadQueueDataSource(Context ctx) {
		dbHelper = UploadQueueDBHelper.newInstance(ctx);
	}

	/**
	 * Returns up to LIMIT rows of userName with STATUS 1, latest INSERT_TIME first, or an empty
	 * list when none match.
	 */
	public synchronized ArrayList<UploadQueueRecord> getQueuedList(String userName) throws Exception {
		ArrayList<UploadQueueRecord> qList = new ArrayList<UploadQueueRecord>();
		Cursor cursor = null;

		try {
			// status 1: queued
			String where = "USER_NAME=? and STATUS= 1";
			// String.valueOf turns a null userName into the text "null", so the bound argument is
			// that string rather than SQL NULL.
			String[] whereArgs = { String.valueOf(userName) };

			db = dbHelper.getReadableDatabase();
			cursor = db.query(true, "UPLOAD_QUEUE", COLUMN_ARRAY, where, whereArgs, null, null,
					ORDER_BY_INSERT_TIME, LIMIT);

			// Returning here still runs the finally block, so the database is closed.
			if (cursor == null)
				return qList;

			// moveToFirst is false on an empty result, which skips the loop. The do-while reads
			// the first row before moveToNext advances.
			if (cursor.moveToFirst()) {
				do {
					UploadQueueRecord record = UploadQueueRecord.newInstance();
					record.id = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
					record.type = cursor.getInt(cursor.getColumnIndexOrThrow("TYPE"));
					record.userName = cursor.getString(cursor.getColumnIndexOrThrow("USER_NAME"));
					record.fileName = cursor.getString(cursor.getColumnIndexOrThrow("FILE_NAME"));
					record.fileFullPath = cursor.getString(cursor
							.getColumnIndexOrThrow("FILE_FULL_PATH"));
					record.dest = cursor.getString(cursor.getColumnIndexOrThrow("DEST"));
					record.modified = cursor.getLong(cursor.getColumnIndexOrThrow("MODIFIED"));
					record.size = cursor.getLong(cursor.getColumnIndexOrThrow("SIZE"));
					record.status = cursor.getInt(cursor.getColumnIndexOrThrow("STATUS"));
					record.insertTime = cursor.getLong(cursor.getColumnIndexOrThrow("INSERT_TIME"));
					record.completeTime = cursor
							.getLong(cursor.getColumnIndexOrThrow("COMPLETE_TIME"));

					qList.add(record);
				} while (cursor.moveToNext());
			}
		} finally {
			// The cursor is closed before the database it reads from.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null)
				db.close();
		}

		return qList;
	}

	/**
	 * Same as getQueuedList but for STATUS 2 rows.
	 */
	public ArrayList<UploadQueueRecord> getFailedList(String userName) throws Exception {
		ArrayList<UploadQueueRecord> qList = new ArrayList<UploadQueueRecord>();
		Cursor cursor = null;

		try {
			// status 2: failed
			String where = "USER_NAME=? and STATUS= 2";
			String[] whereArgs = { String.valueOf(userName) };

			db = dbHelper.getReadableDatabase();
			cursor = db.query(true, "UPLOAD_QUEUE", COLUMN_ARRAY, where, whereArgs, null, null,
					ORDER_BY_INSERT_TIME, LIMIT);

			if (cursor == null)
				return qList;

			if (cursor.moveToFirst()) {
				do {
					UploadQueueRecord record = UploadQueueRecord.newInstance();
					record.id = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
					record.type = cursor.getInt(cursor.getColumnIndexOrThrow("TYPE"));
					record.userName = cursor.getString(cursor.getColumnIndexOrThrow("USER_NAME"));
					record.fileName = cursor.getString(cursor.getColumnIndexOrThrow("FILE_NAME"));
					record.fileFullPath = cursor.getString(cursor
							.getColumnIndexOrThrow("FILE_FULL_PATH"));
					record.dest = cursor.getString(cursor.getColumnIndexOrThrow("DEST"));
					record.modified = cursor.getLong(cursor.getColumnIndexOrThrow("MODIFIED"));
					record.size = cursor.getLong(cursor.getColumnIndexOrThrow("SIZE"));
					record.status = cursor.getInt(cursor.getColumnIndexOrThrow("STATUS"));
					record.insertTime = cursor.getLong(cursor.getColumnIndexOrThrow("INSERT_TIME"));
					record.completeTime = cursor
							.getLong(cursor.getColumnIndexOrThrow("COMPLETE_TIME"));

					qList.add(record);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null)
				db.close();
		}

		return qList;
	}

	/**
	 * Returns up to LIMIT STATUS 3 rows of userName whose COMPLETE_TIME falls in the hour before
	 * the call, latest completion first. For example, at 10,000,000 ms the cutoff is 6,400,000,
	 * and a row completed at 6,400,000 is excluded because the test is strictly greater.
	 */
	public ArrayList<UploadQueueRecord> getCompletedList(String userName) throws Exception {
		ArrayList<UploadQueueRecord> qList = new ArrayList<UploadQueueRecord>();
		Cursor cursor = null;

		try {
			// status 3: completed, only those completed within the last hour
			String where = "USER_NAME=? and STATUS= 3 and COMPLETE_TIME > "
					+ (System.currentTimeMillis() - 3600000L);
			String[] whereArgs = { String.valueOf(userName) };

			db = dbHelper.getReadableDatabase();
			cursor = db.query(true, "UPLOAD_QUEUE", COLUMN_ARRAY, where, whereArgs, null, null,
					ORDER_BY_COMPLETE_TIME, LIMIT);
			if (cursor == null)
				return qList;

			if (cursor.moveToFirst()) {
				do {
					UploadQueueRecord record = UploadQueueRecord.newInstance();
					record.id = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
					record.type = cursor.getInt(cursor.getColumnIndexOrThrow("TYPE"));
					record.userName = cursor.getString(cursor.getColumnIndexOrThrow("USER_NAME"));
					record.fileName = cursor.getString(cursor.getColumnIndexOrThrow("FILE_NAME"));
					record.fileFullPath = cursor.getString(cursor
							.getColumnIndexOrThrow("FILE_FULL_PATH"));
					record.dest = cursor.getString(cursor.getColumnIndexOrThrow("DEST"));
					record.modified = cursor.getLong(cursor.getColumnIndexOrThrow("MODIFIED"));
					record.size = cursor.getLong(cursor.getColumnIndexOrThrow("SIZE"));
					record.status = cursor.getInt(cursor.getColumnIndexOrThrow("STATUS"));
					record.insertTime = cursor.getLong(cursor.getColumnIndexOrThrow("INSERT_TIME"));
					record.completeTime = cursor
							.getLong(cursor.getColumnIndexOrThrow("COMPLETE_TIME"));

					qList.add(record);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null)
				db.close();
		}

		return qList;
	}

	/**
	 * Same filter without the one-hour window, capped at the caller's size. For example, 5 becomes
	 * LIMIT "5" and 0 returns no rows; in SQLite a negative LIMIT means no cap.
	 */
	public ArrayList<UploadQueueRecord> getCompletedList(String userName, int size) throws Exception {
		ArrayList<UploadQueueRecord> qList = new ArrayList<UploadQueueRecord>();
		Cursor cursor = null;

		try {
			String where = "USER_NAME=? and STATUS= 3";
			String[] whereArgs = { String.valueOf(userName) };

			db = dbHelper.getReadableDatabase();
			cursor = db.query(true, "UPLOAD_QUEUE", COLUMN_ARRAY, where, whereArgs, null, null,
					ORDER_BY_COMPLETE_TIME, String.valueOf(size));
			if (cursor == null)
				return qList;

			if (cursor.moveToFirst()) {
				do {
					UploadQueueRecord record = UploadQueueRecord.newInstance();
					record.id = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
					record.type = cursor.getInt(cursor.getColumnIndexOrThrow("TYPE"));
					record.userName = cursor.getString(cursor.getColumnIndexOrThrow("USER_NAME"));
					record.fileName = cursor.getString(cursor.getColumnIndexOrThrow("FILE_NAME"));
					record.fileFullPath = cursor.getString(cursor
							.getColumnIndexOrThrow("FILE_FULL_PATH"));
					record.dest = cursor.getString(cursor.getColumnIndexOrThrow("DEST"));
					record.modified = cursor.getLong(cursor.getColumnIndexOrThrow("MODIFIED"));
					record.size = cursor.getLong(cursor.getColumnIndexOrThrow("SIZE"));
					record.status = cursor.getInt(cursor.getColumnIndexOrThrow("STATUS"));
					record.insertTime = cursor.getLong(cursor.getColumnIndexOrThrow("INSERT_TIME"));
					record.completeTime = cursor
							.getLong(cursor.getColumnIndexOrThrow("COMPLETE_TIME"));

					qList.add(record);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null)
				db.close();
		}

		return qList;
	}

	/**
	 * Returns the row whose ID equals id, or null when none exists. The id is joined into the
	 * WHERE text instead of being bound, and only the first row of the result is read.
	 */
	public UploadQueueRecord get(long id) throws Exception {
		UploadQueueRecord record = null;
		Cursor cursor = null;

		try {
			String where = "ID= " + id;

			db = dbHelper.getWritableDatabase();
			cursor = db.query(true, "UPLOAD_QUEUE", COLUMN_ARRAY, where, null, null, null, null, null);
			if (cursor == null)
				return record;

			if (cursor.moveToFirst()) {
				record = UploadQueueRecord.newInstance();
				record.id = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
				record.type = cursor.getInt(cursor.getColumnIndexOrThrow("TYPE"));
				record.userName = cursor.getString(cursor.getColumnIndexOrThrow("USER_NAME"));
				record.fileName = cursor.getString(cursor.getColumnIndexOrThrow("FILE_NAME"));
				record.fileFullPath = cursor.getString(cursor
						.getColumnIndexOrThrow("FILE_FULL_PATH"));
				record.dest = cursor.getString(cursor.getColumnIndexOrThrow("DEST"));
				record.modified = cursor.getLong(cursor.getColumnIndexOrThrow("MODIFIED"));
				record.size = cursor.getLong(cursor.getColumnIndexOrThrow("SIZE"));
				record.status = cursor.getInt(cursor.getColumnIndexOrThrow("STATUS"));
				record.insertTime = cursor.getLong(cursor.getColumnIndexOrThrow("INSERT_TIME"));
				record.completeTime = cursor.getLong(cursor
						.getColumnIndexOrThrow("COMPLETE_TIME"));
			}
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null)
				db.close();
		}

		return record;
	}

	/**
	 * Copies every field except id, so ID gets whatever value the table assigns. Returns true when
	 * SQLiteDatabase.insert gives a positive row id; it gives -1 on failure. A null record returns
	 * false without opening the database.
	 */
	public synchronized boolean insert(UploadQueueRecord record) throws Exception {
		boolean result = false;

		if (record != null) {
			ContentValues values = new ContentValues();
			values.put("TYPE", record.type);
			values.put("USER_NAME", record.userName);
			values.put("FILE_NAME", record.fileName);
			values.put("FILE_FULL_PATH", record.fileFullPath);
			values.put("DEST", record.dest);
			values.put("MODIFIED", record.modified);
			values.put("SIZE", record.size);
			values.put("STATUS", record.status);
			values.put("INSERT_TIME", record.insertTime);
			values.put("COMPLETE_TIME", record.completeTime);

			try {
				db = dbHelper.getWritableDatabase();

				this.result = db.insert("UPLOAD_QUEUE", null, values);
				if (this.result > 0) {
					result = true;
				}
			} finally {
				if (db != null)
					db.close();
			}
		}

		return result;
	}

	/**
	 * Finds rows by FILE_NAME, FILE_FULL_PATH, DEST and INSERT_TIME, not by ID, and rewrites every
	 * matching row. The matched values are written back unchanged, so in effect only STATUS and
	 * COMPLETE_TIME change, and TYPE, USER_NAME, MODIFIED and SIZE stay untouched. Returns true
	 * when at least one row changed.
	 */
	public synchronized boolean update(UploadQueueRecord record) throws Exception {
		boolean result = false;
		String where;

		if (record != null) {
			ContentValues values = new ContentValues();
			values.put("FILE_NAME", record.fileName);
			values.put("FILE_FULL_PATH", record.fileFullPath);
			values.put("DEST", record.dest);
			values.put("STATUS", record.status);
			values.put("INSERT_TIME", record.insertTime);
			values.put("COMPLETE_TIME", record.completeTime);

			try {
				db = dbHelper.getWritableDatabase();

				where = "FILE_NAME=? and FILE_FULL_PATH= ? and DEST=? and INSERT_TIME=" + record.insertTime;
				// A null field becomes the text "null", so it matches only a stored "null" string
				// and never a NULL column.
				String[] whereArgs = { String.valueOf(record.fileName), String.valueOf(record.fileFullPath),
						String.valueOf(record.dest) };

				this.result = db.update("UPLOAD_QUEUE", values, where, whereArgs);
				if (this.result > 0) {
					result = true;
				}
			} finally {
				if (db != null)
					db.close();
			}
		}
		return result;
	}

	/**
	 * Removes the row with this ID and returns true only when SQLite reports at least one deleted
	 * row.
	 */
	public synchronized boolean delete(long id) throws Exception {
		boolean result = false;
		String where = "ID = " + id;
		try {
			db = dbHelper.getWritableDatabase();
			this.result = db.delete("UPLOAD_QUEUE", where, null);
			if (this.result > 0) {
				result = true;
			}
		} finally {
			if (db != null)
				db.close();
		}
		return result;
	}
}
