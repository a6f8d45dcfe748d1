/*
 * Copies a set of files to a destination id in the background through FileService.copyFiles, then
 * reports the outcome with a toast. On success the calling activity is finished; on failure it
 * stays open so the user can retry. postfetch records an analytics event.
 */
package com.vallemex.tablet.actor;

import android.app.Activity;

import com.vallemex.common.Constants;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.logic.FileService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;

public class FileCopyActor extends AbstractActor {

    private Activity ctx;
    private String destId;
    private String[] fileIdArray;

    public static FileCopyActor newInstance(Activity ctx, String destId,
                                            String[] fileIdArray) {
        FileCopyActor actor = new FileCopyActor();
        actor.ctx = ctx;
        actor.destId = destId;
        actor.fileIdArray = fileIdArray;
        return actor;
    }

    /**
     * The private constructor means instances come only from newInstance, which sets every field.
     */
    private FileCopyActor() {
    }

    @Override
    protected void fetch() {
        new CopyFileTask().executeOnExecutor(Constants.HIGH_EXECUTOR,
                new String[]{""});
    }

    @Override
    protected void postfetch() {
        FlurryWrapper.onEvent(StrCacheMap.str(ctx, R.string.flurry_evt_file_copy));
    }

    class CopyFileTask extends HighAsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean isSuccess = false;

            // A missing activity, an empty destination, or no file ids returns false without
            // contacting the service, so the user sees the same error toast as for a failed copy.
            if (ctx == null || StringUtil.isEmpty(destId)
                    || fileIdArray == null || fileIdArray.length == 0) {
                return isSuccess;
            }

            try {
                isSuccess = FileService.create().copyFiles(ctx, destId,
                        fileIdArray);
            } catch (Exception e) {
                // Any exception from the service becomes false instead of reaching onPostExecute
                // as an error.
                isSuccess = false;
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (result == false) {
                    ToastFactory.show(ctx, ctx.getString(R.string.err_file_copy));
                } else {
                    ToastFactory.show(ctx,
                            StrCacheMap.str(ctx, R.string.ok_file_copy));
                    // The activity is finished only after the success toast is queued, so the
                    // toast still shows once the screen closes.
                    ctx.finish();
                }
            } catch (Exception e) {

            }
        }
    }
}
