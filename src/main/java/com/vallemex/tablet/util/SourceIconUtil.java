/*
 * Maps a service name to its source drawable through one table filled at class load. The two
 * lookup methods differ only in what an empty name returns.
 */
package com.vallemex.tablet.util;

import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SourceIconUtil {

	/**
	 * Keys are matched exactly and case-sensitively. Besides the names ServiceIconUtil knows, this
	 * table also holds Copycom, Bitcasa and Yandex.
	 */
	static Map<String, Integer> sources = new ConcurrentHashMap<String, Integer>();
	static {
		sources.put("MyStorage", R.drawable.sources_zero_32);
		sources.put("BoxNet", R.drawable.sources_boxnet_32);
		sources.put("Dropbox", R.drawable.sources_dropbox_32);
		sources.put("Evernote", R.drawable.sources_evernote_32);
		sources.put("Facebook", R.drawable.sources_facebook_32);
		sources.put("Flickr", R.drawable.sources_flikr_32);
		sources.put("Google", R.drawable.sources_google_32);
		sources.put("Instagram", R.drawable.sources_instagram_32);
		sources.put("Photobucket", R.drawable.sources_photobucket_32);
		sources.put("Picasaweb", R.drawable.sources_picasa_32);
		sources.put("Recood", R.drawable.sources_recood_32);
		sources.put("SkyDrive", R.drawable.sources_skydrive_32);
		sources.put("4shared", R.drawable.sources_4shared_32);
		sources.put("SugarSync", R.drawable.sources_sugarsync_32);
		
		sources.put("Copycom", R.drawable.sources_copy_32);
		sources.put("Bitcasa", R.drawable.sources_bitcasa_32);
		sources.put("Yandex", R.drawable.sources_yandex_32);
	}

	/**
	 * Empty names and unknown names both yield sources_default_32.
	 */
	public static int drawableID(String serviceName) {

		return StringUtil.isEmpty(serviceName) ? R.drawable.sources_default_32 : sources.containsKey(serviceName)? sources
				.get(serviceName) : R.drawable.sources_default_32;
	}
	
	/**
	 * An empty name yields source_warning_32, but a non-empty unknown name still yields
	 * sources_default_32, so callers can tell a missing name from an unlisted one.
	 */
	public static int drawableSourceID(String serviceName) {

		return StringUtil.isEmpty(serviceName) ? R.drawable.source_warning_32 : sources.containsKey(serviceName) ? sources
				.get(serviceName) : R.drawable.sources_default_32;
	}
}
