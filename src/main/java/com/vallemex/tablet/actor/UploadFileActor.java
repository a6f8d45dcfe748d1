/*
 * Runs a background upload queue. add, retry and remove keep the UploadQueueDataSource table and a
 * static in-memory queue in step. fetch starts an UploadTask, which works on a snapshot of the
 * queue, posts each file as multipart to the app server and records status 3 on success or 2 on
 * failure. It also keeps a progress notification up to date. The static success and fail counters
 * build the final summary notification. If a record was added while a pass was running, the retry
 * flag makes onPostExecute start another pass.
 */
package com.vallemex.tablet.actor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.vallemex.android.lib.ZLog;
import com.vallemex.common.Constants;
import com.vallemex.common.util.ConvertUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.JsonUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.MimeTypeUtil;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.util.WebClientFactory;
import com.vallemex.common.util.ValleMexException;
import com.vallemex.tablet.R;
import com.vallemex.tablet.UploadStatusActivity;
import com.vallemex.tablet.db.UploadQueueDataSource;
import com.vallemex.tablet.db.UploadQueueRecord;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.logic.AuthService;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class UploadFileActor extends AbstractActor {
    
    static final String CNAME = UploadFileActor.class.getSimpleName();
    /**
     * Every access goes through synchronized(queue), because the static methods and the background
     * task touch it from different threads.
     */
    static ArrayList<UploadQueueRecord> queue = new ArrayList<UploadQueueRecord>();
    static Lock lock = new ReentrantLock();
    static UploadTask currentTask = null;
    /**
     * Set to true by add and retry and cleared at the start of each pass. If it is true when a
     * pass ends, another pass is started for the records added in the meantime.
     */
    static boolean retry = false;
    /**
     * These counters total results across passes and are reset only by newInstance. A pass started
     * by retry therefore adds to the previous totals.
     */
    static int success = 0;
    static int fail = 0;
   
    /**
     * If set, this is called after each record is processed so that a listening screen can reload.
     */
    public static Initializable initListener = null;
    
    /**
     * A single shared actor. newInstance hands back this same object each time instead of creating
     * a new one.
     */
    static UploadFileActor instance = new UploadFileActor();
    private Context ctx;
    
    
    public static Initializable getInitListener() {
        return initListener;
    }

    public static void setInitListener(Initializable initListener) {
        UploadFileActor.initListener = initListener;
    }

    /**
     * Replaces the shared instance's context and zeroes both counters. Calling it while a pass is
     * running resets that pass's counts.
     */
    public static UploadFileActor newInstance(Context ctx) {
        instance.ctx = ctx;

        success = 0;
        fail = 0;
        
        return instance;
    }
    
    
    /**
     * The record is queued in memory only if the database insert returns true. The return value
     * says no exception happened, not that the insert worked.
     */
    public static boolean add(Context ctx, UploadQueueRecord record) {
        boolean noError = false;
        if(record != null) {
            try {
                // retry is set before the insert, so a pass that is ending will start another pass
                // to pick this record up.
                retry = true;
                boolean result = UploadQueueDataSource.newInstance(ctx).insert(record);
                if(result) {
                    synchronized(queue) {
                        queue.add(record);
                    }
                }
                noError = true;
            } catch (Exception e) {
            }
        }
        return noError;
    }
    
    /**
     * Sets status 1 before the update, which returns a failed record (status 2) to the queue. It
     * is added again only if the update succeeds.
     */
    public static boolean retry(Context ctx, UploadQueueRecord record) {
        boolean noError = false;
        if(record != null) {
            try {
                retry = true;
                record.status = 1;
                boolean result =UploadQueueDataSource.newInstance(ctx).update(record);
                if(result) {
                    synchronized(queue) {
                        queue.add(record);
                    }
                }
                noError = true;
            } catch (Exception e) {
            }
        }
        return noError;
    }
    
    /**
     * Removing a record lets a running pass skip it, because the pass checks the live queue before
     * uploading each snapshot entry.
     */
    public static boolean remove(Context ctx, UploadQueueRecord record) {
        boolean noError = false;
        if(record != null) {
            try {
                boolean result = UploadQueueDataSource.newInstance(ctx).delete(record.id);
                if(result) {
                    synchronized(queue) {
                        queue.remove(record);
                    }
                }
                noError = true;
            } catch (Exception e) {
            }
        }
        return noError;
    }
    
    
    
    @Override
    protected void fetch() {
        // The String argument is a placeholder, since doInBackground ignores its params.
        new UploadTask(ctx).executeOnExecutor(Constants.EXECUTOR, new String[] { "" });
    }

    @Override
    protected void postfetch() {}

    class UploadTask extends AsyncTask<String, Integer, Boolean> {
        private boolean isCancelFlag = false;
        Notification notification;
        NotificationManager notifyManager;
        RemoteViews remoteView;
        /**
         * The counter starts at 1251777 and is only read, never incremented, so each UploadTask
         * posts under the same notification id.
         */
        AtomicInteger atomInteger = new AtomicInteger(1251777);
        int TASK_ID = atomInteger.get();
        private Context ctx;
        private String fileName;
        
        public UploadTask(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                    // retry is cleared before the snapshot is taken, so any add or retry after
                    // this point asks for a follow-up pass.
                    retry = false;
                    ArrayList<UploadQueueRecord> snapshot;
                    synchronized(queue) {
                        // The loop runs over a copy, so add and remove can change the live queue
                        // while an upload is in progress.
                        snapshot = new ArrayList<UploadQueueRecord>(queue);
                    }
                    Iterator<UploadQueueRecord> iter = snapshot.iterator();
                    UploadQueueRecord record;
                    int tSize = snapshot.size();
                    int position = 1;
                    boolean result;
                    while(iter.hasNext()) {
                        record = iter.next();
                        synchronized(queue) {
                            // Skips records removed from the live queue after the snapshot was
                            // taken. These skipped records do not advance position.
                            if(!queue.contains(record)) {
                                continue;
                            }
                        }
                        
                        fileName = record.fileName;
                        
                        // The notification title is a counter, not the file name. For example, the
                        // second of three records shows "2 / 3 uploading...".
                        startUploadNotification(position + " / " + tSize);
                        
                        // Without a network the record is marked failed (status 2) at once, with
                        // no upload attempt.
                        if(!NetworkUtil.isAvailable(ctx)) {
                            record.status = 2;
                            UploadQueueDataSource.newInstance(ctx).update(record);
                            fail++;
                        }
                        else {
                            // An exception thrown here, such as the not-logged-in error from
                            // upload, escapes to the outer catch and ends the whole pass. Later
                            // records stay queued.
                            result = upload(ctx, record.dest, record.fileName, new File(record.fileFullPath));
                            if(!result) {
                                record.status = 2;
                                UploadQueueDataSource.newInstance(ctx).update(record);
                                fail++;
                            }
                            else {
                                record.status = 3;
                                record.completeTime = System.currentTimeMillis();
                                UploadQueueDataSource.newInstance(ctx).update(record);
                                success++;
                            }
                        }
                        position++;
                        synchronized(queue) {
                            // Each record processed, whether it succeeded or failed, leaves the
                            // in-memory queue. Only a later retry call puts it back.
                            queue.remove(record);
                        }
                        if(initListener != null) {
                            initListener.initialize();
                        }
                    }
            } catch(Exception e) {
                
            }
            // Always returns true. The real outcome is carried by the success and fail counters.
            return true;
        }
        
        /**
         * progress[0] is the value and progress[1] the maximum, matching what
         * FileWithDebugBody.update publishes. Updates that arrive after onPostExecute sets
         * isCancelFlag are dropped.
         */
        protected void onProgressUpdate(Integer... progress) {
            Logger.d(CNAME, "update call, progress value [0] =" + progress[0] + ", [1] = " + progress[1]);
            if (!isCancelFlag) {
                try {
                    // The view is rebuilt on each update, so the title shows the file name of the
                    // record now uploading.
                    RemoteViews rView = newRemoteViews(fileName);
                    
                    rView.setProgressBar(R.id.noti_upload_progress_bar, progress[1], progress[0], false);
                    notification.contentView = rView;
                    notifyManager.notify(TASK_ID, notification);
                    
                } catch (Exception e) {
                    ZLog.e("LocalFileRenameActor Error", e);
                }
            }
        }
        
        /**
         * Joins a base URL and a path, dropping one trailing slash from the base. For example,
         * "a/" and "/b" give "a/b". If either part is null or empty, it returns "".
         */
        private String attachUrl(String url, String subUrl) {
            if (StringUtil.isEmpty(url) || StringUtil.isEmpty(subUrl)) {
                return "";
            }

            if (url.lastIndexOf("/") == url.length() - 1) {
                url = url.substring(0, url.length() - 1);
            }

            url = url.trim();
            subUrl = subUrl.trim();

            return url + subUrl;
        }
        
        @SuppressWarnings("unused")
        public boolean upload(Context ctx, String servicePath, String fileName, File file) throws Exception {
            if (!AuthService.isLogined(ctx)) {
                throw new ValleMexException(ctx, AuthService.ERROR_AUTH_INFO);
            }

            try {
                HttpClient httpClient = WebClientFactory.createHttpClient(ctx, 1800000);
                // The target path and file name go into the query string, URL-encoded by
                // ConvertUtil.
                String rUrl = attachUrl(AuthService.appServerUrl, "/mobile/upload") + "?path=" + ConvertUtil.encodeUrl(servicePath) + "&name=" + ConvertUtil.encodeUrl(fileName);
                
                HttpPost post = new HttpPost(rUrl);
                post.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                
                // The session id header is what links the request to the logged-in user.
                post.addHeader("x-vallemex-mapi-sid", AuthService.getSessionId(ctx));
                
                String mimeType = MimeTypeUtil.getMimeType(FileUtil.getFileExtension(file.getName()));
                // The upload goes through FileWithDebugBody so that streaming the body reports
                // progress back to this task.
                FileWithDebugBody fBody = new FileWithDebugBody(file, this);
                MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                reqEntity.addPart("file", fBody);
                post.setEntity(reqEntity);
                
                HttpResponse response = httpClient.execute(post);
                
                String returnJson = EntityUtils.toString(response.getEntity(), "UTF-8");
                
                String code = JsonUtil.getString(returnJson, "code");
                
                // Only a "code" of "01.000" in the response JSON counts as success. Any other
                // code, or a missing one, returns false.
                if("01.000".equals(code)) {
                    return true;
                }
            } catch (Exception e) {
                
            }
            
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // Setting this first stops further progress updates, including late ones from the
            // upload body, from overwriting the summary.
            isCancelFlag = true;

            Intent intent = new Intent(ctx, UploadStatusActivity.class);
            intent.putExtra("noti_id", TASK_ID);
            PendingIntent pi = PendingIntent.getActivity(ctx, TASK_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            String message;            
            if(notifyManager == null) {
                // The manager is looked up here when no record started a notification, for example
                // when every snapshot entry was skipped.
                notifyManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            
            try {
                if(notification != null) {
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    // AUTO_CANCEL is set and then NO_CLEAR is added, so the summary is removed by
                    // tapping it but not by clearing all notifications.
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                }
                
                // Picks the wording from the counters. For example, 3/0 gives "3 file(s) uploaded
                // successfully" and 0/2 gives "2 upload failed". Any other mix, including 0/0,
                // shows both lines.
                if(success > 0 && fail == 0) {
                    message = success + " file(s) uploaded successfully";
                    if(notification == null) {
                        notification  = new Notification(R.drawable.icon_upload, message, System.currentTimeMillis());
                    }
                    notification.setLatestEventInfo(ctx, ctx.getString(R.string.lbl_upload_result), message, pi);
                    notifyManager.notify(TASK_ID, notification);
                }
                else if(success == 0 && fail > 0) {
                    message = fail + " upload failed";
                    if(notification == null) {
                        notification  = new Notification(R.drawable.icon_upload, message, System.currentTimeMillis());
                    }
                    notification.setLatestEventInfo(ctx, ctx.getString(R.string.lbl_upload_result), message, pi);
                    notifyManager.notify(TASK_ID, notification);
                }
                else {
                    message = success + " file(s) uploaded successfully\n" + fail + " upload failed";
                    if(notification == null) {
                        notification  = new Notification(R.drawable.icon_upload, message, System.currentTimeMillis());
                    }
                    notification.setLatestEventInfo(ctx, ctx.getString(R.string.lbl_upload_result), message, pi);
                    notifyManager.notify(TASK_ID, notification);
                }
                
                // Starts another pass only when add or retry ran during this one. The counters are
                // not reset, so its summary includes this pass.
                if(retry) {
                    isCancelFlag = false;
                    new UploadThread(ctx).start();
                }
            }
            catch(Exception e) {
                try {
                    // Fallback that tries again with a failure-only message. Its own errors are
                    // ignored.
                    notification.setLatestEventInfo(ctx, ctx.getString(R.string.lbl_upload_result), fail + " upload failed", pi);
                    notifyManager.notify(TASK_ID, notification);
                }
                catch(Exception ee) {
                    
                }
            }           
        }

        
        /**
         * Builds a fresh layout with the bar at 0 of 100 and the given name in the title.
         */
        private RemoteViews newRemoteViews(String fileName) throws Exception {
            RemoteViews remoteView = new RemoteViews(ctx.getPackageName(), R.layout.noti_upload_progress);
            remoteView.setProgressBar(R.id.noti_upload_progress_bar, 100, 0, false);
            remoteView.setTextViewText(R.id.noti_upload_progress_title, fileName + " uploading...");
            
            return remoteView;
        }

        
        /**
         * The parameter gets the "position / total" label, not a file name. The notification is
         * created once and reused for each later record.
         */
        private void startUploadNotification(String fileName) {
            String message = fileName + " uploading...";        
            
            try {
                if(notification == null) {
                    notification  = new Notification(R.drawable.icon_upload, message, System.currentTimeMillis());
                }
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                remoteView = new RemoteViews(ctx.getPackageName(), R.layout.noti_upload_progress);
                remoteView.setProgressBar(R.id.noti_upload_progress_bar, 100, 0, false);
                remoteView.setTextViewText(R.id.noti_upload_progress_title, message);
                
                notification.contentView = remoteView;
                // The manager is fetched again on each call and kept for onProgressUpdate and
                // onPostExecute.
                notifyManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                notifyManager.notify(TASK_ID, notification);
            }
            catch(Exception e) {
                
            }
        }   
        
        /**
         * Reads a stream in 16 KB chunks and publishes the file length and the running byte count
         * after each chunk. It stops at end of stream, on error, or when isCancelFlag is set, and
         * always closes the stream.
         */
        class ProgressUpdaterThread extends Thread {
            UploadTask task;
            InputStream is;
            int fileLength;

            ProgressUpdaterThread(UploadTask task, InputStream is, long len) {
                this.task = task;
                this.is = is;
                // Lengths above Integer.MAX_VALUE are clamped so that they fit the Integer
                // progress values.
                if (len > Integer.MAX_VALUE) {
                    this.fileLength = Integer.MAX_VALUE;
                } else {
                    this.fileLength = (int)len;
                }
            }
            public void run() {
                if (task == null || is == null) {
                    return;
                }

                int st, loopCount = 0;
                long total = 0;
                byte[] data = new byte[16384];

                try {
                    while ((st = is.read(data)) != -1) {
                        loopCount++;

                        total += st;

                        // The read total is already updated when the cancel check breaks, but that
                        // last chunk is not published.
                        if (isCancelFlag) {
                            break;
                        }

                        task.publishProgress(fileLength, (total > Integer.MAX_VALUE)?Integer.MAX_VALUE:(int)total);
                    }
                } catch (Exception e) {
                    // ignore
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ee) {
                            // ignore
                        }
                    }
                }
            }
        }
        
        /**
         * A FileBody that counts bytes as the multipart entity writes them. Each whole-percent
         * change is pushed to the owning UploadTask as {percent, 100}.
         */
        public class FileWithDebugBody extends FileBody 
        {
            private long writeCount = 0;
            private long fileLength = 0;
            private Integer[] progress = new Integer[2];
            private int currentStatus = 0;
            private UploadTask task;
            
            public FileWithDebugBody(final File file, UploadTask task) {
                super(file);
                this.fileLength = file.length();
                this.task = task;
            }

            /**
             * This constructor leaves task null and fileLength 0.
             */
            public FileWithDebugBody(final File file, final String mimeType) {
                super(file, mimeType);
            }

            public void update() {
              // The percentage uses the file length taken at construction. For example, a
              // 10,000-byte file at 5,120 bytes written gives 5120*100/10000 = 51.
              final int status = (int)(this.writeCount*100/this.fileLength);
              // Progress is published only when the whole percent changes, which limits
              // notification updates to about 100 per file.
              if(currentStatus != status) {
                  progress[0] = status;
                  progress[1] = 100;
                  if(this.task != null) {
                      this.task.publishProgress(progress);
                  }
                  currentStatus = status;
              }
            }
            
            public void writeTo(final OutputStream out) throws IOException {
                super.writeTo(new FilterOutputStream(out) {
                    @Override
                    public void write(int b) throws IOException {
                        writeCount++;
                        super.write(b);
                        // Checking every 1024 bytes keeps the percentage maths off the per-byte
                        // path.
                        if (writeCount % 1024 == 0) 
                            FileWithDebugBody.this.update();
                    }
                });
              }
            }
    }

    /**
     * Starts a new UploadTask pass from onPostExecute when retry is set.
     */
    public class UploadThread extends Thread {
        
        private Context ctx;
        
        public UploadThread(Context ctx) {
            this.ctx = ctx;
        }
        
        public void run() {
            new UploadTask(ctx).executeOnExecutor(Constants.EXECUTOR, new String[] { "" });
        }
    }
    
}
