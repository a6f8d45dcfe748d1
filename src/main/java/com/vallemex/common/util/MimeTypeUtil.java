/*
 * Resolves a file extension to a MIME type and asks the package manager whether any installed
 * activity can view that type.
 */
package com.vallemex.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.webkit.MimeTypeMap;

import java.util.List;

public class MimeTypeUtil {
	
	static final String HWP_MIME_TYPE = "application/hwp";
	
	static final String CNAME = MimeTypeUtil.class.getSimpleName();
	
	public static String getMimeType(String fileExtension){
		
		if (StringUtil.isEmpty(fileExtension))
			return "";
		
		// "hwp" is answered here before the platform map is consulted, with the extension compared
		// case-insensitively.
		if ("hwp".equals(fileExtension.toLowerCase())) 
			return HWP_MIME_TYPE;
		
		// MimeTypeMap returns null for an extension it does not know.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension( fileExtension.toLowerCase() );
	}
	
	/**
	 * True only when a MIME type is found and at least one activity accepts ACTION_VIEW for it; an
	 * empty extension gives false without a query.
	 */
	public static boolean isOpenableType(Context c, String fileExtension){
		
		boolean result = false;
		
		String mimeType = getMimeType(fileExtension);
		
		if (! StringUtil.isEmpty(mimeType)){
			PackageManager packageManager = c.getPackageManager();
			Intent testIntent = new Intent(Intent.ACTION_VIEW);
			testIntent.setType(mimeType);
			
			// MATCH_DEFAULT_ONLY limits the result to activities that can be launched by an
			// implicit intent.
			List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
			
			result = (list.size() > 0);
		}
		
		return result;
	}
}
