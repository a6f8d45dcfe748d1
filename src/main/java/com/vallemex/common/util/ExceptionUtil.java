package com.vallemex.common.util;

import com.vallemex.android.lib.ZStackTracer;

public class ExceptionUtil {

	/**
	 * The stack trace of e as a string, for the log.
	 */
	public static String exception(Throwable e) {
		return ZStackTracer.toString(e);
	}
}
