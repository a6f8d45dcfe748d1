/*
 * Holds three public static boolean flags, all false at start. Any code in the process can read
 * and set them directly.
 */
package com.vallemex.tablet;

public class UpdateChecker {
	public static boolean isUpdate = false;
	public static boolean isGridUpdate = false;
	public static boolean isUpdateDownloaded = false;
}
