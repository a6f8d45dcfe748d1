/*
 * Holds app-wide configuration: the auth server host and the relative endpoint paths appended to
 * it, timeouts and time spans in milliseconds, server result codes, executors, account
 * identifiers, and a map from server service names to display names. Most members are static final
 * constants; nameMap, ICON_SIZE_LIST and ICON_SIZE_GRID are mutable statics shared across the
 * process.
 */
package com.vallemex.common;

import android.content.Context;
import android.os.Environment;

import com.vallemex.common.util.StrCacheMap;
import com.vallemex.tablet.R;
import com.vallemex.tablet.task.HighAsyncTask;

import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * 
 *	Constants
 *	File Management Apps
 *
 * 
 */
public class Constants {
	
	public final static boolean DEBUG = false;
	public final static int MARKET  = 0;
	public final static String LOG_TAG = "ValleMex"; // Log Tag
	public final static String NAME = "ValleMex"; // App Name
	public final static String PACKAGE_NAME = "com.vallemex.tablet";
	/**
	 * The preferences file shares its name with the application package, so both change together
	 * if PACKAGE_NAME does.
	 */
	public final static String PREFERENCES_NAME = PACKAGE_NAME; // SharedPreferences

	// Auth Server
	private static final String AUTH_SERVER_URL = "https://api.cloudapp.example";
	private static final String AUTH_SERVER_STAGE_URL = "https://stage.cloudapp.example";
	/**
	 * The production server, unless the system property vallemex.authServerUrl names another; the
	 * URL_ paths below carry no host.
	 */
	public static String authServerUrl(){
		// Read on every call rather than cached, so setting the property at runtime redirects
		// later requests; with it unset the production host is returned.
		return System.getProperty("vallemex.authServerUrl", AUTH_SERVER_URL);
	}
	/**
	 * The host ends without a slash and these paths begin with one, so authServerUrl() +
	 * URL_VERSION_CHECK needs no separator.
	 */
	public static final String URL_VERSION_CHECK = "/login/mobile/validateApplicationVersion";
	/**
	 * Already carries a query string, so any further parameter must be appended with & rather than
	 * ?.
	 */
	public static final String URL_VERSION = "/mobile/version?type=22";
	public static final String URL_WEB_APP_URL = "/mobile/featureLaunch/getURL";

	// Executor
	public static final Executor EXECUTOR = android.os.AsyncTask.THREAD_POOL_EXECUTOR;
	/**
	 * Pairs with EXECUTOR, which is the platform AsyncTask pool; this one is the pool
	 * HighAsyncTask exposes as THREAD_POOL_EXECUTOR.
	 */
	public static final Executor HIGH_EXECUTOR = HighAsyncTask.THREAD_POOL_EXECUTOR;

	// Flurry
	public static final boolean FLURRY = ModeConfig.FLURRY;
	
	/*Server Communication*/
	public static final int CONNECTION_TIMEOUT = 20 * 1000;
	/**
	 * Both timeouts are milliseconds: 20 * 1000 = 20,000 for connecting and 5 * 60 * 1000 =
	 * 300,000 for the socket.
	 */
	public static final int SOCKET_TIMEOUT = 5 * 60 * 1000;
	
	/*Time*/
	public static final int TIME_10_SECOND = 10 * 1000;
	/**
	 * All TIME_ values are milliseconds held in an int. The largest, TIME_24_HOUR = 24 * 60 * 60 *
	 * 1000 = 86,400,000, fits, but TIME_24_HOUR * 25 = 2,160,000,000 exceeds Integer.MAX_VALUE, so
	 * widen to long before multiplying by a count.
	 */
	public static final int TIME_20_SECOND = 20 * 1000;
	public static final int TIME_30_SECOND = 30 * 1000;
	public static final int TIME_01_MINUTE = 1 * 60 * 1000;
	public static final int TIME_05_MINUTE = 5 * 60 * 1000;
	public static final int TIME_10_MINUTE = 10 * 60 * 1000;
	public static final int TIME_30_MINUTE = 30 * 60 * 1000;
	public static final int TIME_01_HOUR = 1 * 60 * 60 * 1000;
	public static final int TIME_12_HOUR = 12 * 60 * 60 * 1000;
	public static final int TIME_24_HOUR = 24 * 60 * 60 * 1000;
	
