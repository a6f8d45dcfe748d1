/*
 * Maps a cloud service name to the drawable resource id of its icon. A static block fills one
 * shared map once, including a fallback entry stored under defaultKey. getServiceIconID lowercases
 * the given name before looking it up, and falls back to that entry when the name is empty or is
 * not a key.
 */
package com.vallemex.tablet.adapter.view;

import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.R;

import java.util.HashMap;

public class CloudViewUtil {
	/**
	 * Keys are all lowercase, because the lookup lowercases the name before checking the map.
	 */
	static HashMap<String, Integer> serviceMap = new HashMap<String, Integer>();
	static String defaultKey = "default";
	
	static {
		serviceMap.put("mystorage", R.drawable.services_mystorage_hard_38);
		serviceMap.put("boxnet",R.drawable.services_box_hard_38 );
		serviceMap.put("dropbox",R.drawable.services_dropbox_hard_38 );
		serviceMap.put("evernote",R.drawable.services_evernote_hard_38 );
		serviceMap.put("facebook",R.drawable.services_facebook_hard_38 );
		serviceMap.put("flickr",R.drawable.services_flickr_hard_38 );
		serviceMap.put("google",R.drawable.services_google_drive_hard_38 );
		serviceMap.put("instagram",R.drawable.services_instagram_hard_38 );
		serviceMap.put("picasaweb", R.drawable.services_picasa_hard_38);
		serviceMap.put("photobucket", R.drawable.services_photobucket_hard_38);
		serviceMap.put("sugarsync",R.drawable.services_sugar_hard_38);
		serviceMap.put("skydrive", R.drawable.services_skydrive_hard_38);
		serviceMap.put("recood", R.drawable.services_recood_hard_38);
		serviceMap.put("4shared", R.drawable.services_4shared_hard_38);
		serviceMap.put("copycom", R.drawable.services_copy_hard_38);
		serviceMap.put("bitcasa", R.drawable.services_bitcasa_hard_38);
		serviceMap.put("yandex", R.drawable.services_yandex_hard_38);
		serviceMap.put("clouddrive", R.drawable.services_amazon_hard_38);
		
		serviceMap.put(defaultKey, R.drawable.services_default_hard_38);
	}
	
	
	/**
	 * Example: "DropBox" becomes "dropbox" and gets its icon, while "ftp" is not a key and gets
	 * the default icon. The map's Integer is unboxed on return, so the default entry put in the
	 * static block is what keeps the fallback paths from failing.
	 */
	public static int getServiceIconID(String name) {
		if (StringUtil.isEmpty(name)) {
			return serviceMap.get(defaultKey);
		}
		
		String key = name.toLowerCase();
		
		if (serviceMap.containsKey(key)) {
			return serviceMap.get(key);
		} else {
			return serviceMap.get(defaultKey);
		}
	}
}
