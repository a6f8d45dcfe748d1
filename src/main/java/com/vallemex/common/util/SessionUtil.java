/*
 * Tracks one process-wide session that expires 30 minutes after class load or after the last
 * renew.
 */
package com.vallemex.common.util;

public class SessionUtil {
	
	static long SESSION_TIMESTAMP = System.currentTimeMillis();
	static long SESSION_TIMEOUT  = 30 * 60 * 1000;
	
	public static void renew(){
		SESSION_TIMESTAMP = System.currentTimeMillis();
	}
	
	public static boolean isExpired(){
		long now = System.currentTimeMillis();
		
		long variation = now - SESSION_TIMESTAMP;
		
		// For example, 30 minutes exactly after renew is not expired yet; one millisecond later it
		// is.
		return ( (variation - SESSION_TIMEOUT) > 0 );
	}
}
