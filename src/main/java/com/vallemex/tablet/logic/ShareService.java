/*
 * Manages quick shares on the server: listing them, creating one for a single file or a named
 * group of files, and removing one by id. Each call requires a logged-in session and sends a
 * relative URL, passed through attachUrl, with the base class session id. It then reads the
 * reply's code, where "01.000" is success and "02.003" or "02.004" also clear the stored login. A
 * non-success code comes back as a return value rather than an exception: a null list, a result
 * object holding the code and reason, or false.
 */
package com.vallemex.tablet.logic;

import android.content.Context;

import com.vallemex.common.util.JsonUtil;
import com.vallemex.common.util.WebClient;
import com.vallemex.common.util.ValleMexException;
import com.vallemex.tablet.vo.ShareResultVO;
import com.vallemex.tablet.vo.SharedVO;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Share Service
 */
public class ShareService extends AbstractService {
	
	private ShareService() {}
	
	public static ShareService create() {
		return new ShareService();
	}
	
	/**
	 * Any JSONException stops parsing and returns the entries read so far, so a malformed item
	 * drops itself and every later item without an error. fileName is the only optional key.
	 */
	private ArrayList<SharedVO> parseSharedList(String source) {
		JSONArray jArray = null;
		JSONObject jObj = null;
		SharedVO vo = null;
		ArrayList<SharedVO> shareds = new ArrayList<SharedVO>();
		
		try {
			jArray = JsonUtil.jsonArray(source, "shares");
			
			for (int i = 0; i < jArray.length(); i++) {
				jObj = jArray.getJSONObject(i);
				vo = new SharedVO();
				vo.fileId = jObj.getString("fileId");
				vo.shareId = jObj.getInt("shareId");
				vo.dir = jObj.getBoolean("dir");
				
				vo.location = jObj.getString("location");
				
				vo.views = jObj.getInt("views");
				if (jObj.has("fileName")) vo.fileName = jObj.getString("fileName");
				vo.expDate = jObj.getLong("expDate");
				vo.url = jObj.getString("url");
				
				shareds.add(vo);
			}
		} catch (JSONException e) {
		}
		
		return shareds;
	}
	
	public ArrayList<SharedVO> getSharedList(Context con) throws Exception {
		if (!AuthService.isLogined(con)) {
			throw new ValleMexException(con, AuthService.ERROR_AUTH_INFO);
		}
		
		// Stays null unless the code is "01.000", so callers must handle a null list as well as an
		// empty one.
		ArrayList<SharedVO> sharedList = null;
		
		String url = "/mobile/shares/quick/list";
		rUrl = attachUrl(url);
		result = WebClient.get(con, rUrl, super.sessionId, 30000);
		JSONObject jObj = JsonUtil.jsonObject(result);
		code = jObj.getString("code");
		if ("01.000".equals(code)) {
			sharedList = parseSharedList(result);
		} else {
			if ("02.003".equals(code) || "02.004".equals(code)) {
				AuthService.removeAuthInfo(con);
			}
		}
		
		return sharedList;
	}
	
	/**
	 * Shares one file id. The result always carries the code; url, isPremium and alreadyShared
	 * (stored as isShared) are filled only on success, and reason only on failure, each only when
	 * present in the reply.
	 */
	public ShareResultVO create(Context con, String fileId) throws Exception {
		if (!AuthService.isLogined(con)) {
			throw new ValleMexException(con, AuthService.ERROR_AUTH_INFO);
		}
		
		ArrayList<NameValuePair> params;
		
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("fileId", fileId));
		
		rUrl = attachUrl("/mobile/shares/quick/add");
		result = WebClient.post(con, rUrl, super.sessionId, params, 30000);
		JSONObject jObj = JsonUtil.jsonObject(result);
		code = jObj.getString("code");
		
		ShareResultVO vo = ShareResultVO.create(code);
		if ("01.000".equals(code)) {
			if (jObj.has("url")) vo.url = jObj.getString("url");
			if (jObj.has("isPremium")) vo.isPremium = jObj.getBoolean("isPremium");
			if (jObj.has("alreadyShared")) vo.isShared = jObj.getBoolean("alreadyShared");
		} else {
			if ("02.003".equals(code) || "02.004".equals(code)) {
				AuthService.removeAuthInfo(con);
			}
			if (jObj.has("reason")) vo.reason = jObj.getString("reason");
		}
		
		return vo;
	}
	
	public ShareResultVO create(Context con, String name, String[] fileIdArray) throws Exception {
		if (!AuthService.isLogined(con)) {
			throw new ValleMexException(con, AuthService.ERROR_AUTH_INFO);
		}
		
		// JSON array of ids, with "/" escaped
		String fileIds = "[]";
		// Each id is wrapped in quotes with every "/" turned into "\/", and commas go between
		// items. For example {"a/b", "c"} gives ["a\/b","c"], and an empty array keeps "[]".
		if (fileIdArray.length > 0) {
			fileIds = "[";
			for (int i = 0; i < fileIdArray.length; i++) {
				if (i == fileIdArray.length - 1) {
					fileIds += "\"" + fileIdArray[i].replace("/", "\\/") + "\"";
				} else {
					fileIds += "\"" + fileIdArray[i].replace("/", "\\/") + "\",";
				}
			}
			fileIds += "]";
		}
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The array text goes under the same fileId parameter the single-file create uses,
		// together with a name for the group.
		params.add(new BasicNameValuePair("fileId", fileIds));
		params.add(new BasicNameValuePair("name", name));
		
		rUrl = attachUrl("/mobile/shares/quick/add");
		result = WebClient.post(con, rUrl, super.sessionId, params, 30000);
		JSONObject jObj = JsonUtil.jsonObject(result);
		code = jObj.getString("code");
		
		ShareResultVO vo = ShareResultVO.create(code);
		if ("01.000".equals(code)) {
			if (jObj.has("url")) vo.url = jObj.getString("url");
			if (jObj.has("isPremium")) vo.isPremium = jObj.getBoolean("isPremium");
			if (jObj.has("alreadyShared")) vo.isShared = jObj.getBoolean("alreadyShared");
		} else {
			if ("02.003".equals(code) || "02.004".equals(code)) {
				AuthService.removeAuthInfo(con);
			}
			if (jObj.has("reason")) vo.reason = jObj.getString("reason");
		}
		
		return vo;
	}
	
	public boolean remove(Context con, int shareId) throws Exception {
		if (!AuthService.isLogined(con)) {
			throw new ValleMexException(con, AuthService.ERROR_AUTH_INFO);
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The id is sent as quickShareId; it is the shareId value that parseSharedList reads.
		params.add(new BasicNameValuePair("quickShareId", String.valueOf(shareId)));
		
		boolean isSuccess = false;
		
		rUrl = attachUrl("/mobile/shares/quick/remove");
		result = WebClient.post(con, rUrl, super.sessionId, params, 30000);
		JSONObject jObj = JsonUtil.jsonObject(result);
		code = jObj.getString("code");
		
		// Only "01.000" returns true. Any other code gives false, after clearing the login for
		// "02.003" or "02.004".
		if ("01.000".equals(code)) {
			isSuccess = true;
		} else {
			if ("02.003".equals(code) || "02.004".equals(code)) {
				AuthService.removeAuthInfo(con);
			}
		}
		
		return isSuccess;
	}

}
