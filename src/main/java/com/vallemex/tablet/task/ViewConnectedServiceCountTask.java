package com.vallemex.tablet.task;

import android.content.Context;
import android.preference.Preference;

import com.vallemex.android.lib.asynctask.DAsyncTask;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.tablet.R;
import com.vallemex.tablet.logic.CloudService;

public class ViewConnectedServiceCountTask extends DAsyncTask<String, Integer, Integer> {
  static final String CNAME = ViewConnectedServiceCountTask.class.getSimpleName();
  /**
   * Shared by all instances: the last received count, starting at 0. onPreExecute shows it before
   * the new request finishes.
   */
  static int count = 0;
  private Context ctx;
  private Preference preference;

  public ViewConnectedServiceCountTask(Context ctx, Preference preference) {
    this.ctx = ctx;
    this.preference = preference;
  }

  @Override
  protected void onPreExecute() {
    if (ctx != null && preference != null) {
      // 마지막으로 받은 개수를 먼저 보여준다.
      preference.setSummary(count + " " + this.ctx.getString(R.string.lbl_connected));
    }
  }

  @Override
  protected Integer doInBackground(String... arg0) {
    Integer integer = null;
    try {
      // Without a network, or when the call throws, null is returned, and onPostExecute keeps the
      // last count.
      if (NetworkUtil.isAvailable(ctx))
        integer = CloudService.create().getConnectedCount(ctx, "ALL", 30000);
    } catch (Exception e) {
      Logger.e(CNAME, ExceptionUtil.exception(e));
    }
    return integer;
  }

  @Override
  protected void onPostExecute(Integer result) {
    Logger.d(CNAME, "result=" + result);
    // The shared count is updated only when a result was received and ctx and preference are set.
    if (result != null && ctx != null && preference != null) {
      count = result;
      preference.setSummary(count + " " + this.ctx.getString(R.string.lbl_connected));
    }
  }
}