	/*Server command*/
	public static final String URL_LOGIN = "/login/mobile/login";
	public static final String URL_LOGIN_FACEBOOK = "/login/mobile/fbTokenLogin"	;
	public static final String URL_LOGOUT = "/mobile/logout";
	public static final String URL_ACCOUNT_STORAGE_STATUS = "/mobile/storageSpace";
	public static final String URL_STORAGE_STATUS = "/mobile/valleMexStorageSpace";
	public static final String URL_BANDWIDTH_STATUS = "/mobile/bandwidth";
	public static final String URL_FOLDER_CREATE = "/mobile/createFolder";
	public static final String URL_FOLDER_CONTENT = "/mobile/list";
	public static final String URL_FOLDER_THUMBNAIL = "/mobile/getFolderThumbnail";
	public static final String URL_FILE_CONTENT = "/mobile/content";
	public static final String URL_FILE_UPLOAD = "/mobile/upload";
	public static final String URL_FILE_DELETE = "/mobile/delete";
	public static final String URL_FILE_COPY = "/mobile/copy";
	public static final String URL_FILE_INFO = "/mobile/iteminfo";
	public static final String URL_FILE_EXIST = "/mobile/exists";
	public static final String URL_ITEM_RENAME = "/mobile/rename";
	public static final String URL_OAUTH_SERVICE_URL = "/mobile/oauth/open";
	public static final String URL_OAUTH_FLICKR_CONFIRM_URL = "\t/mobile/oauth/flickr";
	public static final String URL_OAUTH_STATUS_URL = "/mobile/oauth/status";
	public static final String URL_OAUTH_REMOVE_URL = "/mobile/oauth/clear";
	public static final String URL_URLICON = "/mobile/urlIcon";
	public static final String URL_THUMBNAIL = "/mobile/thumbnail";
	public static final String URL_THUMBNAIL_SERVER = "/mobile/thServerUrl";
	public static final String URL_SEARCH = "/mobile/search";
	public static final String URL_SEARCH_META = "/mobile/getFileCountByType";
	public static final String URL_SERVICES = "/mobile/services";
	public static final String URL_PHOTO_SEARCH = "/mobile/pconnect/thumbSearch";
	public static final String URL_TAG_ADD = "/mobile/setMetaTags";
	public static final String URL_TIMELINE_TOC = "/mobile/timeline/toc";
	public static final String URL_RESET_PASSWORD = "/mobile/resetPassword";
	public static final String URL_SHARE_ADD = "/mobile/shares/quick/add";
	public static final String URL_SHARE_LIST = "/mobile/shares/quick/list";
	public static final String URL_SHARE_REMOVE = "/mobile/shares/quick/remove";
	public static final String URL_COLLECTION_LIST = "/mobile/drawers/getDrawers";
	public static final String URL_COLLECTION_CREATE = "/mobile/drawers/create";
	public static final String URL_COLLECTION_REMOVE = "/mobile/drawers/delete";
	public static final String URL_COLLECTION_RENAME = "/mobile/drawers/rename";
	public static final String URL_COLLECTION_SHARE = "/mobile/drawers/quickShare/drawer";
	public static final String URL_COLLECTION_CONTENT = "/mobile/drawers/list";
	public static final String URL_COLLECTION_ADD = "/mobile/drawers/addTo";
	public static final String URL_DELETE_FROM_COLLECTION = "/mobile/drawers/deleteFrom";
	public static final String URL_EVERNOTE_URL = "/mobile/evernote/publicUrl";
	public static final String URL_INDEX_STATUS = "/mobile/indexing/status";
	public static final String URL_SIGNUP = "/login/mobile/createUser";
	public static final String URL_SIGNUP_FACEBOOK = "/login/mobile/fbTokenCreateUser";
	
	/*Server Behavior*/
	public static final int LIST_PAGING_COUNT = 256;
	
