/*
 * Answers whether the account has storage space and bandwidth left, and fetches the usage figures
 * behind those answers. The two checks cache the last server reply in static fields shared by
 * every instance and ask again only after 60 seconds for storage or 300 seconds for bandwidth. The
 * bandwidth calls also record the account type from the reply through AuthService and in
 * preferences. The two usage getters always ask the server and throw on a non-success code.
 */
package com.vallemex.tablet.logic;

import android.content.Context;

import com.vallemex.common.util.Base64Util;
import com.vallemex.common.util.JsonUtil;
import com.vallemex.common.util.PrefsUtil;
import com.vallemex.common.util.WebClient;
import com.vallemex.common.util.ValleMexException;
import com.vallemex.tablet.vo.BandwidthUsageVO;
import com.vallemex.tablet.vo.ValleMexStorageUsageVO;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 
 * storage service
 */
public class StorageService extends AbstractService {

	static String CNAME = StorageService.class.getSimpleName();
	
	/**
	 * Quota minus used from the last successful storage reply; starts at 0.
	 */
	private static long remainSize = 0;
	/**
	 * When the storage check last asked the server, in System.currentTimeMillis() terms. A value
	 * of 0 forces a request on the first call.
	 */
	private static long calledTime = 0;
	
	private static long calledBandwidthTime = 0;
	private static long remainBandwidth = 0;
	
	/**
	 * The rounded remaining size must exceed this for storage to count as available.
	 */
	private static int limitSize = 30;
	
	private StorageService() {}
	
	public static StorageService create() {
		return new StorageService();
	}
	
	public static long getRemainBandwidth() {
		return remainBandwidth;
	}

	public static void setRemainBandwidth(long remainBandwidth) {
		StorageService.remainBandwidth = remainBandwidth;
	}

	public static long getCalledBandwidthTime() {
		return calledBandwidthTime;
	}

	public static void setCalledBandwidthTime(long calledBandwidthTime) {
		StorageService.calledBandwidthTime = calledBandwidthTime;
	}

	public static long getRemainSize() {
		return remainSize;
	}

	public static void setRemainSize(long remainSize) {
		StorageService.remainSize = remainSize;
	}

	public static long getCalledTime() {
		return calledTime;
	}

	public static void setCalledTime(long calledTime) {
		StorageService.calledTime = calledTime;
	}

	/**
	 * Uses the cached remaining size for a minute, then asks the server again.
	 */
	public boolean isStorageEnable(Context con) throws Exception {
		if (!AuthService.isLogined(con)) {
			throw new ValleMexException(AuthService.ERROR_AUTH_INFO);
		}
		
		long currentTime = System.currentTimeMillis();
		
		// Within 60000 ms of the last request, the cached remainSize is reused. It is rounded down
		// to a multiple of 1024 before the comparison, so 1500 becomes 1024 and passes, while
		// anything under 1024 becomes 0 and fails.
		if (currentTime - calledTime < 60000) {
			return ((remainSize / 1024) * 1024) > limitSize;
		} else {
			// The time is stamped before the request. If the request throws or returns another
			// code, calls during the next minute reuse the previous remainSize.
			setCalledTime(currentTime);

			String code = null;
			
			rUrl = attachUrl("/mobile/valleMexStorageSpace");
			result = WebClient.get(con, rUrl, super.sessionId);
			JSONObject jsonObj = JsonUtil.jsonObject(result);
			code = jsonObj.getString("code");

			if ("01.000".equals(code)) {
				long storageQuota = jsonObj.getLong("storageQuota");
				long storageUsed = jsonObj.getLong("storageUsed");
				setRemainSize(storageQuota - storageUsed);

				return ((remainSize / 1024) * 1024) > limitSize;
			}
			
			// A non-success code reports storage as available.
			return true;
		}
	}
	
	public boolean isBandwidthEnable(Context con) throws Exception {
		if (!AuthService.isLogined(con)) {
			throw new ValleMexException(con, AuthService.ERROR_AUTH_INFO);
		}

		long currentTime = System.currentTimeMillis();
		
		// Within 300000 ms the cached value is reused, and here zero counts as enough (>= 0),
		// while a fresh reply needs more than zero.
		if (currentTime - calledBandwidthTime < 300000) {
			return remainBandwidth >= 0;
		} else {
			setCalledBandwidthTime(currentTime);
			
			String code = null;
			
			rUrl = attachUrl("/mobile/bandwidth");
			result = WebClient.get(con, rUrl, super.sessionId);
			JSONObject jsonObj = JsonUtil.jsonObject(result);
			code = jsonObj.getString("code");
					
			if ("01.000".equals(code)) {
				remainBandwidth = jsonObj.getLong("bandwidth");				
				// The account type is kept in memory through AuthService and saved Base64-encoded
				// in preferences.
				if (jsonObj.has("account_type")) {
					String user_type = jsonObj.getString("account_type");
					AuthService.setAccountType(user_type);
					PrefsUtil.add(con, "vallemex_account_type", Base64Util.encode(user_type));
				}
				return remainBandwidth > 0;
			}
			// A non-success code reports no bandwidth, and remainBandwidth keeps its old value.
			return false;
		}
	}
	
	public BandwidthUsageVO getBandwidthUsage(Context con) throws Exception {
		if (!AuthService.isLogined(con)) {
			throw new ValleMexException(con, AuthService.ERROR_AUTH_INFO);
		}
		
		String code = null;
		
		rUrl = attachUrl("/mobile/bandwidth");
		result = WebClient.get(con, rUrl, super.sessionId);
		JSONObject jObj = JsonUtil.jsonObject(result);
		code = jObj.getString("code");

		if ("01.000".equals(code)) {
			// Also refreshes the cached bandwidth that isBandwidthEnable reads, without resetting
			// its timer.
			remainBandwidth = jObj.getLong("bandwidth");
			if (jObj.has("account_type")) {
				String user_type = jObj.getString("account_type");
				AuthService.setAccountType(user_type);
				PrefsUtil.add(con, "vallemex_account_type", Base64Util.encode(user_type));
			}
			
			BandwidthUsageVO vo = new BandwidthUsageVO();
			// quota is read as a string, while the remaining bandwidth is a long.
			vo.totalQuota = jObj.getString("quota");
			vo.remainQuota = remainBandwidth;
			
			return vo;
		} else {
			throw new IOException("unknown exception");
		}
	}
	
	public ValleMexStorageUsageVO getValleMexStorageUsage(Context con) throws Exception {
		if (!AuthService.isLogined(con)) {
			throw new ValleMexException(con, AuthService.ERROR_AUTH_INFO);
		}
		
		String code = null;
		
		rUrl = attachUrl("/mobile/valleMexStorageSpace");
		result = WebClient.get(con, rUrl, super.sessionId);
		JSONObject jsonObj = JsonUtil.jsonObject(result);
		code = jsonObj.getString("code");
		
		if ("01.000".equals(code)) {
			// Unlike isStorageEnable, this leaves the cached remainSize and its timer unchanged.
			ValleMexStorageUsageVO vo = new ValleMexStorageUsageVO();
			vo.storageQuota = jsonObj.getLong("storageQuota");
			vo.totalQuota = jsonObj.getLong("totalQuota");
			vo.storageUsed = jsonObj.getLong("storageUsed");
			
			return vo;
		} else {
			throw new Exception("unknown exception");
		}
	}

}
