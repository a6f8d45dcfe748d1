/*
 * Looks up a service drawable by exact, case-sensitive service name, using a table filled once at
 * class load, and falls back to services_default_hard_38 for anything else.
 */
package com.vallemex.tablet.util;

import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceIconUtil {

	static Map<String, Integer> iMap = new ConcurrentHashMap<String, Integer>();
	static {
		iMap.put("MyStorage", R.drawable.services_mystorage_hard_38);
		iMap.put("BoxNet", R.drawable.services_box_hard_38);
		iMap.put("Dropbox", R.drawable.services_dropbox_hard_38);
		iMap.put("Evernote", R.drawable.services_evernote_hard_38);
		iMap.put("Facebook", R.drawable.services_facebook_hard_38);
		iMap.put("Flickr", R.drawable.services_flickr_hard_38);
		iMap.put("Google", R.drawable.services_google_drive_hard_38);
		iMap.put("Instagram", R.drawable.services_instagram_hard_38);
		iMap.put("Photobucket", R.drawable.services_photobucket_hard_38);
		iMap.put("Picasaweb", R.drawable.services_picasa_hard_38);
		iMap.put("Recood", R.drawable.services_recood_hard_38);
		iMap.put("SkyDrive", R.drawable.services_skydrive_hard_38);
		iMap.put("4shared", R.drawable.services_4shared_hard_38);
		iMap.put("SugarSync", R.drawable.services_sugar_hard_38);
	}

	/**
	 * Null or empty names, and names not in iMap such as a lowercase "dropbox", all return
	 * services_default_hard_38.
	 */
	public static int drawableID(String serviceName) {

		return StringUtil.isEmpty(serviceName) ? R.drawable.services_default_hard_38 : iMap.containsKey(serviceName) ? iMap
				.get(serviceName) : R.drawable.services_default_hard_38;
	}

}
