/*
 * Queries the server for search results. One request returns how many matches each category holds,
 * turned into entries labelled with icons and text from app resources. The other returns a page of
 * matching folders and files sorted by last modified time. Every public request first requires a
 * logged-in session, builds a relative URL holding the encoded phrase, passes it through attachUrl
 * and fetches it with WebClient.get using the base class session id. A code of "01.000" means
 * success, and "02.003" or "02.004" also clear the stored login before the failure is handled.
 * Each request overwrites the rUrl, result and code fields held by the base class.
 */
package com.vallemex.tablet.logic;

import android.content.Context;

import com.vallemex.common.util.ConvertUtil;
import com.vallemex.common.util.JsonUtil;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.util.WebClient;
import com.vallemex.common.util.ValleMexException;
import com.vallemex.tablet.R;
import com.vallemex.tablet.vo.SearchMetaVO;
import com.vallemex.tablet.vo.SearchVO;
import com.vallemex.tablet.vo.SearchVOBoxBox;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search Service
 */
public class SearchService extends AbstractService {
	
	/**
	 * Instances come only from create(), which returns a new object on each call.
	 */
	private SearchService() {}
	
	public static SearchService create() {
		return new SearchService();
	}
	
	/**
	 * Turns the count object into category entries in a fixed order: index i of the icon, label
	 * and category arrays belongs to the i-th key checked below, so both resource arrays must keep
	 * that order and hold at least six items. Keys missing from the object are skipped, so the
	 * list may hold fewer than six entries, and a null object gives an empty list. For example
	 * {"ALL": 12, "MUSIC": 3} yields two entries, built from index 0 and index 4.
	 */
	private ArrayList<SearchMetaVO> parseSearchMetaList(Context con, JSONObject jObj) throws JSONException {
		ArrayList<SearchMetaVO> searchMetaList = new ArrayList<SearchMetaVO>();
		
		if (jObj != null) {
			String[] searhMetaArray = con.getResources().getStringArray(R.array.search_array);
			int[] searhIcons = new int[] {
				R.drawable.search_category_all,
				R.drawable.search_category_all_files,
				R.drawable.search_category_doc,
				R.drawable.search_category_photo,
				R.drawable.search_category_music,
				R.drawable.search_category_movie
			};
			String[] searhCategoryArray = con.getResources().getStringArray(R.array.search_category_array);
			
			if (jObj.has("ALL")) {
				searchMetaList.add(SearchMetaVO.create(searhIcons[0], searhMetaArray[0], searhCategoryArray[0], jObj.getInt("ALL")));
			}
			if (jObj.has("ALLFILES")) {
				searchMetaList.add(SearchMetaVO.create(searhIcons[1], searhMetaArray[1], searhCategoryArray[1], jObj.getInt("ALLFILES")));
			}
			if (jObj.has("DOCUMENTS")) {
				searchMetaList.add(SearchMetaVO.create(searhIcons[2], searhMetaArray[2], searhCategoryArray[2], jObj.getInt("DOCUMENTS")));
			}
			if (jObj.has("PICTURE")) {
				searchMetaList.add(SearchMetaVO.create(searhIcons[3], searhMetaArray[3], searhCategoryArray[3], jObj.getInt("PICTURE")));
			}
			if (jObj.has("MUSIC")) {
				searchMetaList.add(SearchMetaVO.create(searhIcons[4], searhMetaArray[4], searhCategoryArray[4], jObj.getInt("MUSIC")));
			}
			if (jObj.has("VIDEO")) {
				searchMetaList.add(SearchMetaVO.create(searhIcons[5], searhMetaArray[5], searhCategoryArray[5], jObj.getInt("VIDEO")));
			}
		}
		return searchMetaList;
	}
	
	/**
	 * @param searchPhrase	검색어
	 */
	public ArrayList<SearchMetaVO> searchMetaList(Context con, String searchPhrase) throws Exception {
		// Delegates with a timeout value of 30000, the same value the search requests use.
		return searchMetaList(con, searchPhrase, 30000);
	}
	
