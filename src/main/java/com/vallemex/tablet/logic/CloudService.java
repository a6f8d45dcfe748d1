/*
 * Talks to the ValleMex server about which cloud storage and photo services the logged-in user can
 * use and has connected, and about opening, checking and clearing OAuth links to them. Each
 * network method first requires a login and builds its URL with attachUrl. Most methods then read
 * the response code and treat "01.000" as success, while codes "02.003" and "02.004" wipe the
 * saved auth info. A static default list of sixteen services is the template that getServiceList
 * copies and marks with connection and indexing state. getConnectedCount caches a count derived
 * from that list in a static field, and parseServices fills the static iconPrefixs list shared by
 * all instances.
 */
package com.vallemex.tablet.logic;

import android.content.Context;

import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.JsonUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.WebClient;
import com.vallemex.common.util.ValleMexException;
import com.vallemex.tablet.R;
import com.vallemex.tablet.util.ServiceNameMapper;
import com.vallemex.tablet.vo.CloudVO;
import com.vallemex.tablet.vo.OAuthServiceVO;
import com.vallemex.tablet.vo.ServiceIndexStatusVo;
import com.vallemex.tablet.vo.ServiceStatusVO;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudService extends AbstractService {
	
	/**
	 * Log tag for errors from the parse and count methods.
	 */
	static String CNAME = CloudService.class.getSimpleName();

	/**
	 * Template list shared by every instance; getServiceList sets its flags on clones, but
	 * getServiceListDefault and the error path of getServiceList hand this list out directly.
	 */
	static ArrayList<ServiceStatusVO> connections = new ArrayList<ServiceStatusVO>();
	
	/**
	 * Static, so one cached value serves every instance and every category passed to
	 * getConnectedCount; zero means nothing has been counted yet.
	 */
	static int cachedCount;
	static {
		// The label only names the block; nothing breaks out of it, so all sixteen entries are
		// added in this order, each unselected.
		photobox : {
			connections.add(ServiceStatusVO.create(R.drawable.services_box_hard_38, "", "BoxNet", "Box", false));
			connections.add(ServiceStatusVO.create(R.drawable.services_dropbox_hard_38, "", "Dropbox", "Dropbox", false));
			connections.add(ServiceStatusVO.create(R.drawable.services_evernote_hard_38, "", "Evernote", "Evernote", false));
			connections.add(ServiceStatusVO.create(R.drawable.services_facebook_hard_38, "", "Facebook", "Facebook", false));
			connections.add(ServiceStatusVO.create(R.drawable.services_flickr_hard_38, "", "Flickr", "Flickr", false));
			connections.add(ServiceStatusVO.create(R.drawable.services_google_drive_hard_38, "", "Google", "Google Drive", false));
			connections.add(ServiceStatusVO.create(R.drawable.services_instagram_hard_38, "", "Instagram", "Instagram", false));
			connections.add(ServiceStatusVO.create(R.drawable.services_photobucket_hard_38, "", "Photobucket", "Photobucket", false));
			connections.add(ServiceStatusVO.create(R.drawable.services_picasa_hard_38, "", "Picasaweb", "Picasa", false));
			connections.add(ServiceStatusVO.create(R.drawable.services_skydrive_hard_38, "", "SkyDrive", "SkyDrive", false));
			connections.add(ServiceStatusVO.create(R.drawable.services_4shared_hard_38, "", "4shared", "4Shared", false));
			connections.add(ServiceStatusVO.create(R.drawable.services_sugar_hard_38, "", "SugarSync", "SugarSync", false));
			connections.add(ServiceStatusVO.create(R.drawable.services_copy_hard_38, "", "Copycom", "Copycom", false));
			connections.add(ServiceStatusVO.create(R.drawable.services_sugar_hard_38, "", "Bitcasa", "Bitcasa", false));
			connections.add(ServiceStatusVO.create(R.drawable.services_sugar_hard_38, "", "Yandex", "Yandex", false));
			connections.add(ServiceStatusVO.create(R.drawable.services_amazon_hard_38, "", "CloudDrive", "Cloud Drive", false));
		} // end of photobox
		
		cachedCount = 0;
	} // end of static

	/**
	 * Prefixes of Facebook, Flickr and Picasaweb services, gathered by parseServices without
	 * duplicates; nothing here removes entries, so the list only grows across calls.
	 */
	static public ArrayList<String> iconPrefixs = new ArrayList<String>();
	/**
	 * Instances come only from create().
	 */
	private CloudService() {
	}

	public static CloudService create() {
		CloudService instance = new CloudService();
		return instance;
	}
	
	private ArrayList<ServiceStatusVO> cloneServiceList() {
		// Builds a new list holding each template entry's clone, in template order; getServiceList
		// sets selected and indexStatus on these clones.
		ArrayList<ServiceStatusVO> cs = new ArrayList<ServiceStatusVO>(connections.size());
		for(ServiceStatusVO vo : connections) {
			cs.add(vo.clone());
		}
		return cs;
	}
	
	private ArrayList<ServiceStatusVO> parseServiceList(String source) {
		ArrayList<ServiceStatusVO> accounts = new ArrayList<ServiceStatusVO>();
		// Only name and displayName are read and either may be absent; a JSONException stops
		// parsing and silently returns the entries built so far, possibly none.
		try {
			JSONArray jArr = JsonUtil.jsonArray(source, "services");
			for(int i = 0; i < jArr.length(); i++) {
				JSONObject o = jArr.getJSONObject(i);
				ServiceStatusVO vo = ServiceStatusVO.create();
				if(o.has("name")) {
					vo.serviceName = o.getString("name"); 
				}
				if(o.has("displayName")) {
					vo.displayName = o.getString("displayName");
				}
				accounts.add(vo);
			}
		} catch (JSONException e) {
		}
		return accounts;
	}
	

	// 지원하는 서비스 목록을 구해온다.
	public ArrayList<ServiceStatusVO> getServiceListDefault() {
		// Returns the static list itself, not a copy, so changes a caller makes to it are seen by
		// every later user.
		return connections;
	}
	
	public ArrayList<CloudVO> parseServices(String source) {
		ArrayList<CloudVO> sList = new ArrayList<CloudVO>();
		try {
			JSONArray jArr = JsonUtil.jsonArray(source, "services");
			for(int i = 0; i < jArr.length(); i++) {
				JSONObject temp = jArr.getJSONObject(i);
				CloudVO vo = new CloudVO();
				// prefix, name and displayName are required: a missing one throws, which ends the
				// loop and returns only the services already accepted.
				vo.prefix = temp.getString("prefix");
				
				vo.serviceName = temp.getString("name");
				vo.displayName = temp.getString("displayName");
				
				if(temp.has("categories")) {
					JSONArray cArr = temp.getJSONArray("categories");
					String[] values = new String[cArr.length()];
					for(int j = 0; j < cArr.length(); j++) {
						values[j] = cArr.getString(j);
					}
					vo.categories = values;
				}
				
				if(("Facebook").equals(vo.serviceName) || ("Flickr").equals(vo.serviceName) || ("Picasaweb").equals(vo.serviceName)){
					if(!iconPrefixs.contains(vo.prefix)) {
						iconPrefixs.add(vo.prefix);
					}
				}

				// Services without a categories array, or with an empty one, are dropped, so every
				// returned item has at least one category.
				if(vo.categories != null && vo.categories.length > 0) {
					sList.add(vo);
				}
				
			}
		}catch(JSONException e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		}
		return sList;
	}


	// category 값을 이름에 붙여서 호출
	public ArrayList<CloudVO> getServices(Context ctx, String category, int timeout) throws Exception {
		// 로그인 확인.
		if (!AuthService.isLogined(ctx)) {
			throw new ValleMexException(ctx, AuthService.ERROR_AUTH_INFO);
		}

		// rUrl, result and code are fields shared by all methods of this instance, so each call
		// overwrites the previous call's values.
		rUrl = super.attachUrl("/mobile/services?category="+ category);
		// ValleMex 통신 수행.
		result = WebClient.get(ctx, rUrl, AuthService.getSessionId(ctx), timeout);
		// R 코드 판단.
		code = JsonUtil.getString(result, "code");
		if ("01.000".equals(code)) {
			// 성공.
			ArrayList<CloudVO> list = parseServices(result);
			
			// 카테고리에 맞는 서비스를 고르고, 전체 서비스 이름 정보를 ServiceNameMapper 에 넘긴다.
			ArrayList<CloudVO> list2 = new ArrayList<CloudVO>();
			{
				// jArr gets one entry per parsed service whatever its category, while list2 only
				// gets services that list the requested category.
				JSONArray jArr = new JSONArray();
				for(CloudVO cVO : list) {
					// No null check is needed because parseServices keeps only services with a
					// non-empty categories array.
					for(int i=0; i<cVO.categories.length; i++) {
						if(category.equals(cVO.categories[i])) {
							list2.add(cVO);
						}
					}
					JSONObject oo = new JSONObject();
					oo.put("displayName", cVO.displayName);
					oo.put("name", cVO.serviceName);
					oo.put("prefix", cVO.prefix);
					jArr.put(oo);
				}
				JSONObject anotherRet = new JSONObject();
				anotherRet.put("services", jArr);
				
				
				ServiceNameMapper.push(ctx, anotherRet);
			}
			return list2;
		} else {
			// 오류.
			if ("02.003".equals(code) || "02.004".equals(code)) {
				AuthService.removeAuthInfo(ctx);
			}
		} //달리 이유가 무엇이든지간에 오류이면 null 리턴/
		return null;
	}

	// 지원하는 서비스 목록을 구해온다.
	public ArrayList<ServiceStatusVO> getServiceList(Context ctx, String category, int timeout) throws Exception {
		// 로그인 확인.
		if (!AuthService.isLogined(ctx)) {
			throw new ValleMexException(ctx, AuthService.ERROR_AUTH_INFO);
		}

		rUrl = super.attachUrl("/mobile/services?category="+ category);
		// ValleMex 통신 수행.
		result = WebClient.get(ctx, rUrl, AuthService.getSessionId(ctx), timeout);
		// R 코드 판단.
		code = JsonUtil.getString(result, "code");
		if ("01.000".equals(code)) {
			// 성공.
			ArrayList<ServiceStatusVO> list = cloneServiceList();
			ArrayList<ServiceStatusVO> accounts = parseServiceList(result);
			
			// indexing 상태를 알아와서, List 의 해당 아이템에 값을 가지고 있게한다.
			IndexService iService = IndexService.create();
			// Only an index status of PROCESSING changes anything: the matching entry gets
			// indexStatus 1, and other entries keep whatever value the clone carried.
			ArrayList<ServiceIndexStatusVo> listIndexStatus = iService.getConnectedServiceStatusList(ctx);
			for(ServiceStatusVO indexVO : list) {
				for(ServiceIndexStatusVo vo : listIndexStatus) {
					if(indexVO.serviceName.equals(vo.serviceName)) {
						if("PROCESSING".equals(vo.serivceStatus)) {
							indexVO.indexStatus = 1;
						}
					}
				}
			}
			
			// An entry is marked selected when the server's list holds a service with the same
			// serviceName, e.g. Dropbox in the response selects the Dropbox entry; server services
			// absent from the defaults are not added.
			for(ServiceStatusVO each : list) {
				for(ServiceStatusVO vo : accounts) {
					if(each.serviceName.equals(vo.serviceName)) {
						each.selected = true;
					}
				}
			}
			return list;
		} else {
			// 오류.
			if ("02.003".equals(code) || "02.004".equals(code)) {
				AuthService.removeAuthInfo(ctx);
			}
			// Failure returns the shared template itself rather than a clone.
			return connections;
		}
	}
	
	public int getConnectedCount(Context ctx, String category, int timeout) {
		boolean retry = false;
		
		try {
			// Once a count is cached it is returned at once and the finally block then refetches
			// before this call returns, so the caller gets the previous value and the next call
			// gets the new one; the category argument only matters for the first count.
			if(cachedCount > 0) {
				// 캐시된 값을 돌려주고, finally 에서 값을 새로 구한다.
				retry = true;
				return cachedCount;
			}
			// Starts at 1, so the result is one more than the number of selected services: two
			// connected services, say Dropbox and Flickr, give 3.
			int count = 1;
			ArrayList<ServiceStatusVO> accounts = getServiceList(ctx, category, timeout);
			for(ServiceStatusVO vo : accounts) {
				if(vo.selected) {
					count++;
				}
			}
			cachedCount = count;
			return cachedCount;
		}catch(Exception e) {
			// An exception on the uncached path leaves retry false, so the current cachedCount is
			// returned unchanged, 0 if nothing was cached yet.
			if(retry) {
				int count = 1;
				try {
					ArrayList<ServiceStatusVO> accounts = getServiceList(ctx, category, timeout);
					for(ServiceStatusVO vo : accounts) {
						if(vo.selected) {
							count++;
						}
					}
					cachedCount = count;
				}catch(Exception ex) {
					Logger.e(CNAME, ExceptionUtil.exception(ex));
				}
			}
			return cachedCount;
		}finally {
			// Runs after the cached value has been fixed as the return value; errors here are only
			// logged and the old cachedCount stays.
			if(retry) {
				int count = 1;
				try {
					ArrayList<ServiceStatusVO> accounts = getServiceList(ctx, category, timeout);
					for(ServiceStatusVO vo : accounts) {
						if(vo.selected) {
							count++;
						}
					}
					cachedCount = count;	
				}catch(Exception ex) {
					Logger.e(CNAME, ExceptionUtil.exception(ex));	
				}
			}
		}
	}



	// GET /mobile/oauth/open
	public OAuthServiceVO getConnectionUrl(Context ctx, String serviceName) throws Exception {
		// 로그인 확인.
		if (!AuthService.isLogined(ctx)) {
			throw new ValleMexException(ctx, AuthService.ERROR_AUTH_INFO);
		}

		// Uses the WebClient.get overload without a timeout argument.
		rUrl = super.attachUrl("/mobile/oauth/open?serviceName=" + serviceName);
		// ValleMex 통신 수행.
		result = WebClient.get(ctx, rUrl, AuthService.getSessionId(ctx));
		// R 코드 판단.
		JSONObject obj = JsonUtil.jsonObject(result);
		// A response without code makes getString throw JSONException, which propagates to the
		// caller.
		code = obj.getString("code");
		
		// The VO carries the code even on failure, so callers can tell why; timeout, sessionId and
		// url are only filled on success.
		OAuthServiceVO oVo = OAuthServiceVO.create(code);	
		
		if ("01.000".equals(code)) {
			// 성공.
			oVo.timeout = obj.getInt("timeout");
			oVo.oAuthSessionID = obj.getString("sessionId");
			oVo.oAuthUrl = obj.getString("url");
			
		} else {
			// 오류.
			if ("02.003".equals(code) || "02.004".equals(code)) {
				AuthService.removeAuthInfo(ctx);
			}

		}
		return oVo;
	}

	// GET /mobile/oauth/status
	public String getConnectionStatus(Context ctx, String serviceName) throws Exception {
		// 로그인 확인.
		if (!AuthService.isLogined(ctx)) {
			throw new ValleMexException(ctx, AuthService.ERROR_AUTH_INFO);
		}

		rUrl = super.attachUrl("/mobile/oauth/status?serviceName=" + serviceName);
		// ValleMex 통신 수행.
		result = WebClient.get(ctx, rUrl, AuthService.getSessionId(ctx));
		// Returned raw: the code is not checked and auth info is not cleared here, so the caller
		// must interpret it.
		return result;

	}

	// POST /mobile/oauth/clear
	public boolean disconnect(Context ctx, String serviceName) throws Exception {
		// 로그인 확인.
		if (!AuthService.isLogined(ctx)) {
			throw new ValleMexException(ctx, AuthService.ERROR_AUTH_INFO);
		}

		// serviceName travels as a form parameter in the POST body, unlike the GET methods that
		// append it to the URL.
		ArrayList<NameValuePair> ps = new ArrayList<NameValuePair>();
		ps.add(new BasicNameValuePair("serviceName", serviceName));
		
		rUrl = super.attachUrl("/mobile/oauth/clear");
		// ValleMex 통신 수행.
		result = WebClient.post(ctx, rUrl, AuthService.getSessionId(ctx), ps);
		code = JsonUtil.getString(result, "code");

		// Only 01.000 counts as disconnected; any other code, including an auth failure, gives
		// false.
		if ("01.000".equals(code)) {
			return true;
		} else {
			// 오류.
			if ("02.003".equals(code) || "02.004".equals(code)) {
				AuthService.removeAuthInfo(ctx);
			}
			return false;
		}
	}

	// POST /mobile/oauth/flickr
	public void confirmFlickr(Context ctx, String serviceName) throws Exception {
		// 로그인 확인.
		if (!AuthService.isLogined(ctx)) {
			throw new ValleMexException(ctx, AuthService.ERROR_AUTH_INFO);
		}

		// The response is kept only in the result field; nothing checks its code and the method
		// returns nothing.
		ArrayList<NameValuePair> ps = new ArrayList<NameValuePair>();
		ps.add(new BasicNameValuePair("serviceName", serviceName));
		rUrl = super.attachUrl( "\t/mobile/oauth/flickr");
		// ValleMex 통신 수행.
		result = WebClient.post(ctx, rUrl, AuthService.getSessionId(ctx), ps);
		
	}

}
