/*
 * Creates folders, lists a folder's contents page by page and fetches a folder thumbnail through
 * the server's /mobile endpoints for the logged-in user. Requests go through the inherited
 * attachUrl and WebClient with the session id, and a JSON code of "01.000" marks success. Listing
 * replies become a ServiceFolderVoBox whose items come from parseFolderContent. The session-expiry
 * codes make the listing drop the stored login.
 */
package com.vallemex.tablet.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.vallemex.common.util.ConvertUtil;
import com.vallemex.common.util.JsonUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.WebClient;
import com.vallemex.common.util.ValleMexException;
import com.vallemex.tablet.vo.FolderVO;
import com.vallemex.tablet.vo.ServiceFolderVO;
import com.vallemex.tablet.vo.ServiceFolderVoBox;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderService extends AbstractService {

	private FolderService() {
		;
	}

	public static FolderService create() {
		return new FolderService();
	}

	/**
	 * Instance overload of the static create(). It returns null when the code is not "01.000". On
	 * success all five result members are required, so a missing one throws JSONException rather
	 * than giving a partial FolderVO.
	 */
	public FolderVO create(Context context, final String folderId, final String folderName) throws Exception {
		if (!AuthService.isLogined(context)) {
			throw new ValleMexException(context, AuthService.ERROR_AUTH_INFO);
		}

		rUrl = super.attachUrl("/mobile/createFolder");

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("parentFolderId", folderId));
		params.add(new BasicNameValuePair("folderName", folderName));

		result = WebClient.post(context, rUrl, AuthService.sessionId, params, 30000);
		JSONObject obj = JsonUtil.jsonObject(result);
		FolderVO vo = null;
		if ("01.000".equals(obj.getString("code"))) {
			vo = FolderVO.newInstance();
			obj = obj.getJSONObject("result");
			vo.folderId = obj.getString("id");
			vo.folderName = obj.getString("name");
			vo.isDir = obj.getBoolean("dir");
			vo.modified = obj.getLong("gmtModified");
			vo.size = obj.getLong("size");
		}
		return vo;
	}

	/**
	 * Every field of each entry is required. An entry that lacks one, or has a value of the wrong
	 * type, is left out, and the entries after it are still parsed.
	 */
	private ArrayList<ServiceFolderVO> parseFolderContent(String source) {
		ArrayList<ServiceFolderVO> sList = new ArrayList<ServiceFolderVO>();

		try {
			// A reply without a usable "data" array lands in the outer catch and yields an empty
			// list, not null.
			JSONArray jArr = JsonUtil.jsonArray(source, "data");
			for (int i = 0; i < jArr.length(); i++) {
				try {
					JSONObject fObj = jArr.getJSONObject(i);
					ServiceFolderVO vo = ServiceFolderVO.newInstance();
					vo.id = fObj.getString("id");
					vo.name = fObj.getString("name");
					vo.dir = fObj.getBoolean("dir");
					vo.size = fObj.getLong("size");
					vo.created = fObj.getLong("gmtCreated");
					vo.modified = fObj.getLong("gmtModified");

					sList.add(vo);
				} catch (JSONException e) {
				}

			}
		} catch (JSONException e) {
			;
		}
		return sList;
	}

	public ServiceFolderVoBox getFolderContent(Context context, final String fileId, final String category, final int start, final int count)
			throws Exception {
		if (!AuthService.isLogined(context)) {
			throw new ValleMexException(context, AuthService.ERROR_AUTH_INFO);
		}

		// The category text goes into the path as given, while the folder id is encoded. start and
		// count select the page, and nofolders=false and nocache=true are always sent.
		rUrl = "/mobile/list/" + category + "?folderId=" + ConvertUtil.encodeUrl(fileId);
		rUrl += "&start=" + start + "&count=" + count + "&nofolders=false&nocache=true";

		rUrl = super.attachUrl(rUrl);

		result = WebClient.get(context, rUrl, sessionId, 60000);
		Logger.d(CNAME, "getFolderContent:url=" + rUrl);
		Logger.d(CNAME, "getFolderContent:result=" + result);
		// The box is returned in every case, and its code tells success from failure. folderId,
		// index, count, totalCount and items are set only for "01.000".
		ServiceFolderVoBox box = new ServiceFolderVoBox();

		JSONObject obj = JsonUtil.jsonObject(result);
		box.code = obj.getString("code");

		if ("01.000".equals(box.code)) {
			box.folderId = obj.getString("folderId");
			box.index = obj.getInt("index");
			box.count = obj.getInt("count");
			box.totalCount = obj.getInt("totalCount");
			box.items = parseFolderContent(result);
		} else if ("02.003".equals(box.code) || "02.004".equals(box.code)) {
			// the session is no longer valid
			AuthService.removeAuthInfo(context);
		}

		return box;
	}

	public Bitmap getFolderBitmap(Context context, final String folderId) throws Exception {
		if (!AuthService.isLogined(context)) {
			throw new ValleMexException(context, AuthService.ERROR_AUTH_INFO);
		}

		InputStream in = null;
		try {
			rUrl = super.attachUrl("/mobile/getFolderThumbnail?folderId=" + ConvertUtil.encodeUrl(folderId));
			Logger.d(CNAME, "getFolderBitmap.url=" + rUrl);

			in = WebClient.create().getStream(context, rUrl, AuthService.sessionId, 60000);

			return BitmapFactory.decodeStream(in);
		} catch (OutOfMemoryError e) {
			// The error is logged and then reported as the IOException at the end, after finally
			// has closed the stream. A reply that is not an image returns null from decodeStream
			// instead.
			Logger.e(CNAME, "OutOfMemoryError : " + e.toString());
		} finally {
			if (in != null)
				in.close();
		}

		throw new IOException("IOException");
	}

}
