/*
 * Holds the schema version that both database helpers read, plus two key strings.
 */
package com.vallemex.tablet.db;

public class DBConstants {
	/**
	 * Both helpers pass this as their version, so raising it runs onUpgrade in each, and each one
	 * drops its table.
	 */
	public static int DB_VERSION = 11;
	
	public static String DISK_KEY = "disk";
	public static String BAND_KEY = "bandwidth";
}
