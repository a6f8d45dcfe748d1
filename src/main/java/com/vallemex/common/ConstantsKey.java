/*
 * Names the SharedPreferences keys under which the app stores its session, account, server and UI
 * settings, plus the HTTP header that carries the session id. Changing a key string makes values
 * saved under the old key unreadable.
 */
package com.vallemex.common;

/**
 * 
 * ConstantsKey
 * File Management App
 * 
 * 
 */

public class ConstantsKey {

	/* SharedPreferences Key */
	public static final String KEY_SESSION_ID = "vallemex_session_id";
	public static final String KEY_APP_VERSION = "vallemex_app_version";
	/**
	 * Stores a server URL apart from Constants.authServerUrl(), which reads only a system property
	 * and never this key.
	 */
	public static final String KEY_APP_SERVER_URL = "vallemex_server_url";
	public static final String KEY_THUMBNAIL_SERVER_URL = "vallemex_thumbnail_server_url";
	public static final String KEY_APP_NAME_API = "vallemex_app_name_api";
	public static final String KEY_ACCOUNT_TYPE = "vallemex_account_type";
	public static final String KEY_USERNAME = "vallemex_username";
	public static final String KEY_PASSCODE_LOCK = "vallemex_passcode_lock";
	public static final String KEY_PASSCODE_LOCK_VALUE = "vallemex_passcode_value";
	public static final String KEY_DO_NOT_SHOW_AGAIN = "do_not_show_value";
	public static final String KEY_LAST_ACTIVITY = "vallemex_last_activity";
	public static final String KEY_IS_SHORTCUT = "false";
	public static final String KEY_IMAGE_SIZE = "vallemex_image_size";
	
	public static final String KEY_CONNECTED_CLOUD_LIST = "app_connected_list";
	
	/* Http Packet Header Key */
	public static final String KEY_HTTP_SESSION_HEADER = "x-vallemex-mapi-sid";
	
}
