/*
 * Logs the user out in three stages. onPreExecute shows a progress dialog unless isSystemCall is
 * set. doInBackground removes the passcode and then calls the server logout, and it returns true
 * whatever happens, so onPostExecute always runs the local cleanup. That cleanup dismisses the
 * dialog, removes auth info, a preference and the account, and resets a shared popup flag. It
 * deletes the cache directory only when deleted is true, and for non-system calls it opens
 * IndexActivity.
 */
package com.vallemex.tablet.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.vallemex.android.lib.asynctask.DAsyncTask;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.PrefsUtil;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.tablet.AbstractTabActivity;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.PasscodeCheckActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.ValleMexAuthenticator;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.SecurityService;

public class LogoutTask extends DAsyncTask<String, Integer, Boolean> {
  static final String CNAME = LogoutTask.class.getSimpleName();
  private ProgressDialog pd;
  private Context ctx = null;
  private boolean deleted = false;

  /**
   * When true, no dialog is shown and no activity is started or finished.
   */
  private boolean isSystemCall = false;

  public LogoutTask(Context ctx, boolean deleted) {
    this.ctx = ctx;
    this.deleted = deleted;
  }

  public LogoutTask(Context c, boolean deleted, boolean isSystemCall) {
    this.ctx = c;
    this.deleted = deleted;
    this.isSystemCall = isSystemCall;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    if (!isSystemCall) {
      pd = ProgressDialogFactory.create(ctx, "", ctx.getString(R.string.load_logout), false);
      if (pd != null) pd.show();
    }
  }

  @Override
  protected Boolean doInBackground(String... params) {
    try {
      SecurityService.instance().removePasscode(ctx);
      AuthService.newInstance().logout(ctx);
    } catch (Exception e) {
    }
    // Exceptions from either service call are swallowed, so a failed server logout still leads to
    // the local cleanup.
    return true;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    DialogDismisser.dismiss(pd);
    try {
      AuthService.removeAuthInfo(ctx);
      PrefsUtil.remove(ctx, "do_not_show_value");
      // Resets a static flag shared with AbstractTabActivity so the next session starts with it
      // cleared.
      AbstractTabActivity.ALERT_DIALOG_POPUP = false;

      ValleMexAuthenticator.removeAccount(ctx);
      if (deleted) FileUtil.removeCacheDirectory();

      if (!isSystemCall) {
        // 메인으로 가기
        ctx.startActivity(new Intent(ctx, IndexActivity.class));
        // passcode 로그인 on/off 상태 체크 종료시키기
        Activity activity = (Activity) ctx;
        if (activity instanceof PasscodeCheckActivity) 
          activity.finish();
      }
    } catch (Exception e) {
    }
  }
}