	/**
	 * Throws when not logged in, or when the context or phrase is empty. A non-success code
	 * returns an empty list instead of throwing, unlike search.
	 */
	public ArrayList<SearchMetaVO> searchMetaList(Context con, String searchPhrase, int timeout) throws Exception {
		if (!AuthService.isLogined(con)) {
			throw new ValleMexException(con, AuthService.ERROR_AUTH_INFO);
		}
		
		if (con == null || StringUtil.isEmpty(searchPhrase)) {
			throw new NullPointerException("parameter is null");
		}
		ArrayList<SearchMetaVO> searchMetaList = null;
		
		String url = "/mobile/getFileCountByType?phrase=";
		rUrl = attachUrl(url + ConvertUtil.encodeUrl(searchPhrase));
		result = WebClient.get(con, rUrl, super.sessionId, timeout);
		JSONObject jObj = JsonUtil.jsonObject(result);
		code = jObj.getString("code");
		
		// Only "01.000" is parsed. For "02.003" or "02.004" the stored login is removed, and any
		// other code just yields an empty list.
		if ("01.000".equals(code)) {
			searchMetaList = parseSearchMetaList(con, jObj.getJSONObject("result"));
		} else {
			if ("02.003".equals(code) || "02.004".equals(code)) {
				AuthService.removeAuthInfo(con);
			}
			searchMetaList = new ArrayList<SearchMetaVO>();
		}
		
		return searchMetaList;
	}
	
	/**
	 * @param category	카테고리
	 */
	public SearchVOBoxBox search(Context con, String category, String searchPhrase, boolean fromMySearching, int start, int count) throws Exception {
		// Always searches with no root folder and with folders included: insideFolder is true, so
		// the request sends nofolders=false.
		return search(con, category, null, searchPhrase, true, fromMySearching, start, count);
	}
	
	public SearchVOBoxBox search(Context con, String category, String searchPhrase, boolean insideFolder, boolean fromMySearching, int start, int count) throws Exception {
		// Same as the full form without a root folder id, so no searchRoot parameter is sent.
		return search(con, category, null, searchPhrase, insideFolder, fromMySearching, start, count);
	}
	
	/**
	 * @param searchPhrase	검색어
	 */
	public SearchVOBoxBox search(Context con, String category, String pFileId, String searchPhrase, boolean insideFolder, boolean fromMySearching, int start, int count) throws Exception {
		if (!AuthService.isLogined(con)) {
			throw new ValleMexException(con, AuthService.ERROR_AUTH_INFO);
		}
		
		// The query is built in this order: phrase, fixed paging and ordering options, an optional
		// searchRoot, an optional ownedFilesOnly flag, nofolders and the device type. For example
		// category "doc", start 0, count 20, insideFolder true and fromMySearching false give
		// "/mobile/search/doc?phrase=...&nocache=true&orderBy=M_LAST_MODIFIED&start=0&count=20&nofolders=false&device_type=AD_TABLET"
		// before attachUrl.
		rUrl = "/mobile/search/" + category + "?phrase=" + ConvertUtil.encodeUrl(searchPhrase);

		rUrl += "&nocache=true&orderBy=M_LAST_MODIFIED&start=" + start + "&count=" + count;
		
		if (! StringUtil.isEmpty(pFileId)) {
			rUrl += "&searchRoot=" + ConvertUtil.encodeUrl(pFileId);
		}
		if (fromMySearching) {
			rUrl += "&ownedFilesOnly=true";
		}
		// nofolders carries the opposite of insideFolder: true when folders are to be left out.
		rUrl += "&nofolders=" + !insideFolder;
		rUrl += "&device_type=AD_TABLET";
		rUrl = attachUrl(rUrl);
			
		result = WebClient.get(con, rUrl, super.sessionId, 30000);
		code = JsonUtil.getString(result, "code");
		// Unlike searchMetaList, any non-success code throws a ValleMexException, after clearing
		// the login for "02.003" or "02.004".
		if ("01.000".equals(code)) {
			return parseSearch(result);
		} else {
			if ("02.003".equals(code) || "02.004".equals(code)) {
				AuthService.removeAuthInfo(con);
			}
			throw new ValleMexException("result code(" + code + ") has problem");
		}
	}
	/**
	 * Sends the same request as the search above, plus utcStartDate and utcEndDate taken unchanged
	 * from sDate and eDate. The rest of the URL is built the same way in both, so a change to one
	 * URL likely belongs in the other.
	 */
	public SearchVOBoxBox search(Context con, String category, String pFileId, String searchPhrase, boolean insideFolder, boolean fromMySearching, long sDate, long eDate, int start, int count) throws Exception {
		if (!AuthService.isLogined(con)) {
			throw new ValleMexException(con, AuthService.ERROR_AUTH_INFO);
		}
		
		rUrl = "/mobile/search/" + category + "?phrase=" + ConvertUtil.encodeUrl(searchPhrase);

		rUrl += "&nocache=true&orderBy=M_LAST_MODIFIED&start=" + start + "&count=" + count;
		rUrl += "&utcStartDate=" + sDate + "&utcEndDate=" + eDate;
		
		if (! StringUtil.isEmpty(pFileId)) {
			rUrl += "&searchRoot=" + ConvertUtil.encodeUrl(pFileId);
		}
		if (fromMySearching) {
			rUrl += "&ownedFilesOnly=true";
		}
		rUrl += "&nofolders=" + !insideFolder;
		rUrl += "&device_type=AD_TABLET";
		rUrl = attachUrl(rUrl);
			
		result = WebClient.get(con, rUrl, super.sessionId, 30000);
		code = JsonUtil.getString(result, "code");
		if ("01.000".equals(code)) {
			return parseSearch(result);
		} else {
			if ("02.003".equals(code) || "02.004".equals(code)) {
				AuthService.removeAuthInfo(con);
			}
			throw new ValleMexException("result code(" + code + ") has problem");
		}
	}
	
