/*
 * Caches the connected-services list, which is stored in preferences as Base64 JSON: an object
 * whose "services" array holds objects with "prefix", "name" and "displayName". push saves a new
 * list and sets forceUpdate, and getName rebuilds its prefix-to-name map on its next call.
 * getDisplayName keeps its own map on a one-minute timer. canCreateFolder and canRename take the
 * first two colon-separated parts of an id as the prefix, resolve the service name through
 * getName, and decide by service and by colon count.
 */
package com.vallemex.tablet.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.vallemex.common.util.Base64Util;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.PrefsUtil;
import com.vallemex.common.util.StringUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceNameMapper {

	static String CNAME = ServiceNameMapper.class.getSimpleName();

	static HashMap<String, String> nameMapper = new HashMap<String, String>();
	static HashMap<String, String> displayNameMapper = new HashMap<String, String>();

	static long displayCallTime = 0;
	/**
	 * Set by push and cleared in getName's finally block, so only the first getName call after a
	 * push rebuilds from the new list.
	 */
	static boolean forceUpdate = false;

	/**
	 * Records the time of the last getName call of any kind, not the time of the last load.
	 */
	static long nameCallTime = 0;
	static long nameCallInterval = 0;

	public static void push(Context ctx, JSONObject jsonObject) throws Exception {
		PrefsUtil.add(ctx, "app_connected_list", Base64Util.encode(jsonObject.toString()));
		forceUpdate = true;
	}

	public synchronized static String getName(Context ctx, String key) throws Exception {

		if (nameMapper == null) {
			new HashMap<String, String>();
		}

		nameCallInterval = System.currentTimeMillis() - nameCallTime;

		// The first call loads because nameCallTime starts at zero. While the map stays empty,
		// calls less than a minute apart keep skipping this load, and parse errors are swallowed.
		if (nameMapper.size() == 0 && nameCallInterval > (1000 * 60)) {
			try {
				JSONObject json = new JSONObject(Base64Util.decode(PrefsUtil.get(ctx, "app_connected_list")));
				JSONArray jsonArray = json.getJSONArray("services");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					nameMapper.put(obj.getString("prefix"), obj.getString("name"));
				}
			} catch (Exception e) {
			}
		}
		
		nameCallTime = System.currentTimeMillis();

		if (nameMapper.containsKey(key) && !forceUpdate) {
			return nameMapper.get(key);
		} else {
			try {
				if (forceUpdate) {
					// The rebuild goes into a fresh map, so prefixes dropped from the pushed list
					// disappear. A key absent from the new list returns null here, while a miss
					// with no push pending returns "".
					nameMapper = new HashMap<String, String>();
					
					JSONObject json = new JSONObject(Base64Util.decode(PrefsUtil.get(ctx, "app_connected_list")));
					JSONArray jsonArray = json.getJSONArray("services");

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						nameMapper.put(obj.getString("prefix"), obj.getString("name"));
					}

					return nameMapper.get(key);
				}
			} catch (Exception e) {
			} finally {
				forceUpdate = false;
			}
			return "";
		}
	}

	public synchronized static String getDisplayName(Context ctx, String key) throws Exception {

		if (displayNameMapper == null) {
			return "";
		}

		try {
			// Refreshes when empty or once a minute has passed since the last refresh. Entries are
			// only added or overwritten, never removed, so a prefix that left the list keeps its
			// old display name.
			if (displayNameMapper.size() == 0 || (System.currentTimeMillis() - displayCallTime) >= 1000 * 60) {
				displayCallTime = System.currentTimeMillis();
				Logger.d(CNAME, "-------> " + Base64Util.decode(PrefsUtil.get(ctx, "app_connected_list")));
				JSONObject json = new JSONObject(Base64Util.decode(PrefsUtil.get(ctx, "app_connected_list")));
				JSONArray jsonArray = json.getJSONArray("services");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					displayNameMapper.put(obj.getString("prefix"), obj.getString("displayName"));
				}
			}

			return displayNameMapper.get(key);
		} catch (Exception e) {
			return "";
		}
	}

	@SuppressLint("DefaultLocale")
	public static boolean canCreateFolder(Context ctx, String id) {
		if (ctx == null || StringUtil.isEmpty(id)) {
			return false;
		}

		try {
			String[] arr = id.split(":");
			String srv = arr[0] + ":" + arr[1];
			// Depth is the colon count: "a:b:c" has depth 2, so google needs at least three parts
			// and sugarsync at least four. An id with no colon makes arr[1] throw, and the catch
			// turns that into false.
			int depth = id.length() - id.replace(":", "").length();

			String mappingName = ServiceNameMapper.getName(ctx, srv);
			if (StringUtil.isEmpty(mappingName)) {
				return false;
			}

			// Reads nameMapper directly, which getName has just filled for srv, and lowercases the
			// value for the comparisons below; any service name not listed returns false.
			String serviceName = nameMapper.get(srv).toLowerCase();

			if (serviceName.equals("google")) {
				return depth > 1;
			} else if (serviceName.equals("sugarsync")) {
				return depth > 2;
			} else if (serviceName.equals("copycom")) {
				return depth > 1;
			} else if (serviceName.equals("bitcasa")) {
				return depth > 1;
			} else if (serviceName.equals("mystorage") || serviceName.equals("dropbox") || serviceName.equals("boxnet")
					|| serviceName.equals("skydrive")) {
				return true;
			} else if (serviceName.equals("4shared")) {
				return true;
			} else if (serviceName.equals("yandex")) {
				return true;
			} else if (serviceName.equals("clouddrive")) {
				return true;
			}
			

		} catch (Exception e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		}

		return false;
	}

	@SuppressLint("DefaultLocale")
	public static boolean canRename(Context ctx, String id) {
		if (StringUtil.isEmpty(id)) {
			return false;
		}

		try {
			String[] arr = id.split(":");
			String srv = arr[0] + ":" + arr[1];
			int depth = id.length() - id.replace(":", "").length();

			String mappingName = ServiceNameMapper.getName(ctx, srv);
			if (StringUtil.isEmpty(mappingName)) {
				return false;
			}

			String serviceName = nameMapper.get(srv).toLowerCase();
			if (serviceName.equals("google")) {
				return depth > 1;

			} else if (serviceName.equals("sugarsync")) {
				return depth > 2;
			} 

		} catch (Exception e) {
		}

		// Renaming is allowed by default: unlisted services, and any exception such as an id
		// without a colon, reach this true.
		return true;
	}

}
