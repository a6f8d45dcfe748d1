/*
 * Sends the logged-in user's file requests to the server's /mobile endpoints and turns the replies
 * into streams, bitmaps, booleans or value objects. Each method builds a URL with the inherited
 * attachUrl and sends it with the session id, through WebClient or, for uploads, through an
 * HttpClient it builds itself. A JSON code of "01.000" is the only value treated as success. Image
 * methods decode the stream with BitmapFactory and report an OutOfMemoryError as an IOException
 * after closing the stream.
 */
package com.vallemex.tablet.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.vallemex.common.util.ConvertUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.FileWithDebugBody;
import com.vallemex.common.util.JsonUtil;
import com.vallemex.common.util.MimeTypeUtil;
import com.vallemex.common.util.WebClient;
import com.vallemex.common.util.WebClientFactory;
import com.vallemex.common.util.ValleMexException;
import com.vallemex.tablet.vo.FileInfoVO;
import com.vallemex.tablet.vo.ItemVO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public call first requires a login and throws ValleMexException without one. Each request
 * also overwrites the inherited rUrl and result fields.
 */
public class FileService extends AbstractService {

	private FileService() {
		;
	}

	public static FileService create() {
		return new FileService();
	}

	/**
	 * Returns the raw file content wrapped in a BufferedInputStream. The caller owns the stream
	 * and must close it, as getBitmap does in its finally block.
	 */
	public BufferedInputStream getFileStream(Context context, final String fileId) throws Exception {		
		if (!AuthService.isLogined(context)) {
			throw new ValleMexException(context, AuthService.ERROR_AUTH_INFO);
		}
		rUrl = super.attachUrl("/mobile/content?fileId=" + ConvertUtil.encodeUrl(fileId));
		return new BufferedInputStream(WebClient.create().getStream(context, rUrl, sessionId, 60000));
	}

	/**
	 * Goes through getFileStream, which repeats the login check. BitmapFactory returns null rather
	 * than throwing when the bytes are not an image, so callers must handle a null result.
	 */
	public Bitmap getBitmap(Context context, final String fileId) throws Exception {
		if (!AuthService.isLogined(context)) {
			throw new ValleMexException(context, AuthService.ERROR_AUTH_INFO);
		}
		Bitmap bitmap = null;
		BufferedInputStream in = null;
		try {
			in = this.getFileStream(context, fileId);
			bitmap = BitmapFactory.decodeStream(in);
		} catch (OutOfMemoryError e) {
			// The OutOfMemoryError is replaced by a plain IOException, so callers that catch
			// IOException or Exception also handle a decode that ran out of memory.
			System.gc();
			throw new IOException("IOException");
		} finally {
			// Closes the stream from getFileStream on success, on the IOException above and on any
			// other failure.
			if (in != null)
				in.close();
		}
		return bitmap;
	}

	public Bitmap getBitmap(Context context, final String fileId, final int width, final int height) throws Exception {
		if (!AuthService.isLogined(context))
			throw new ValleMexException(context, AuthService.ERROR_AUTH_INFO);

		InputStream in = null;
		try {
			// Width and height go into the query, e.g. w=200&h=150, so the server is asked for a
			// thumbnail of that size rather than the full file.
			rUrl = super.attachUrl("/mobile/thumbnail?fileId=" + ConvertUtil.encodeUrl(fileId) + "&w=" + width + "&h=" + height);
			in = WebClient.create().getStream(context, rUrl, AuthService.sessionId, 60000);
			return BitmapFactory.decodeStream(in);
		} catch (OutOfMemoryError e) {
			// Nothing is rethrown here. Control leaves the try after finally closes the stream and
			// reaches the IOException at the end, which is only reached after an OutOfMemoryError.
			System.gc();
		} finally {
			if (in != null)
				in.close();
		}

		throw new IOException("IOException");
	}

	/**
	 * 원본이미지 가져오기
	 */
	public Bitmap getBitmapOriginal(Context context, final String fileId, final int width, final int height) throws Exception {
		if (!AuthService.isLogined(context))
			throw new ValleMexException(context, AuthService.ERROR_AUTH_INFO);

		InputStream in = null;
		try {
			// Same thumbnail endpoint with source=original added, and a timeout argument of 120000
			// instead of 60000.
			rUrl = super.attachUrl("/mobile/thumbnail?fileId=" + ConvertUtil.encodeUrl(fileId) + "&w=" + width + "&h=" + height + "&source=original");
			in = WebClient.create().getStream(context, rUrl, sessionId, 120000);
			// The OutOfMemoryError handler does not catch this IOException, so it propagates once
			// finally has run.
			if (in ==null)
				throw new IOException("stream is null");
			return BitmapFactory.decodeStream(in);
		} catch (OutOfMemoryError e) {
			System.gc();
		} finally {
			if (in != null)
				in.close();
		}

		throw new IOException("io exception");
	}

