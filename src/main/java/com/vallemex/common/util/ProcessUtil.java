/*
 * Ends the current app process immediately.
 */
package com.vallemex.common.util;

import android.os.Process;

public class ProcessUtil {

	public static void kill(){
		Process.killProcess(Process.myPid());
	}
}
