/*
 * Reads this app's version name and checks whether another package is installed.
 */
package com.vallemex.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

public class PackageUtil {

	static String CNAME = PackageUtil.class.getSimpleName();
	/**
	 * Fallback returned when there is no Context or the package manager cannot find this package.
	 */
	static String v = "1.0.0";
	
	
	public static String version(Context ctx){
		
		String version = "";
		
		if ( ctx == null ){
			return v;
		} else{
			try {
				
				// Flag 0 requests only the basic package info, which is enough to read
				// versionName.
				PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
				
				version = info.versionName;
				
			} catch (NameNotFoundException e) {
				
				return v;
			}
			
		}
		
		return version;
	}
	
	/**
	 * Returns true when the package manager knows the package name and false when it throws
	 * NameNotFoundException.
	 */
	public static boolean isPackageInstalled(Context ctx, String packagename) {
	    try {
	        ctx.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (NameNotFoundException e) {
	        return false;
	    }
	}
}