	public boolean isFileExist(Context context, final String filePath) throws Exception {
		if (!AuthService.isLogined(context)) {
			throw new ValleMexException(context, AuthService.ERROR_AUTH_INFO);
		}

		rUrl = super.attachUrl("/mobile/exists?path=" + ConvertUtil.encodeUrl(filePath));

		result = WebClient.get(context, rUrl, sessionId, 30000);
		JSONObject json = JsonUtil.jsonObject(result);
		String code = json.getString("code");
		// Any other code raises ValleMexException with the code appended, e.g. "received error
		// code02.003". A success reply without "exists" makes getBoolean throw JSONException.
		if (!"01.000".equals(code))
			throw new ValleMexException("received error code" + code);

		return json.getBoolean("exists");
	}

	public FileInfoVO getFileInfo(Context context, final String fileId) throws Exception {
		if (!AuthService.isLogined(context)) {
			throw new ValleMexException(context, AuthService.ERROR_AUTH_INFO);
		}

		rUrl = super.attachUrl("/mobile/iteminfo?fileId=" + ConvertUtil.encodeUrl(fileId));

		result = WebClient.get(context, rUrl, sessionId, 30000);
		// The reply is parsed here only to check the code and is parsed again in parseFileInfo. A
		// failure code surfaces as JSONException, not ValleMexException.
		if (!"01.000".equals(JsonUtil.jsonObject(result).getString("code")))
			throw new JSONException("exception occur");

		return FileService.parseFileInfo(result);
	}

	/**
	 * A missing "info" object throws JSONException. Each member inside it is optional, and a
	 * missing one leaves that field as FileInfoVO.newInstance set it.
	 */
	static FileInfoVO parseFileInfo(String requestResult) throws JSONException {
		JSONObject json = JsonUtil.jsonObject(requestResult).getJSONObject("info");
		FileInfoVO vo = FileInfoVO.newInstance();
		if (json.has("isdir"))
			vo.isdir = json.getBoolean("isdir");
		if (json.has("name"))
			vo.fileName = json.getString("name");
		if (json.has("source"))
			vo.source = json.getString("source");
		if (json.has("description"))
			vo.description = json.getString("description");
		if (json.has("path"))
			vo.path = json.getString("path");
		if (json.has("lastModified"))
			vo.lastModified = json.getLong("lastModified");
		if (json.has("type"))
			vo.type = json.getString("type");

		if (json.has("alternateLink"))
			vo.alternateLink = json.getString("alternateLink");
		if (json.has("thumbnailLink"))
			vo.thumbnailLink = json.getString("thumbnailLink");
		if (json.has("embedLink"))
			vo.embedLink = json.getString("embedLink");
		if (json.has("size"))
			vo.size = json.getLong("size");
		return vo;
	}

	/**
	 * The returned ItemVO always carries the reply code. Its other fields are filled only when
	 * that code is "01.000", so callers must check code first.
	 */
	public ItemVO rename(Context context, final String fileId, final String fileName) throws Exception {
		if (!AuthService.isLogined(context)) {
			throw new ValleMexException(context, AuthService.ERROR_AUTH_INFO);
		}

		rUrl = super.attachUrl("/mobile/rename");

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("currentFileId", fileId));
		params.add(new BasicNameValuePair("destinationName", fileName));

		result = WebClient.post(context, rUrl, AuthService.sessionId, params, 30000);

		ItemVO itemInfo = new ItemVO();
		itemInfo.code = JsonUtil.getString(result, "code");

