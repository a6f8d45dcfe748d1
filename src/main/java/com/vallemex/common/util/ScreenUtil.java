/*
 * Chooses a WebView zoom density from the screen density, which is read once and kept in a static
 * field.
 */
package com.vallemex.common.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

public class ScreenUtil {
	/**
	 * 0 means not yet measured, and the first call to getZoomDensity sets it; the value then stays
	 * for the life of the process.
	 */
	static int deviceDpi = 0; 
	
	public static WebSettings.ZoomDensity getZoomDensity(Activity activity){
		if ( deviceDpi == 0 ){
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			deviceDpi = metrics.densityDpi;
		}
		
		// For example 120 dpi gives CLOSE, 160 dpi gives MEDIUM, and 240 dpi gives FAR.
		if ( deviceDpi <= DisplayMetrics.DENSITY_LOW){
			return WebSettings.ZoomDensity.CLOSE;
		} else if (deviceDpi <= DisplayMetrics.DENSITY_MEDIUM){
			return WebSettings.ZoomDensity.MEDIUM; 
		} else{
			return WebSettings.ZoomDensity.FAR;
		}
	}
}