	/**
	 * Reads the folder and file sections independently, and either may be absent, leaving that box
	 * as constructed. Inside a present section, data and totalCount are required and throw
	 * JSONException if missing. SIZE, M_LAST_MODIFIED and PATH are optional: SIZE defaults to 0,
	 * and the other two keep whatever SearchVO.newInstance set.
	 */
	private SearchVOBoxBox parseSearch(String source) throws JSONException {
		SearchVOBoxBox resultBox = new SearchVOBoxBox();

		JSONObject jObj = JsonUtil.jsonObject(source);
		JSONObject jChildObj;
		JSONArray jArray;
		SearchVO vo;
		
		resultBox.code = jObj.getString("code");
		if (jObj.has("folders")) {
			jChildObj = jObj.getJSONObject("folders");
			jArray = jChildObj.getJSONArray("data");
			
			// Folders carry only a total count; the index and count paging values are read for
			// files alone.
			resultBox.folderBox.totalCount = jChildObj.getInt("totalCount");

			for (int i = 0; i < jArray.length(); i++) {
				jChildObj = jArray.getJSONObject(i);
				vo = SearchVO.newInstance();
				vo.type = jChildObj.getString("M_TYPE");
				vo.id = jChildObj.getString("M_NATIVE_ID");
				vo.name = jChildObj.getString("M_NAME");
				vo.source = jChildObj.getString("M_SOURCE");
				// Boolean.parseBoolean gives true only for the text "true" in any letter case; any
				// other text gives false.
				vo.dir = Boolean.parseBoolean(jChildObj.getString("M_IS_DIRECTORY"));
				vo.size = 0;
				if (jChildObj.has("SIZE")) {
					// SIZE and M_LAST_MODIFIED are parsed with Long.parseLong. A non-numeric value
					// throws NumberFormatException, which is not a JSONException and escapes as an
					// unchecked exception.
					vo.size = Long.parseLong(jChildObj.getString("SIZE"));
				}
				if (jChildObj.has("M_LAST_MODIFIED")) {
					vo.modified = Long.parseLong(jChildObj.getString("M_LAST_MODIFIED"));
				}
				if (jChildObj.has("PATH")) {
					vo.path = jChildObj.getString("PATH");
				}
				
				resultBox.folderBox.items.add(vo);
			}
		}
		if (jObj.has("files")) {
			jChildObj = jObj.getJSONObject("files");
			jArray = jChildObj.getJSONArray("data");
			
			resultBox.fileBox.index = jChildObj.getInt("index");
			resultBox.fileBox.count = jChildObj.getInt("count");
			resultBox.fileBox.totalCount = jChildObj.getInt("totalCount");

			// The file loop maps each entry field by field exactly like the folder loop, so a
			// change to one mapping belongs in the other.
			for (int i = 0; i < jArray.length(); i++) {
				jChildObj = jArray.getJSONObject(i);
				vo = SearchVO.newInstance();
				vo.type = jChildObj.getString("M_TYPE");
				vo.id = jChildObj.getString("M_NATIVE_ID");
				vo.name = jChildObj.getString("M_NAME");
				vo.source = jChildObj.getString("M_SOURCE");
				vo.dir = Boolean.parseBoolean(jChildObj.getString("M_IS_DIRECTORY"));
				vo.size = 0;
				if (jChildObj.has("SIZE")) {
					vo.size = Long.parseLong(jChildObj.getString("SIZE"));
				}
				if (jChildObj.has("M_LAST_MODIFIED")) {
					vo.modified = Long.parseLong(jChildObj.getString("M_LAST_MODIFIED"));
				}
				if (jChildObj.has("PATH")) {
					vo.path = jChildObj.getString("PATH");
				}

				resultBox.fileBox.items.add(vo);
			}
		}
		
		return resultBox;
	}
	
}
