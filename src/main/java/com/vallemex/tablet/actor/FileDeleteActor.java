/*
 * Deletes files after the user confirms. fetch shows an OK/cancel dialog, and OK starts
 * DeleteFileTask, which shows a progress dialog and calls FileService.removeFiles in the
 * background. A failure gets an immediate toast. A success posts a message that the handler
 * receives two seconds later: it shows the success toast and then either calls the Initializable
 * to refresh the current screen, or sets an UpdateChecker flag and goes back. The progress dialog
 * is kept in the actor's pd field so the task and the handler share it.
 */
package com.vallemex.tablet.actor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.vallemex.android.lib.ZLog;
import com.vallemex.common.Constants;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.Logger;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.UpdateChecker;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.logic.FileService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;

public class FileDeleteActor extends AbstractActor {

    private Activity ctx;
    private String[] fileIdArray;
    /**
     * When null, the handler sets an UpdateChecker flag and calls onBackPressed instead of
     * refreshing in place.
     */
    private Initializable initializer;
    private ProgressDialog pd;
    /**
     * Set only by the four-argument newInstance. It decides whether UpdateChecker.isGridUpdate or
     * UpdateChecker.isUpdate is raised after deletion.
     */
    private boolean isTabletView = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                ToastFactory.show(ctx, ctx.getString(R.string.msg_file_delete_ok));
                if (initializer != null) {
                    // Once an initializer is given, the activity stays open and no UpdateChecker
                    // flag is touched.
                    FileDeleteActor.this.initializer.initialize();
                } else {
                    if(isTabletView) {
                        UpdateChecker.isGridUpdate = true;
                    } else {
                        UpdateChecker.isUpdate = true;
                    }
                    ctx.onBackPressed();
                }
            } catch (Exception e) {
                ZLog.e("File delete error", e);
            } finally {
                DialogDismisser.dismiss(pd);
            }
        }
    };

    public static FileDeleteActor newInstance(Activity ctx, String[] fileIdArray,
            Initializable initializer) {
        FileDeleteActor actor = new FileDeleteActor();
        actor.ctx = ctx;
        actor.fileIdArray = fileIdArray;
        actor.initializer = initializer;
        return actor;
    }

    public static FileDeleteActor newInstance(Activity ctx, String[] fileIdArray,
            Initializable initializer, boolean isTabletView) {
        FileDeleteActor actor = new FileDeleteActor();
        actor.ctx = ctx;
        actor.fileIdArray = fileIdArray;
        actor.initializer = initializer;
        actor.isTabletView = isTabletView;
        return actor;
    }

    private FileDeleteActor() {

    }

    @Override
    protected void fetch() {
        showDialog();
    }

    @Override
    protected void postfetch() {
        // This reads the event name with ctx.getString directly, unlike the other actors, which go
        // through StrCacheMap.
        FlurryWrapper.onEvent(ctx.getString(R.string.flurry_evt_file_delete));
    }

    void showDialog() {
        AlertDialog.Builder adBuilder = AlertDialogBuilderFactory.create(ctx, "",
                ctx.getString(R.string.msg_file_delete));

        adBuilder.setNegativeButton(ctx.getString(R.string.lbl_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        DialogDismisser.dismiss(d);
                    }
                });

        adBuilder.setPositiveButton(ctx.getString(R.string.lbl_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The confirmation dialog is not closed here; it is handed to the task and
                        // dismissed together with the progress dialog when the task finishes.
                        new DeleteFileTask(d).executeOnExecutor(
                                Constants.HIGH_EXECUTOR,
                                new String[]{""});
                    }
                });

        adBuilder.create().show();
    }

    class DeleteFileTask extends HighAsyncTask<String, Integer, Boolean> {
        private DialogInterface dialog;

        public DeleteFileTask(DialogInterface dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is stored in the actor's field, not in the task, so the delayed
            // handler can also dismiss it. The null check guards show.
            pd = ProgressDialogFactory.create(ctx, "",
                    ctx.getString(R.string.load_deleting), false);
            if (pd != null) {
                pd.show();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean isSuccess = false;

            // A missing activity or an empty id list returns false without calling the service,
            // which ends in the failure toast.
            if (ctx == null || fileIdArray == null || fileIdArray.length == 0) {
                return isSuccess;
            }

            try {
                isSuccess = FileService.create().removeFiles(ctx, fileIdArray);
            } catch (Exception e) {
                isSuccess = false;
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Logger.d(CNAME, "result = " + result.toString());

            // Both the progress dialog and the confirmation dialog are closed before the outcome
            // is reported.
            DialogDismisser.dismiss(pd, dialog);

            try {
                if (!result) {
                    ToastFactory.show(ctx,
                            ctx.getString(R.string.msg_file_delete_fail));
                } else {
                    // The success path is deferred by 2000 ms; its toast and follow-up action come
                    // from handler.handleMessage, not from here.
                    handler.sendMessageDelayed(new Message(), 2000);
                }
            } catch (Exception e) {

            }
        }
    }
}
