/*
 * Copies a set of file ids into a collection the user picks, or into one they create on the spot.
 * fetch loads the user's collections in the background. When they arrive, a dialog lists each
 * collection whose category is not "PICTURE", and below the list sits a text field for a new name.
 * Tapping an entry starts Add2CollectionTask for that collection. Pressing Enter with a name of
 * two or more characters starts CreateCollectionTask, which hands the newly created collection on
 * to Add2CollectionTask. The file ids live in the actor and are read only by Add2CollectionTask.
 * If the login has expired when either of the first two tasks finishes, the user is sent to
 * IndexActivity.
 */
package com.vallemex.tablet.actor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.vallemex.android.lib.ZLog;
import com.vallemex.common.Constants;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.CollectionService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.CollectionVO;

import java.util.ArrayList;

public class CopyFile2CollectionActor extends AbstractActor {

    private Activity activity;
    /**
     * A null or empty array makes Add2CollectionTask skip the service call and show the
     * copy-failure toast.
     */
    private String[] fileIds;

    public static CopyFile2CollectionActor newInstance(Activity activity,
                                                       String[] fileIds) {
        CopyFile2CollectionActor actor = new CopyFile2CollectionActor();
        actor.activity = activity;
        actor.fileIds = fileIds;
        return actor;
    }

    @Override
    protected void fetch() {
        try {
            // isPd is true, so a progress dialog covers the loading of the list. Any exception
            // from starting the task is swallowed, so fetch itself never throws.
            new GetCollectionsTask(activity, true).executeOnExecutor(
                    Constants.HIGH_EXECUTOR,
                    new String[]{""}
            );
        } catch (Exception e) {

        }
    }

    @Override
    protected void postfetch() {
        FlurryWrapper.onEvent(StrCacheMap
                .str(activity, R.string.flurry_evt_collection_item_copy));
    }

    class GetCollectionsTask extends HighAsyncTask<String, Integer, ArrayList<CollectionVO>> {

        private ProgressDialog pd;
        /**
         * Typed as Activity rather than Context because onPostExecute needs getLayoutInflater to
         * build the dialog's text field.
         */
        private Activity ctx = null;
        private boolean isPd;

        public GetCollectionsTask(Activity activity, boolean isPd) {
            this.ctx = activity;
            this.isPd = isPd;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isPd) {
                try {
                    pd = ProgressDialogFactory.create(ctx, false);
                    pd.show();
                } catch (Exception e) {
                    ZLog.e("error", e);
                }
            }
        }

        @Override
        protected ArrayList<CollectionVO> doInBackground(String... params) {
            ArrayList<CollectionVO> collections = null;
            try {
                collections = CollectionService.instance(ctx).getCollections(
                        ctx);
            } catch (Exception e) {
                Logger.e(CNAME, ExceptionUtil.exception(e));
            }

            return collections;
        }

