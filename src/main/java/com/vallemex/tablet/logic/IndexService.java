/*
 * Reports the indexing status of the user's connected services from /mobile/indexing/status. It
 * also builds the fixed list of file category entries from app resources.
 * getCompletedIndexServiceCount calls getConnectedServiceStatusList, which parses the reply with
 * parseConnectedServiceStatusList. The fileList field is written only by getMetaFileList.
 */
package com.vallemex.tablet.logic;

import android.content.Context;

import com.vallemex.common.util.JsonUtil;
import com.vallemex.common.util.WebClient;
import com.vallemex.common.util.ValleMexException;
import com.vallemex.tablet.R;
import com.vallemex.tablet.vo.MetaFileVO;
import com.vallemex.tablet.vo.ServiceIndexStatusVo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexService extends AbstractService {
	ArrayList<MetaFileVO> fileList;

	private IndexService() {
		;
	}

	public static IndexService create() {
		return new IndexService();
	}

	/**
	 * One try covers the whole loop, so a malformed entry stops parsing and keeps only the entries
	 * before it. Within an entry, serviceName and status are each optional.
	 */
	private ArrayList<ServiceIndexStatusVo> parseConnectedServiceStatusList(String source) {
		ArrayList<ServiceIndexStatusVo> indexs = new ArrayList<ServiceIndexStatusVo>();
		try {
			JSONArray jArr = JsonUtil.jsonArray(source, "statuses");
			for (int i = 0; i < jArr.length(); i++) {
				final JSONObject jsonObj = jArr.getJSONObject(i);
				final ServiceIndexStatusVo vo = ServiceIndexStatusVo.create();
				if (jsonObj.has("serviceName"))
					vo.serviceName = jsonObj.getString("serviceName");
				if (jsonObj.has("status"))
					vo.serivceStatus = jsonObj.getString("status");

				indexs.add(vo);
			}

		} catch (JSONException e) {
			;
		}
		return indexs;
	}

	public ArrayList<ServiceIndexStatusVo> getConnectedServiceStatusList(Context context) throws Exception {
		if (!AuthService.isLogined(context)) {
			throw new ValleMexException(context, AuthService.ERROR_AUTH_INFO);
		}

		final String url = super.attachUrl("/mobile/indexing/status");
		final String result = WebClient.get(context, url, AuthService.sessionId, 30000);
		ArrayList<ServiceIndexStatusVo> list = null;

		final String code = JsonUtil.getString(result, "code");
		if ("01.000".equals(code)) {
			list = parseConnectedServiceStatusList(result);
		} else if ("02.003".equals(code) || "02.004".equals(code)) {
			AuthService.removeAuthInfo(context);
		}

		// Never returns null: a failure code, including the session-expiry codes that clear the
		// stored login, yields an empty list.
		if (list == null)
			list = new ArrayList<ServiceIndexStatusVo>();

		return list;
	}

	/**
	 * Counts entries whose status is exactly "COMPLETE", e.g. two COMPLETE entries and one other
	 * give 2. Any exception, including a missing login, gives 0.
	 */
	public int getCompletedIndexServiceCount(Context context) {
		int count = 0;
		try {
			ArrayList<ServiceIndexStatusVo> lists = getConnectedServiceStatusList(context);

			for (ServiceIndexStatusVo vo : lists) {
				if ("COMPLETE".equals(vo.serivceStatus)) {
					count++;

				}
			}
		} catch (Exception e) {
			;
		}
		return count;
	}

	public ArrayList<MetaFileVO> getMetaFileList(Context context) throws Exception {
		// The six drawables, the names in file_array and the categories in file_category_array are
		// matched by index. The name array must therefore have at most six entries, and the
		// category array at least as many as the name array.
		final int[] rIdArray = { R.drawable.my_files_recents, R.drawable.my_files_doc, R.drawable.my_files_photo, R.drawable.my_files_music,
				R.drawable.my_files_movie, R.drawable.my_files_download };
		final String[] rNameMetaArray = context.getResources().getStringArray(R.array.file_array);
		final String[] cNameMetaArray = context.getResources().getStringArray(R.array.file_category_array);
		if (rNameMetaArray == null || rNameMetaArray.length == 0)
			return new ArrayList<MetaFileVO>();

		this.fileList = new ArrayList<MetaFileVO>();
		for (int i = 0; i < rNameMetaArray.length; i++) {
			this.fileList.add(MetaFileVO.create(rIdArray[i], rNameMetaArray[i], cNameMetaArray[i]));
		}
		return this.fileList;
	}

}