		if ("01.000".equals(itemInfo.code)) {
			// The "result" member is fetched as text and parsed again into an object, and each
			// field is copied only if present.
			JSONObject itemObj = JsonUtil.jsonObject(JsonUtil.getString(result, "result"));
			if (itemObj.has("id"))
				itemInfo.id = itemObj.getString("id");
			if (itemObj.has("dir"))
				itemInfo.dir = itemObj.getBoolean("dir");
			if (itemObj.has("name"))
				itemInfo.name = itemObj.getString("name");
			if (itemObj.has("size"))
				itemInfo.size = itemObj.getLong("size");
			if (itemObj.has("gmtCreated"))
				itemInfo.created = itemObj.getLong("gmtCreated");
			if (itemObj.has("gmtModified"))
				itemInfo.modified = itemObj.getLong("gmtModified");
		}
		return itemInfo;
	}

	public boolean removeFiles(Context context, String[] fileIdArray) throws Exception {
		if (!AuthService.isLogined(context)) {
			throw new ValleMexException(context, AuthService.ERROR_AUTH_INFO);
		}

		// Builds the array text by hand: each id is quoted, "/" becomes "\/", and a comma follows
		// every id but the last. For {"a/b", "c"} it gives ["a\/b","c"], while an empty array
		// stays "[]".
		String idArray = "[]";
		if (fileIdArray.length > 0) {
			idArray = "[";
			for (int i = 0; i < fileIdArray.length; i++) {
				if (i == (fileIdArray.length - 1)) {
					idArray += "\"" + fileIdArray[i].replace("/", "\\/") + "\"";
				} else {
					idArray += "\"" + fileIdArray[i].replace("/", "\\/") + "\"" + ",";
				}
			}
			idArray += "]";
		}

		rUrl = super.attachUrl("/mobile/delete");

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sources", idArray));
		params.add(new BasicNameValuePair("recycle", "true"));

		result = WebClient.post(context, rUrl, sessionId, params, 180000);

		return "01.000".equals(JsonUtil.getString(result, "code"));
	}

	public boolean copyFiles(Context context, final String destinationId, String[] fileIdArray) throws Exception {
		if (!AuthService.isLogined(context)) {
			throw new ValleMexException(context, AuthService.ERROR_AUTH_INFO);
		}

		String idArray = "[]";
		if (fileIdArray.length > 0) {
			idArray = "[";
			for (int i = 0; i < fileIdArray.length; i++) {
				if (i == (fileIdArray.length - 1)) {
					idArray += "\"" + fileIdArray[i].replace("/", "\\/") + "\"";
				} else {
					idArray += "\"" + fileIdArray[i].replace("/", "\\/") + "\"" + ",";
				}
			}
			idArray += "]";
		}

		rUrl = super.attachUrl("/mobile/copy");

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("destination", destinationId));
		// Same array text as in removeFiles. The destination id is sent beside it as a separate
		// form parameter.
		params.add(new BasicNameValuePair("sources", idArray));

		result = WebClient.post(context, rUrl, sessionId, params, 300000);

		return "01.000".equals(JsonUtil.getString(result, "code"));
	}

	/**
	 * Any exception inside the try, from network errors to an unreadable reply, makes this return
	 * false, and so does a non-success code. Only a missing login throws.
	 */
	public boolean upload(Context context, String servicePath, String fileName, File file) throws Exception {
		if (!AuthService.isLogined(context)) {
			throw new ValleMexException(context, AuthService.ERROR_AUTH_INFO);
		}

		try {
			HttpClient httpclient = WebClientFactory.createHttpClient(context, 1800000);

			// Unlike the other methods, the query is appended after attachUrl instead of being
			// passed into it.
			rUrl = super.attachUrl("/mobile/upload") + "?path=" + ConvertUtil.encodeUrl(servicePath) + "&name=" + ConvertUtil.encodeUrl(fileName);

			HttpPost httppost = new HttpPost(rUrl);
			httppost.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			// Here the session is sent as the x-vallemex-mapi-sid header on a client built directly,
			// not through WebClient.
			httppost.addHeader("x-vallemex-mapi-sid", AuthService.sessionId);

			MimeTypeUtil.getMimeType(FileUtil.getFileExtension(file.getName()));
			FileWithDebugBody fBody = new FileWithDebugBody(file);
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// The file is sent as the single part named "file". The fileName argument reaches the
			// server only through the query string.
			reqEntity.addPart("file", fBody);
			httppost.setEntity(reqEntity);

			HttpResponse response = httpclient.execute(httppost);

			if ("01.000".equals(JsonUtil.getString(EntityUtils.toString(response.getEntity(), "UTF-8"), "code"))) {
				return true;
			}
		} catch (Exception e) {
			;
		}
		return false;
	}

	public String getEvernoteUrl(Context context, final String fileId) throws Exception {
		if (!AuthService.isLogined(context)) {
			throw new ValleMexException(context, AuthService.ERROR_AUTH_INFO);
		}

		rUrl = super.attachUrl("/mobile/evernote/publicUrl?fileId=" + ConvertUtil.encodeUrl(fileId));
		// The reply body is returned as received, with no code check or parsing.
		result = WebClient.get(context, rUrl, sessionId, 30000);

		return result;
	}
}