        @Override
        protected void onPostExecute(ArrayList<CollectionVO> result) {
            DialogDismisser.dismiss(pd);

            // The login is checked after loading, independently of the result. An expired session
            // gets a toast and IndexActivity, and no picker is shown.
            if (!AuthService.isLogined(ctx)) {
                ToastFactory.show(
                        ctx,
                        StrCacheMap.str(ctx,
                                R.string.msg_expired_authentication));

                ctx.startActivity(new Intent(ctx, IndexActivity.class));
            } else {
                try {
                    // Both lists are filled in the same loop, so position which in the dialog
                    // matches the same index in filterdList. For example, collections [A(PICTURE),
                    // B, C] give names [B, C], and tapping position 1 adds the files to C.
                    final ArrayList<CollectionVO> filterdList = new ArrayList<CollectionVO>();
                    ArrayList<String> list = new ArrayList<String>(8);

                    for (int i = 0; i < result.size(); i++) {
                        if (!"PICTURE".equals(result.get(i).category)) {
                            filterdList.add(result.get(i));
                            list.add(result.get(i).drawerName);
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(R.string.lbl_menu_collection_add);

                    builder.setItems(list.toArray(new String[list.size()]),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    // The numeric id is turned into a String by concatenation. The
                                    // picker is dismissed right after the task starts, and the
                                    // task shows its own progress dialog.
                                    new Add2CollectionTask(ctx, filterdList
                                            .get(which).id + "",
                                            filterdList.get(which).drawerName, true)
                                            .executeOnExecutor(
                                                    Constants.HIGH_EXECUTOR,
                                                    new String[]{""});
                                    DialogDismisser.dismiss(d);
                                }
                            });

                    // The text field comes from a separate layout. It is attached with
                    // alert.setView before show, so one dialog holds both the list and the field.
                    LayoutInflater factory = ctx.getLayoutInflater();
                    View cView = factory.inflate(R.layout.dialog_edittext, null);
                    final EditText editText = (EditText) cView
                            .findViewById(R.id.dialog_edittext_editText);
                    // The dialog is built before the key listener is attached because the listener
                    // closes over alert to dismiss it.
                    final AlertDialog alert = builder.create();

                    editText.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Only the key-down of Enter is handled and consumed by returning
                            // true. Every other event, including Enter's key-up, returns false and
                            // falls through to default handling.
                            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                    && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                String str = editText.getText().toString();

                                // A name shorter than two characters, such as "a", gets a toast
                                // and leaves the dialog open; "ab" is accepted.
                                if (StringUtil.isEmpty(str) || str.length() < 2) {
                                    ToastFactory.show(
                                            ctx,
                                            ctx.getString(R.string.err_not_two_keyword));
                                } else {
                                    new CreateCollectionTask(ctx, str)
                                            .executeOnExecutor(
                                                    Constants.HIGH_EXECUTOR,
                                                    new String[]{""});
                                    DialogDismisser.dismiss(alert);
                                }
                                return true;
                            }
                            return false;
                        }
                    });

                    alert.setView(cView);
                    alert.show();
                } catch (Exception e) {
                    Logger.e(CNAME, ExceptionUtil.exception(e));
                    ToastFactory.show(ctx, ctx.getString(R.string.err_etc));
                }
            }
        }
    }

    class CreateCollectionTask extends HighAsyncTask<String, Integer, CollectionVO> {

        private ProgressDialog pd;
        private Context ctx;
        private String collectionName;

        public CreateCollectionTask(Context context, String collectionName) {
            this.ctx = context;
            this.collectionName = collectionName;
        }

        /**
         * Nothing is shown while the collection is created; a progress dialog appears only once
         * Add2CollectionTask starts.
         */
        @Override
        public void onPreExecute() {
        }

        @Override
        protected CollectionVO doInBackground(String... params) {
            CollectionVO vo = null;
            try {
                // Any exception is swallowed and leaves null, which onPostExecute reports as a
                // creation error.
                vo = CollectionService.instance(ctx).create(ctx, collectionName);
            } catch (Exception e) {
            }
            return vo;
        }

        @Override
        protected void onPostExecute(CollectionVO result) {
            // This login check mirrors the one in GetCollectionsTask: an expired session goes to
            // IndexActivity and no copy is attempted.
            if (!AuthService.isLogined(ctx)) {
                ToastFactory.show(
                        ctx,
                        StrCacheMap.str(ctx,
                                R.string.msg_expired_authentication));

                ctx.startActivity(new Intent(ctx, IndexActivity.class));
            } else {
                try {
                    // A null result or an id of 0 counts as failure. Files are copied only after
                    // creation returns a real id, and the new collection's drawerName is reused in
                    // the failure message.
                    if (result != null && result.id != 0) {
                        new Add2CollectionTask(ctx, result.id + "",
                                result.drawerName, true).executeOnExecutor(
                                Constants.HIGH_EXECUTOR,
                                new String[]{""});
                    } else {
                        ToastFactory.show(ctx,
                                ctx.getString(R.string.err_collection_create));
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Unlike the other tasks this extends plain AsyncTask, yet both callers launch it on
     * Constants.HIGH_EXECUTOR. The constructor's resourceId argument is stored as the target
     * collection id.
     */
    class Add2CollectionTask extends AsyncTask<String, Integer, Boolean> {

        private ProgressDialog pd;
        private Context ctx;
        private String collectionId;
        private String collectionName;
        private boolean isPd;

        public Add2CollectionTask(Context context, String resourceId,
                                  String collectionName, boolean isPd) {
            this.ctx = context;
            this.collectionId = resourceId;
            this.collectionName = collectionName;
            this.isPd = isPd;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if (isPd) {
                try {
                    pd = ProgressDialogFactory.create(ctx, "",
                            ctx.getString(R.string.msg_collection_copy), false);
                    pd.show();
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;

            // With no file ids the service is not called, and false leads to the failure toast
            // naming the collection.
            if (fileIds == null || fileIds.length == 0) {
                return result;
            }

            try {
                result = CollectionService.instance(ctx).addFiles(ctx,
                        collectionId, fileIds);
            } catch (Exception e) {
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            DialogDismisser.dismiss(pd);
            try {
                // A null or false result shows the failure message with collectionName filled into
                // its format string.
                if (result != null && result) {
                    ToastFactory.show(ctx, ctx.getResources().getString(
                            R.string.msg_collection_copy_success));
                } else {
                    ToastFactory
                            .show(ctx,
                                    String.format(
                                            ctx.getString(R.string.msg_collection_copy_fail),
                                            collectionName));
                }
            } catch (Exception e) {
            }
        }

    }

}