	/*Account*/
	public static final String LOGIN_APP_TYPE = "ANMOBILECLOUDNAVIGATOR";
	public static final String LOGIN_DEVICE_TYPE = "ANCN";
	public static final String SIGNUP_DEVICE_TYPE = "AD_TABLET";
	public static final String DEFAULT_ACCOUNT_TYPE = "FREEMIUM";
	
	/*String*/
	public static final String STR_BOXNET = "BoxNet";
	/**
	 * Same value as STR_BOXNET, so either constant looks up the BoxNet entry of nameMap, which
	 * displays as Box.
	 */
	public static final String STR_BOX = "BoxNet";
	
	/*Result Code*/
	public static final String CODE_SUCCESS = "01.000";
	public static final String CODE_ERROR = "01.001";
	/**
	 * Equal to CODE_ERROR, so an equality test against either constant also matches the other.
	 */
	public static final String CODE_BAD_PARAMETER = "01.001";
	public static final String CODE_WRONG_USERNAME = "02.001";
	public static final String CODE_WRONG_PASSWORD = "02.002";
	public static final String CODE_NOT_EXIST_SESSION_ID = "02.003";
	public static final String CODE_WRONG_SESSION_ID = "02.004";
	public static final String CODE_WRONG_FILE_ID = "03.001";
	public static final String CODE_WRONG_FILE_SERVICE = "03.002";
	
	/*Display String*/
	static HashMap<String, String> nameMap = new HashMap<String, String>();
	static {
		// Keys are the service names the server sends and values the labels shown to users; a
		// later put with the same key replaces the earlier value.
		nameMap.put("BoxNet", "Box");
		nameMap.put("Dropbox","Dropbox");
		nameMap.put("Evernote","Evernote");
		nameMap.put("Facebook","Facebook");
		nameMap.put("Flickr","Flickr");
		nameMap.put("Google", "Google Drive");
		nameMap.put("Instagram","Instagram");
		nameMap.put("Photobucket","Photobucket");
		nameMap.put("Picasaweb","Picasa");
		nameMap.put("SkyDrive","SkyDrive");
		nameMap.put("4shared","4Shared");
		nameMap.put("SugarSync","SugarSync");
		nameMap.put("4shared", "4Shared");
		nameMap.put("Bitcasa", "Bitcasa");
		nameMap.put("Copycom", "Copycom");
		nameMap.put("Yandex", "Yandex");
		nameMap.put("CloudDrive", "Cloud Drive");
	}
	public static HashMap<String, String> nameMap(){
		// Returns the shared map itself, so a caller that adds or removes entries changes what
		// getDisplayName returns everywhere.
		return nameMap;
	}
	public static String getDisplayName(String serverName){
		// An unknown or null name yields a single space rather than null, so callers can show the
		// result directly; for example Google gives Google Drive and Foo gives a space.
		return nameMap.containsKey(serverName) ? nameMap.get(serverName) : " ";
	}
	
	/*Facebook*/
	public final static String FACEBOOK_AUTH_ARRAY[] = {
		"email", 
		"user_photos", 
		"friends_photos", 
		"user_videos", 
		"friends_videos",
		"publish_stream",
		"offline_access",
		"xmpp_login",
		"read_stream"
	};
	private static final String FACEBOOK_STAGE_APP_ID = "YOUR_FACEBOOK_STAGE_APP_ID";
	private static final String FACEBOOK_REAL_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static String facebookAppID(){
		return FACEBOOK_REAL_APP_ID;
	}
	
	/*Path*/
	public static String getCameraFolder(){
		// Built by string concatenation onto the public DCIM directory; nothing here creates the
		// Camera folder or checks that it exists or that storage is mounted.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";
	}
	
	/*Unsorted*/
	public static int ICON_SIZE_LIST = 240;
	/**
	 * ICON_SIZE_LIST and ICON_SIZE_GRID are not final, so an assignment anywhere changes the size
	 * for every later reader.
	 */
	public static int ICON_SIZE_GRID = 320;
	
	/*Flurry*/
	public static String getFlurryCode(Context ctx){
		// The code comes from the flurry_code string resource, looked up through StrCacheMap with
		// the given context.
		return StrCacheMap.str(ctx, R.string.flurry_code);
	}
	
}
