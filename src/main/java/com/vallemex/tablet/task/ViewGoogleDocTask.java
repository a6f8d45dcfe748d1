/*
 * Loads file metadata for one file id on a background thread and shows it in a WebView.
 * doInBackground asks FileService for the file info. onPostExecute then checks the login state,
 * passes the alternate link to the SetUrlListener and loads the embed link into the WebView, with
 * any "/present/embed" segment rewritten to "/present/view".
 */
package com.vallemex.tablet.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.vallemex.android.lib.asynctask.DAsyncTask;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.listener.SetUrlListener;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.FileService;
import com.vallemex.tablet.vo.FileInfoVO;

public class ViewGoogleDocTask	extends DAsyncTask<String, Integer, FileInfoVO> {
	
	static String CNAME = ViewGoogleDocTask.class.getSimpleName();
	
	private Context	ctx;
	private String	fileId;
	private String	fileName;
	private WebView wv;
	private SetUrlListener urlListener;
	
	public ViewGoogleDocTask(Context ctx, String fileId, WebView wv, SetUrlListener urlListener) {
		this.ctx = ctx;
		this.fileId = fileId;
		this.wv = wv;
		this.urlListener = urlListener;
	}
	
	public ViewGoogleDocTask(Context ctx, String fileId, String fileName, WebView wv, SetUrlListener urlListener) {
		this.ctx = ctx;
		this.fileId = fileId;
		this.fileName = fileName;
		this.wv = wv;
		this.urlListener = urlListener;
	}
	
	@Override
	protected FileInfoVO doInBackground(String... param) {
		
		FileInfoVO result = null;
		
		// The varargs parameter is not read; the file id comes from the constructor. An empty id
		// or an earlier cancel returns null without any request.
		if (!isCancelled() && !StringUtil.isEmpty(this.fileId)) {
			
			try {
				
				result = FileService.create().getFileInfo(this.ctx, this.fileId);
				
			} catch(Exception e){
				result = null;
			}
		}
		
		return result;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	protected void onPostExecute(FileInfoVO result) {
		
		try {
			
			// The login check runs before the result is looked at, so an expired session shows the
			// expiry toast and opens IndexActivity even when the fetch succeeded.
			if (!AuthService.isLogined(this.ctx)) {
				
				ToastFactory.show(this.ctx, StrCacheMap.str(this.ctx, R.string.msg_expired_authentication));
				this.ctx.startActivity(new Intent(this.ctx, IndexActivity.class));
				return;
				
			}
			
			if (!isCancelled() && result != null) {
				
				// Both links must be non-empty; if either is missing, nothing is loaded and no
				// toast is shown. Example: an embed link ending in "/present/embed?start=false" is
				// loaded as "/present/view?start=false".
				if (!StringUtil.isEmpty(result.alternateLink) && !StringUtil.isEmpty(result.embedLink)) {
					
					urlListener.setUrl(result.alternateLink.trim());
					wv.loadUrl(result.embedLink.trim().replaceAll("/present/embed", "/present/view"));
				}
			} else {
				
				ToastFactory.show(this.ctx, StrCacheMap.str(this.ctx, R.string.err_etc));
			}
		
		} catch (Exception e) {
			// DO NOTHING
		}
	}
	
}
