/*
 * Shares one collection by asking the server for a share link and handing that link to the system
 * share chooser. fetch starts a background task that calls CollectionService.share with the
 * collection's id and shows a progress dialog naming the collection while it waits. When the
 * result code is "01.000", the returned URL goes out as a plain-text ACTION_SEND through a
 * chooser. Any other outcome shows an error toast. postfetch only records an analytics event, and
 * the activity and collection are set only through newInstance.
 */
package com.vallemex.tablet.actor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.vallemex.android.lib.ZLog;
import com.vallemex.common.Constants;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.logic.CollectionService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.CollectionVO;
import com.vallemex.tablet.vo.ShareResultVO;

public class CollectionShareActor extends AbstractActor {

    private Activity activity;
    private CollectionVO vo;

    public static CollectionShareActor newInstance(Activity activity,
                                                   CollectionVO vo) {
        CollectionShareActor actor = new CollectionShareActor();
        actor.activity = activity;
        actor.vo = vo;
        return actor;
    }

    @Override
    protected void fetch() {
        // With no activity or no collection, fetch starts nothing, so neither a dialog nor a
        // chooser appears.
        if (activity != null && vo != null) {
            // The single empty-string parameter is never read by doInBackground; everything the
            // task needs comes from the enclosing actor.
            new ShareCollectionTask(activity).executeOnExecutor(
                    Constants.HIGH_EXECUTOR,
                    new String[]{""});
        }
    }

    @Override
    protected void postfetch() {
        FlurryWrapper.onEvent(StrCacheMap
                .str(activity, R.string.flurry_evt_collection_share));
    }

    class ShareCollectionTask extends HighAsyncTask<String, Integer, ShareResultVO> {

        private ProgressDialog pd;
        private Context ctx;

        public ShareCollectionTask(Context context) {
            this.ctx = context;
        }

        @Override
        public void onPreExecute() {
            try {
                // The loading text is the format string filled with the collection's drawerName.
                // If building or showing the dialog throws, the error is only logged and the share
                // request still runs.
                pd = ProgressDialogFactory.create(ctx, "", String.format(
                        ctx.getString(R.string.load_collection_share),
                        vo.drawerName), false);
                pd.show();
            } catch (Exception e) {
                ZLog.e("error", e);
            }
        }

        @Override
        protected ShareResultVO doInBackground(String... params) {

            // This local shadows the actor's vo field, which is why the collection id below is
            // read through CollectionShareActor.this.vo.
            ShareResultVO vo = null;

            try {
                // A thrown exception is logged and leaves the result null, which onPostExecute
                // treats as a failure.
                vo = CollectionService.instance(activity)
                        .share(activity, CollectionShareActor.this.vo.id, false, 0L);
            } catch (Exception e) {
                Logger.e(CNAME, ExceptionUtil.exception(e));
            }

            return vo;
        }

        @Override
        protected void onPostExecute(ShareResultVO result) {
            // The progress dialog is dismissed before the branch, so it closes whether the share
            // succeeded or not.
            DialogDismisser.dismiss(pd);
            try {
                // Only the exact code "01.000" counts as success. A null result, or a result
                // carrying any other code, shows the error toast even if it has a URL.
                if (result != null && "01.000".equals(result.code)) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TITLE, result.url);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, result.url);
                    // An exception while starting the chooser or showing the toast is only logged;
                    // the user sees nothing further.
                    activity.startActivity(Intent.createChooser(sendIntent,
                            activity.getString(R.string.lbl_action_share_context_title)));
                } else {
                    ToastFactory.show(
                            activity,
                            activity.getString(R.string.err_collection_share));

                }
            } catch (Exception e) {
                Logger.e(CNAME, ExceptionUtil.exception(e));
            }
        }

    }

}
