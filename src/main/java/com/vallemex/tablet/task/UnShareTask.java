/*
 * Removes a share by id through ShareService in the background, then updates the UI on the main
 * thread. The optional dialog is dismissed first. A toast reports success or failure, and on
 * success the item at index is dropped from the application-wide SharedAdapter. The constructors
 * differ only in whether an Activity and a dialog are supplied.
 */
package com.vallemex.tablet.task;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.vallemex.android.lib.asynctask.DAsyncTask;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.TabletApplication;
import com.vallemex.tablet.adapter.SharedAdapter;
import com.vallemex.tablet.logic.ShareService;

public class UnShareTask extends DAsyncTask<String, Integer, Boolean> {
  static final String CNAME = UnShareTask.class.getSimpleName();
  Context c;
  Activity activity;

  int shareId;
  /**
   * Position in the application's SharedAdapter; it is read in onPostExecute, so it refers to the
   * adapter's contents at that time.
   */
  int index;

  DialogInterface dialog;

  public UnShareTask(Context c, int shareId, int index) {
    this.c = c;
    this.shareId = shareId;
    this.index = index;
  }

  public UnShareTask(Context c, int shareId, int index, Activity activity) {
    this.c = c;
    this.shareId = shareId;
    this.index = index;
    this.activity = activity;
  }

  public UnShareTask(Context c, int shareId, int index, Activity activity, DialogInterface d) {
    this.c = c;
    this.shareId = shareId;
    this.index = index;
    this.activity = activity;
    this.dialog = d;
  }

  @Override
  protected Boolean doInBackground(String... string) {
    // Starts as false, so an exception from the service shows the error toast.
    Boolean b = false;
    try {
      b = ShareService.create().remove(c, shareId);
    } catch (Exception e) {
    }
    return b;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    // Dismissed before the result is checked, so it closes on both success and failure.
    if (dialog != null) dialog.dismiss();
    try {
      if (result != null && result) {
        ToastFactory.show(c, StrCacheMap.str(c, R.string.ok_unshare));
        TabletApplication app = (TabletApplication) c.getApplicationContext();
        if (app.getSharedAdapter() != null) {
          SharedAdapter adapter = app.getSharedAdapter();
          // The item is looked up at index and then removed by object.
          adapter.remove(adapter.getItem(index));

          // Both notifications are sent, invalidation first, so views bound to the adapter redraw
          // from the shortened list.
          adapter.notifyDataSetInvalidated();
          adapter.notifyDataSetChanged();

          if (activity != null) {
            View v = activity.findViewById(R.id.activity_tab_shared_layout);
            if (v == null) {
            }
          }
        }
      } else {
        ToastFactory.show(c, StrCacheMap.str(c, R.string.err_unshare));
      }
    } catch (Exception e) {
    }
  }
}
