/*
 * True only when external storage is mounted for reading and writing; a read-only mount gives
 * false.
 */
package com.vallemex.common.util;

import android.os.Environment;

public class SDCardUtil {
	public static boolean isMounted(){
		return Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED );
	}
}
