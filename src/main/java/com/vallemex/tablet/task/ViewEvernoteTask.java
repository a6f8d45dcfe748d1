/*
 * Fetches a JSON response for a file id from FileService and loads the URL it contains into a
 * WebView. onPostExecute checks things in a fixed order: login state first, then a failed fetch,
 * cancellation or an empty result, then the "code" field, then the "url" field. Only when every
 * check passes is the URL handed to the listener and loaded.
 */
package com.vallemex.tablet.task;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.vallemex.android.lib.asynctask.HAsyncTask;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.JsonUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.listener.SetUrlListener;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.FileService;

public class ViewEvernoteTask extends HAsyncTask<String, Integer, String> {
  static String CNAME = ViewEvernoteTask.class.getSimpleName();

  private Context ctx;
  private String fileId;
  private WebView wv;
  private SetUrlListener urlListener;
  /**
   * Set only when getEvernoteUrl throws; it separates a failed fetch from one that was skipped for
   * cancellation or an empty fileId, which returns null silently.
   */
  private boolean fetchFailed;

  public ViewEvernoteTask(Context ctx, String fileId, WebView wv, SetUrlListener urlListener) {
    this.ctx = ctx;
    this.fileId = fileId;
    this.wv = wv;
    this.urlListener = urlListener;
  }
  
  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected String doInBackground(String... params) {
    if (isCancelled() || StringUtil.isEmpty(fileId))
      return null;

    try {
      return FileService.create().getEvernoteUrl(ctx, fileId);
    } catch (Exception e) {
      Logger.e(CNAME, ExceptionUtil.exception(e));
      fetchFailed = true;
      return null;
    }
  }

  @Override
  protected void onPostExecute(String result) {
    Logger.d(CNAME, "result = " + result);
    try {
      // Checked before the result, so an expired login always sends the user to IndexActivity,
      // even if the fetch succeeded.
      if (!AuthService.isLogined(ctx)) {
        ToastFactory.show(ctx, ctx.getString(R.string.msg_expired_authentication));
        // 메인으로 가기
        ctx.startActivity(new Intent(ctx, IndexActivity.class));
        return;
      }
      // A cancelled task stays silent even when its fetch failed.
      if (fetchFailed && !isCancelled()) {
        ToastFactory.show(ctx, ctx.getString(R.string.err_etc));
        return;
      }
      if (isCancelled() || StringUtil.isEmpty(result))
        return;

      // Any code value other than "01.000" is reported with the generic error toast.
      if (!"01.000".equals(JsonUtil.getString(result, "code"))) {
        ToastFactory.show(ctx, ctx.getString(R.string.err_etc));
        return;
      }

      String srcUrl = JsonUtil.getString(result, "url");
      if (StringUtil.isEmpty(srcUrl)) {
        ToastFactory.show(ctx, ctx.getString(R.string.err_etc));
        return;
      }
      
      // The listener receives the URL as read, and the WebView loads the trimmed form.
      urlListener.setUrl(srcUrl);
      wv.loadUrl(srcUrl.trim());
    } catch (Exception e) {
      Logger.e(CNAME, ExceptionUtil.exception(e));
    }
  }
}
