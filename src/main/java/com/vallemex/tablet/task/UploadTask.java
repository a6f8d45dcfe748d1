/*
 * Downloads a file's content by id from the app server over HTTPS into the download directory,
 * while a status-bar notification shows the progress. onPreExecute must run first because it
 * creates notification, remoteView and notifyManager, which onProgressUpdate and onPostExecute
 * reuse. doInBackground streams the response to disk in 16 KB reads and pushes progress as it
 * goes. onPostExecute rewrites the same notification as complete or incomplete, with a one-shot
 * intent to NotificationReadActivity.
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

public class UploadTask extends DAsyncTask<String, Integer, File> {
  static String CNAME = UploadTask.class.getSimpleName();
  static int bufferSize = 1024 * 16;
  private Context ctx;
  private String fileId;
  private String fileName;
  private long fileSize;
  private String fileExt;
  /**
   * Shared by all instances, so each task takes the next value and keeps its own notification.
   */
  static AtomicInteger atomInteger = new AtomicInteger(12517277);
  int start = 0;
  /**
   * Used as both the notification id and the PendingIntent request code, so updates for one
   * download replace only that download's notification.
   */
  int TASK_ID = atomInteger.addAndGet(1);
  Notification notification;
  NotificationManager notifyManager;
  RemoteViews remoteView;
  /**
   * Progress maximum taken from fileSize cast to int; when it is 0, doInBackground replaces it
   * with the stream's available() count.
   */
  int max;

  public UploadTask(Context ctx, String fileId, String fileName, String fileExt, long fileSize) {
    this.ctx = ctx;
    this.fileId = fileId;
    this.fileName = fileName;
    this.fileExt = fileExt;
    this.fileSize = fileSize;
    this.max = (int) fileSize;
  }

  @Override
  protected void onPreExecute() {
    startDownloadNotification(fileName);
  }

  public String attachUrl(String subUrl) {
    return attachUrl(AuthService.appServerUrl, subUrl);
  }

  public String attachUrl(String url, String subUrl) {
    if (StringUtil.isEmpty(url) || StringUtil.isEmpty(subUrl))
      return "";
    if (url.lastIndexOf("/") == url.length() - 1)
      url = url.substring(0, url.length() - 1);
    return (url.trim() + subUrl.trim());
  }

  @Override
  protected File doInBackground(String... params) {
    if (isCancelled()) return null;

    InputStream is = null;
    BufferedOutputStream bos = null;
    HttpsURLConnection conn = null;
    File file = null;
    try {
      String rUrl = attachUrl("/mobile/content?fileId=" + ConvertUtil.encodeUrl(fileId));
      conn = HttpsUrlConnectionFactory.create("GET", rUrl, AuthService.getSessionId(ctx), 600000);
      is = conn.getInputStream();

      // Slashes in the name become underscores, so "a/b.txt" is stored as "a_b.txt" directly in
      // the download directory; a file of that name is deleted first.
      file = new File(FileUtil.downloadDirectory(), this.fileName.replace("/", "_"));
      if (file.exists()) file.delete();
      int tsize = 0;
      int tmpcount = 0;
      int rcount;
      byte[] data;

      if (max == 0) max = is.available();

      // BufferedInputStream 으로 읽기.
      BufferedInputStream bis = new BufferedInputStream(is);
      bos = new BufferedOutputStream(new FileOutputStream(file));
      data = new byte[bufferSize];
      while ((rcount = bis.read(data, 0, data.length)) != -1) {
        // A cancelled download returns null, so onPostExecute shows the incomplete message.
        if (isCancelled()) {
          file = null;
          break;
        } else {
          tsize += rcount;
          tmpcount += rcount;
          // A report is sent when the total reaches max, or once more than bufferSize bytes have
          // accumulated since the last one. With full 16384-byte reads the first leaves tmpcount
          // at 16384, which is not greater, and the second reaches 32768 and reports, so reports
          // come about every two buffers.
          if (max == tsize) {
            onProgressUpdate(tsize);
          } else if (tmpcount > bufferSize) {
            tmpcount = 0;
            onProgressUpdate(tsize);
          }
          bos.write(data, 0, rcount);
        }
      }
    } catch (Exception e) {
      // On any exception the partly written file is deleted and null is returned.
      if (file != null) {
        try {
          file.delete();
        } catch (Exception e2) {
        }
      }
      file = null;
    } finally {
      // Disconnects and closes both streams on every path, ignoring close errors.
      if (conn != null) conn.disconnect();
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
      if (bos != null) {
        try {
          bos.close();
        } catch (IOException e) {
        }
      }
    }
    return file;
  }

  @Override
  protected void onProgressUpdate(Integer... p) {
    // Updates the shared RemoteViews and re-posts the same notification under TASK_ID to refresh
    // the bar.
    remoteView.setProgressBar(R.id.notification_download_progressbar, max, p[0], false);
    notifyManager.notify(TASK_ID, notification);
  }

  @Override
  protected void onPostExecute(File result) {
    Intent intent = new Intent(this.ctx, NotificationReadActivity.class);
    intent.putExtra("noti_id", TASK_ID);
    // FLAG_ONE_SHOT lets the intent be sent only once; the noti_id extra carries TASK_ID to
    // NotificationReadActivity.
    PendingIntent systmeIntent = PendingIntent.getActivity(this.ctx, TASK_ID, intent, PendingIntent.FLAG_ONE_SHOT);
    if (result == null) {
      notification.setLatestEventInfo(this.ctx, StrCacheMap.str(this.ctx, R.string.lbl_download), this.fileName + " download incomplete!",
          systmeIntent);
      notifyManager.notify(TASK_ID, notification);
    } else {
      notification.setLatestEventInfo(this.ctx, StrCacheMap.str(this.ctx, R.string.lbl_download), this.fileName + " download complete!",
          systmeIntent);
      notifyManager.notify(TASK_ID, notification);
    }
  }

  private void startDownloadNotification(String filePath) {
    String message = this.fileName + " downloading~";
    try {
      // Create the notification
      notification = new Notification(R.drawable.icon_download, message, System.currentTimeMillis());
      // FLAG_AUTO_CANCEL removes the notification when the user taps it.
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      remoteView = new RemoteViews(this.ctx.getPackageName(), R.layout.notification_download_progress);
      // The bar starts at start, which is 0, out of max.
      remoteView.setProgressBar(R.id.notification_download_progressbar, max, this.start, false);
      remoteView.setTextViewText(R.id.notification_download_title, message);
      notification.contentView = remoteView;
      notifyManager = (NotificationManager) this.ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      notifyManager.notify(TASK_ID, notification);
    } catch (Exception e) {
    }
  }
}
