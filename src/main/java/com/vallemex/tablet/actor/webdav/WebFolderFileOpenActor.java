/*
 * Opens a remote WebDAV file with an app on the device. For audio and video, the task does no
 * network work and returns true, and onPostExecute passes the original URL to a viewer with a
 * generic audio or video type. Other files are downloaded under their name into the download
 * directory, but only if the resolved path stays inside that directory. When the download
 * succeeds, the local file is opened with a MIME type chosen from the extension. fetch rejects an
 * empty extension with a toast, maps the extension, and then starts the task.
 */
package com.vallemex.tablet.actor.webdav;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.FileTypeChecker;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.MimeTypeUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.actor.AbstractActor;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;

public class WebFolderFileOpenActor extends AbstractActor
{
	final static String CNAME = WebFolderFileOpenActor.class.getSimpleName();

	private Context ctx;
	private String fileUrl, fileName, fileExt;
	private long size, fileModified;

	public static WebFolderFileOpenActor newInstance(Context ctx, String fileUrl, String fileName, String fileExt, long size, long fileModified)
	{
		WebFolderFileOpenActor newInstance = new WebFolderFileOpenActor();

		newInstance.ctx				= ctx;
		newInstance.fileUrl			= fileUrl;
		newInstance.fileName		= fileName;
		newInstance.fileExt			= fileExt;
		newInstance.size			= size;
		newInstance.fileModified	= fileModified;

		return newInstance;
	}
	
	/**
	 * Maps gdoc, gdocx, gxls, gxlsx, gppt and gpptx, in any letter case, to the matching Office
	 * extension; for example, "GXLS" gives "xls". Any other value, including null or empty, is
	 * returned unchanged and keeps its original case.
	 */
	static String filteredExtension(String fileExt) {
		if (!StringUtil.isEmpty(fileExt)) {
			String filteredExt = fileExt.toLowerCase(Locale.getDefault());
			if ("gdoc".equals(filteredExt))			fileExt = "doc";
			else if ("gdocx".equals(filteredExt))	fileExt = "docx";
			else if ("gxls".equals(filteredExt))	fileExt = "xls";
			else if ("gxlsx".equals(filteredExt))	fileExt = "xlsx";
			else if ("gppt".equals(filteredExt))	fileExt = "ppt";
			else if ("gpptx".equals(filteredExt))	fileExt = "pptx";
		}
		
		return fileExt;
	}

	/**
	 * Canonical paths resolve ".." segments before the comparison. The trailing separator keeps a
	 * sibling directory from passing: with base /data/dl, the file /data/dl2/x does not start with
	 * "/data/dl/" and is rejected. The base directory itself also fails, because "/data/dl" does
	 * not start with "/data/dl/".
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	@Override
	protected void fetch()
	{
		if (StringUtil.isEmpty(fileExt))
			ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.msg_not_support_file));
		else {
			try {
				fileExt = filteredExtension(fileExt);
				new GetWebFolderFileTask().execute("");
			}
			catch (Exception e) {
			}	
		}
	}
	
	@Override
	protected void postfetch()
	{
	}
	
	class GetWebFolderFileTask extends AsyncTask<String, Integer, Boolean> {
        private File localFile = null;

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            try {
            	if (StringUtil.isEmpty(fileUrl))
            		result = false;
            	else {
            		// Calling the mapping a second time changes nothing, because none of its
            		// outputs is one of its inputs.
            		fileExt = filteredExtension(fileExt);
            		
            		// Media is never downloaded. Reporting true here lets onPostExecute hand the
            		// remote URL to a viewer that can stream it.
            		if (FileTypeChecker.isAudioFile(fileExt) || FileTypeChecker.isVideoFile(fileExt))
            			result = true;
            		else {
            			HttpURL url = new HttpURL(fileUrl);
            			url.setUserinfo("demo_user", "YOUR_PASSWORD");
            			WebdavResource res = new WebdavResource(url);
            			try {
            				String fromFile = res.getPath();
            				String downloadDir = String.valueOf(FileUtil.downloadWidiskDirectory());
            				// fileName is joined to the download directory as given. A name such
            				// as "../x" resolves outside that directory, so the check below
            				// returns false and nothing is downloaded.
            				File targetFile = new File(downloadDir + "/" + fileName);
            				if (!isInsideDirectory(new File(downloadDir), targetFile))
            					result = false;
            				else {
            					// localFile is set only after the path check passes. onPostExecute
            					// opens nothing unless this field is non-null.
            					localFile = targetFile;
            					result = res.getMethod(fromFile, localFile);
            				}
            			} finally {
            				// The resource is closed in finally even when getMethod throws. Close
            				// errors are ignored so they do not override the result.
            				try { res.close(); } catch (IOException ignored) { }
            			}
            			Logger.d(CNAME, "result=" + result);
            		}
            	}
                    
            } catch (Exception e) {
            	// Any exception, such as a malformed URL or a network error, is reported as a
            	// failed download.
            	result = false;
            }

            return result;
        } 

        @Override  
        protected void onPostExecute(Boolean result) {
            try {
            	Logger.d(CNAME, "result = " + result);

        		// The media branches do not check result. They always open the remote URL
        		// directly.
        		if (FileTypeChecker.isAudioFile(fileExt)) {
    				Uri myUri = Uri.parse(fileUrl);
    				Intent intent = new Intent(Intent.ACTION_VIEW);
    				intent.setDataAndType(myUri, "audio/*");
    				ctx.startActivity(intent);
        		}
        		else if (FileTypeChecker.isVideoFile(fileExt)) {
    				Uri myUri = Uri.parse(fileUrl);
    				Intent intent = new Intent(Intent.ACTION_VIEW);
    				intent.setDataAndType(myUri, "video/*");
    				ctx.startActivity(intent);
        		}
        		else {
	            	// Non-media files are opened only when the download returned true and a local
	            	// target was chosen.
	            	if (result == true && localFile != null) {
	        			final Uri uri = Uri.fromFile(localFile);
	    
	        			final Intent i = new Intent(Intent.ACTION_VIEW);
	        			i.setDataAndType(uri, MimeTypeUtil.getMimeType(fileExt));
	        			
	        			ctx.startActivity(i);
	    			}
        		}
        	}
            catch(Exception e) {
            	// Any failure to start a viewer, for example when no app handles the type, is
            	// logged and not rethrown.
            	Logger.e(CNAME, ExceptionUtil.exception(e));
            }
        }
	}
}
