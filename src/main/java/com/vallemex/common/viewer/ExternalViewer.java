/*
 * Gets a file into the local cache, either by reusing a cached copy or by downloading it, then
 * hands it to an external app with an ACTION_VIEW intent. view starts an AsyncTask on
 * Constants.EXECUTOR. onPreExecute shows a progress dialog only when a download is expected.
 * doInBackground chooses between the cached copy and a fresh HTTPS download whose address comes
 * from Viewer.attachUrl. onPostExecute checks the size and launches the viewer. The cache key
 * fileId + "." + fileExt is shared by the existence check, the lookup and the write target.
 */
package com.vallemex.common.viewer;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.vallemex.common.Constants;
import com.vallemex.common.util.ConvertUtil;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.HttpsUrlConnectionFactory;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.MimeTypeUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.util.ListIconUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class ExternalViewer extends Viewer{
	final static String CNAME = ExternalViewer.class.getSimpleName();
	
	private Context ctx;
	private ExternalViewer(Context c){
		ctx = c;
	}
	
	public static ExternalViewer create(Context c){
		return new ExternalViewer(c);
	}
	
	public void view(String fileId, String fileName, String fileExt, long fileSize, long modified){
		new ExternalViewTask(ctx, fileId, fileName, fileExt, fileSize, modified).executeOnExecutor(Constants.EXECUTOR, "");
	}
	
	class ExternalViewTask extends AsyncTask<String, Integer, File>{
		private Context ctx;
		private String fileId;
		private String fileName;
		private String fileExt;
		private long fileSize;
		private long fileModified;
		/**
		 * max is the expected byte count cast to int, used as the progress bar maximum; start
		 * stays at 0.
		 */
		int start, max;
		private ProgressDialog pd;
		File file = null;

		public ExternalViewTask(Context c, String fileId, String fileName, String fileExt, long fileSize, long modified){
			ctx = c;
			this.fileId = fileId;
			this.fileName = fileName;
			this.fileExt = fileExt;
			this.fileSize = fileSize;
			max = (int)fileSize;
			this.fileModified = modified;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();

			try{
				// Only a cached non-document file skips the dialog, since that is the one case
				// doInBackground returns at once. Document files may be downloaded again, so they
				// always get a dialog.
				if(!FileUtil.isCachedFileExist(fileId + "." + fileExt) || ListIconUtil.isDocFile(fileExt)){
					// An unknown size (0 or less) gets an indeterminate dialog; otherwise a bar
					// runs from 0 to max.
					if(max <= 0) {
						pd = ProgressDialogFactory.create(ctx, true);
					} else {
						pd = ProgressDialogFactory.create(ctx, start, max, true);
						pd.setMessage(fileName);
						// Names over 30 characters are cut to their first 26 plus "...", so a
						// 40-character name shows as 29 characters.
						if((fileName != null) && (fileName.length() > 30)){
	        				pd.setMessage(fileName.substring(0, 26) + "...");
	        			}
					}
					
					// Cancelling the dialog cancels the task. The copy loop and the finally block
					// check for that, stop and delete the partial file.
					pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog){//취소 했을 경우
							ExternalViewTask.this.cancel(true);
						}
					});
					
					if(pd != null){
						if(!pd.isShowing()){
				        	pd.show();
						}
					}
				}
			}catch(Exception e){}
		}
		
		@Override
		protected File doInBackground(String... params){
			InputStream is = null;
			String rUrl = null;
			HttpsURLConnection conn = null;
			BufferedOutputStream bos = null;
			
			try{
				if(FileUtil.isCachedFileExist(fileId + "." + fileExt)){
					// Non-document files come back from the cache with no freshness check.
					if(!ListIconUtil.isDocFile(fileExt)){
						return FileUtil.getCachedFile(fileId + "." + fileExt);
					} else {
						File cached = FileUtil.getCachedFile(fileId + "." + fileExt);
						long lm = cached.lastModified();
						// Cached documents are checked again. A modified time of 0, a newer server
						// time or a different size deletes the copy and falls through to a
						// download; otherwise the cached copy is returned. For example,
						// fileModified 1000 against lastModified 2000 with equal sizes returns the
						// cache.
						if(fileModified == 0) cached.delete();
						else if(fileModified > lm || fileSize != cached.length()) cached.delete();
						else if(fileModified <= lm) return cached;
					}
				}
				
				// The file id is URL-encoded into the query string, and attachUrl prefixes the
				// path with AuthService.appServerUrl.
				rUrl = attachUrl("/mobile/content" + "?fileId=" + ConvertUtil.encodeUrl(fileId));

				conn = HttpsUrlConnectionFactory.create("GET", rUrl, AuthService.getSessionId(ctx), 600000);
				// Assigned to the field so the catch block and onPostExecute can reach the partly
				// written file.
				file = FileUtil.getCachedFile(fileId + "." + fileExt);
				is = conn.getInputStream();
				bos = new BufferedOutputStream(new FileOutputStream(file));
				
				int rcount;
				byte[] data = new byte[16384];
				while(true){
					rcount = is.read(data, 0, data.length);
					// Cancellation is checked once per 16 KB chunk. Breaking out still returns
					// file, and finally deletes it when the task was cancelled.
					if (rcount == -1 || isCancelled()) {
						break;
					}
					// Called directly on the background thread, not through publishProgress; each
					// chunk's byte count is added to the bar.
					onProgressUpdate(rcount);
					bos.write(data, 0, rcount);
				}
				return file;
			} catch(Exception e){
				// Deletes the partial file and returns null. onPostExecute then either drops the
				// file on the size check or fails on the null result and shows the error toast.
				try{if(file != null) file.delete();}catch(Exception ex){}
				Logger.e(CNAME, ExceptionUtil.exception(e));
				return null;
			} finally {
				// Runs on every path, including the early cached returns, where conn, bos and is
				// are still null.
				DialogDismisser.dismiss(pd);
				if(conn != null) conn.disconnect();
				if(bos != null) try{bos.close();}catch(IOException e){}
				if(is != null) try{is.close();}catch(IOException e){}
				
				if(isCancelled()){
					try{if(file != null) file.delete();}catch(Exception ex){}
				}
			}
		}
		
		@Override
		protected void onProgressUpdate (Integer... progress){
			if(pd != null){
				if(pd.isShowing()){
					pd.setProgress(pd.getProgress()+progress[0]);
				}
			}
		}
		
		@Override
		protected void onPostExecute(File result){
			DialogDismisser.dismiss(pd);
			Logger.d(CNAME, "result=" + result);
			try{
				// A known size that differs from the file length deletes the file and opens
				// nothing, e.g. 5000 expected against 4096 written. A size of 0, or a cached
				// non-document file where the field stays null, skips the check.
				if(file != null && fileSize > 0 && file.length() != fileSize) file.delete();
				else {
					view(result.getAbsolutePath(), fileExt);
				}
			}catch(Exception e){
				ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.err_etc));
			}
		}
		
		private void view(String fullPath, String fileExt) throws Exception, ActivityNotFoundException{
			Uri path = Uri.fromFile(new File(fullPath));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Both branches build the same intent: a MIME type from the extension plus
			// FLAG_ACTIVITY_SINGLE_TOP. A null extension throws here, and onPostExecute turns that
			// into the error toast.
			if(!"note".equals(fileExt.toLowerCase())){
				intent.setDataAndType(path, MimeTypeUtil.getMimeType(fileExt));
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ctx.startActivity(intent);
			} else {
				intent.setDataAndType(path, MimeTypeUtil.getMimeType(fileExt));
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ctx.startActivity(intent);
			}
		}
	}
}
