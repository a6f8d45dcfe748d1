package com.vallemex.tablet.util;

import android.Manifest;
import android.content.pm.PackageManager;

/**
 * <pre>
 *      Permission utility
 *      
 * </pre>
 */
public class PermissionUtil {
	/**
	 * Storage Permissions variables
	 */
	static private String[] PERMISSIONS = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Checks whether every requested permission was granted
     *
     * @param grantResults
     */
    public static boolean verifyPermissions(int[] grantResults) {

    	// An empty result array counts as not granted. Otherwise a single non-granted entry makes
    	// the whole check fail.
    	boolean result = false;
    	
        if (grantResults.length >= 1) {
            for (int result1 : grantResults) {
                if (result1 != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            
            result = true;
        }
        
        return result;
    }
}
