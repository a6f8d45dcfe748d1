/*
 * Holds one UPLOAD_QUEUE row; UploadQueueDataSource fills and reads the public fields directly,
 * and toString prints all of them.
 */
package com.vallemex.tablet.db;

public class UploadQueueRecord {
	public long id = 0;
	/**
	 * Defaults apply until assigned: type 1, id 0, and status 0, which matches none of the STATUS
	 * values 1 to 3 that the data source filters on.
	 */
	public int type = 1;
	public String userName;
	public String fileName;
	public String fileFullPath;
	public String dest;
	public long modified;
	public long size;
	public int status = 0;
	public long insertTime;
	public long completeTime;

	private UploadQueueRecord() {
	}

	public static UploadQueueRecord newInstance() {
		return new UploadQueueRecord();
	}

	@Override
	public String toString() {
		return String
				.format("UploadQueueRecord [id=%s, type=%s, userName=%s, fileName=%s, fileFullPath=%s, dest=%s, modified=%s, size=%s, status=%s, insertTime=%s, completeTime=%s]",
						id, type, userName, fileName, fileFullPath, dest, modified, size, status,
						insertTime, completeTime);
	}

}
