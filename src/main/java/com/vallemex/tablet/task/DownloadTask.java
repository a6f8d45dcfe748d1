/*
 * Downloads one file by id over HTTPS into the download directory and mirrors its progress in a
 * status-bar notification. onPreExecute posts the notification, doInBackground streams the body to
 * disk while publishing the running byte count, onProgressUpdate redraws the bar, and
 * onPostExecute shows a complete or incomplete message. All of these share TASK_ID as the
 * notification id and max as the bar's upper bound. A null result, from cancellation or any error,
 * means no file was kept.
 */
package com.vallemex.tablet.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.vallemex.android.lib.asynctask.DAsyncTask;
import com.vallemex.common.util.ConvertUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.HttpsUrlConnectionFactory;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.NotificationReadActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.logic.AuthService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

public class DownloadTask extends DAsyncTask<String, Integer, File> {

	static String CNAME = DownloadTask.class.getSimpleName();

	private Context ctx;
	private String fileId;
	private String fileName;
	private String fileExt;
	private long fileSize;

	static int bufferSize = 1024 * 16;

	NotificationManager notifyManager;
	Notification notification;
	int start = 0;
	int max;
	
	/**
	 * Shared by all instances; each task takes the next value at construction, which gives
	 * concurrent downloads distinct notification ids and PendingIntent request codes.
	 */
	static AtomicInteger atomInteger = new AtomicInteger(12517277);
	int TASK_ID = atomInteger.addAndGet(1);
	
	public DownloadTask(Context ctx, String fileId, String fileName, String fileExt, long fileSize) {

		this.ctx = ctx;
		this.fileId = fileId;
		this.fileName = fileName;
		this.fileExt = fileExt;
		this.fileSize = fileSize;
		// max is fileSize cast to int; a zero here is replaced by an estimate once the stream is
		// open.
		this.max = (int)this.fileSize;
	}
	
	@Override
	protected void onPreExecute() {
		
		this.startDownloadNotification( this.fileName );
	}

	
	public String attachUrl(String subUrl)
	{
		return attachUrl(AuthService.appServerUrl, subUrl);
	}
	
	public String attachUrl(String url, String subUrl)
	{
		// If either part is empty, the result is an empty string rather than a partial URL.
		if(StringUtil.isEmpty(url) || StringUtil.isEmpty(subUrl))
		{
			return "";
		}
		
		// Drops one trailing slash from the base, so a base of "a/" joined with "/b" gives "a/b"
		// rather than "a//b".
		if(url.lastIndexOf("/") == (url.length() -1))
		{
			url = url.substring(0, url.length() -1);
		}
		
		return url.trim() + subUrl.trim();
		
	}

	@Override
	protected File doInBackground(String... params) {

		if (isCancelled()) {
			return null;
		}

		HttpsURLConnection conn = null;
		InputStream is = null;
		BufferedOutputStream bos = null;
		File file = null;
		
		try {

			String rUrl  = attachUrl("/mobile/content?fileId="+ ConvertUtil.encodeUrl(this.fileId));
			conn = HttpsUrlConnectionFactory.create("GET", rUrl, AuthService.getSessionId( ctx ) , 600000);
			is = conn.getInputStream();

			// Slashes in the name become underscores, which keeps the file directly inside the
			// download directory; an older file with the same name is deleted first.
			file = new File(FileUtil.downloadDirectory(), this.fileName.replace("/", "_"));
			if (file.exists()) {
				file.delete();
			}

			if( max == 0 ) {
				
				// available() counts only the bytes readable without blocking, so this bound can
				// be smaller than the real file.
				max = is.available();
			}

			BufferedInputStream bis = new BufferedInputStream(is);
			bos = new BufferedOutputStream(new FileOutputStream(file));

			byte[] b = new byte[bufferSize];
			int rcount = 0;

			int tsize = 0;

			int cicle = 0;
			
			while ((rcount = bis.read(b, 0, b.length)) != -1) {

				if (isCancelled())
				{
					// Deleting the file and setting it to null makes a cancelled download end with
					// a null result and the incomplete message.
					file.delete();
					file = null;
					break;
				}
				
				cicle++;

				tsize += rcount;
				
				// refresh the notification every fourth block and at the end
				if( max == tsize || cicle % 4  == 0 ) {
					// For a 100,000-byte file where every read fills the 16,384-byte buffer,
					// updates go out after the fourth read at 65,536 bytes and after the seventh,
					// when the total reaches max.
					publishProgress(tsize);
				}
				
				bos.write(b, 0, rcount);
			}


		} catch (Exception e) {
			
			if( file != null ) {
				try {
					file.delete();
				} catch( Exception ex ) {
					
				}
			}
			
			return null;
			
		} finally {
		
			if( conn != null )
				conn.disconnect();
			
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
	
				}
			}
			
			if (bos != null) {
				try {
					// Closing bos flushes its buffer, and this runs before the file is returned,
					// so the returned file holds every written byte.
					bos.close();
				} catch (IOException e) {
				}
			}
		}
		
		return file;
	}
	

	@Override 
	protected void onProgressUpdate( Integer... progress ) {
		
		// A fresh RemoteViews is built on each update; newRemoteViews sets the bar to start, and
		// the next line overrides it with the byte count in progress[0].
		RemoteViews rView = newRemoteViews();
		rView.setProgressBar( R.id.notification_download_progressbar, max, progress[0], false );
		this.notification.contentView = rView;
		notifyManager.notify( this.TASK_ID , this.notification );
	}
	
	@Override
	protected void onPostExecute( File result ) {
		
		Intent intent = new Intent( this.ctx , NotificationReadActivity.class );
		intent.putExtra( "noti_id" , this.TASK_ID );
			
		// FLAG_ONE_SHOT makes the tap intent usable once; it opens NotificationReadActivity with
		// the notification id as noti_id.
		PendingIntent pi = PendingIntent.getActivity( this.ctx , this.TASK_ID , intent , PendingIntent.FLAG_ONE_SHOT );
		if( result == null ) {
			this.notification.setLatestEventInfo( this.ctx , StrCacheMap.str( this.ctx , R.string.lbl_download) , ""+this.fileName+ " download incomplete!",  pi );	
			notifyManager.notify( this.TASK_ID , this.notification );
			
		} else {
			this.notification.setLatestEventInfo( this.ctx , StrCacheMap.str( this.ctx , R.string.lbl_download) , ""+this.fileName+" download complete!", pi );
			notifyManager.notify( this.TASK_ID , this.notification );
		}
	}
	
	private void startDownloadNotification( String filePath ) {
		
		String mimeType = this.fileName + " downloading...";
		
		try {
			
			notification = new Notification( R.drawable.icon_download , mimeType , System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.contentView = newRemoteViews();
			
			notifyManager = (NotificationManager)( this.ctx.getSystemService( this.ctx.NOTIFICATION_SERVICE ) );
			notifyManager.notify( this.TASK_ID , this.notification );
			
		} catch( Exception e ) {
			
		}
	}
	
	private RemoteViews newRemoteViews()
	{
		RemoteViews remoteView = new RemoteViews( this.ctx.getPackageName() , R.layout.notification_download_progress );
		remoteView.setProgressBar( R.id.notification_download_progressbar, this.max, this.start, false );
		remoteView.setTextViewText( R.id.notification_download_title, this.fileName + " downloading..." );
		return remoteView;
	}
}
