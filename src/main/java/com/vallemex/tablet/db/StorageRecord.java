package com.vallemex.tablet.db;

/**
 * One row of the STORAGE table: a key, its value and when it was written (currentTimeMillis).
 */
public class StorageRecord {
	public String key;
	public String value;
	public long timestamp;

	private StorageRecord() {
	}

	public static StorageRecord create(String key, String value, long timestamp) {
		StorageRecord record = new StorageRecord();
		record.key = key;
		record.value = value;
		record.timestamp = timestamp;
		return record;
	}
}
