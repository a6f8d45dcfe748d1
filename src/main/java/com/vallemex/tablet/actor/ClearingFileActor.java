/*
 * Deletes a directory tree in the background while a progress dialog is shown, then refreshes an
 * optional settings screen and shows a message. act calls fetch, which starts ClearingFileTask on
 * Constants.EXECUTOR and returns at once. The task shows the dialog before running and removes
 * filePath in doInBackground. On completion it dismisses the dialog, calls setAdvancedInfo on
 * object when that is a GeneralFragment or SettingActivity, and shows messageId as a toast only on
 * success.
 */
package com.vallemex.tablet.actor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.vallemex.common.Constants;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.SettingActivity;
import com.vallemex.tablet.fr.setting.GeneralFragment;

import java.io.File;

/**
 * ファイルを全削除します。
 */
public class ClearingFileActor extends AbstractActor {
    private Context ctx;
    private String filePath;
    private int messageId;
    /**
     * Optional screen to refresh after clearing; only GeneralFragment and SettingActivity
     * instances are acted on, and any other type is ignored.
     */
    private Object object;

    public static ClearingFileActor newInstance(Context ctx, String filePath, int messageId) {
        ClearingFileActor actor = new ClearingFileActor();
        actor.ctx = ctx;
        actor.filePath = filePath;
        actor.messageId = messageId;
        return actor;
    }

    public static ClearingFileActor newInstance(Context ctx, String filePath, int messageId, Object object) {
        ClearingFileActor actor = new ClearingFileActor();
        actor.ctx = ctx;
        actor.filePath = filePath;
        actor.messageId = messageId;
        actor.object = object;
        return actor;
    }

    @Override
    protected void fetch() {
        new ClearingFileTask().executeOnExecutor(Constants.EXECUTOR, "");
    }

    /**
     * Overridden empty, so nothing runs after the task is queued, and act returns before the
     * deletion has finished.
     */
    @Override
    protected void postfetch() {
    }

    class ClearingFileTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With no context, pd stays null and no progress dialog is shown.
            if (ctx != null) {
                pd = ProgressDialogFactory.create(ctx, "", ctx.getString(R.string.load_clearing), false);
                if (pd != null) pd.show();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean b = false;
            // An empty path counts as failure, so no success toast appears.
            if (StringUtil.isEmpty(filePath)) {
                b = false;
            } else {
                try {
                    // Any exception from the removal turns into false instead of escaping the
                    // background thread.
                    FileUtil.removeDirectory(new File(filePath));
                    b = true;
                } catch (Exception e) {
                    b = false;
                }
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            DialogDismisser.dismiss(pd);
            // Screens are refreshed whether or not the deletion succeeded; only the toast depends
            // on the result. Any exception here is swallowed.
            try {
                if (object != null && object instanceof GeneralFragment) {
                    ((GeneralFragment) object).setAdvancedInfo();
                }
                if (object != null && object instanceof SettingActivity) {
                    ((SettingActivity) object).setAdvancedInfo();
                }
                if (Boolean.TRUE.equals(result)) ToastFactory.show(ctx, ctx.getString(messageId));
            } catch (Exception e) {
            }
        }
    }
}
