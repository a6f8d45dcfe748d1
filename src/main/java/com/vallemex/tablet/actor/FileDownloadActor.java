/*
 * Asks the user to confirm a download and then starts it. newInstance cleans the file name once
 * through chkFileName. fetch checks whether that name already exists in the download directory. If
 * it does, it takes another name from FileUtil.rename and puts an "already exists" notice before
 * the target path in the message. The dialog's OK button starts DownloadTask with the final name,
 * its extension and the size; Cancel only closes the dialog.
 */
package com.vallemex.tablet.actor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.vallemex.common.Constants;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.util.ValidateUtil;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.fr.viewer.ViewTypeChecker;
import com.vallemex.tablet.task.DownloadTask;
import com.vallemex.tablet.util.FlurryWrapper;

public class FileDownloadActor extends AbstractActor {

    private Context ctx;
    private String fileId;
    private String fileName;
    private long size;

    public static FileDownloadActor newInstance(Context ctx, String fileId,
            String fileName, long size) {
        FileDownloadActor actor = new FileDownloadActor();
        actor.ctx = ctx;
        actor.fileId = fileId;
        // The name is cleaned once here, so fetch, the dialog message and the download all use the
        // cleaned name.
        actor.fileName = chkFileName(fileName);
        actor.size = size;
        
        return actor;
    }
    
    /**
     * An empty name returns "". Any other name first goes through ValidateUtil.makeValidFileName
     * with "_" as the replacement, and only then is its extension checked.
     */
    public static String chkFileName(String fileName) {
        String result;
        if (StringUtil.isEmpty(fileName)) {
            result = "";
        } else {
            String retVal = ValidateUtil.makeValidFileName(fileName, "_");
            String ext = FileUtil.getFileExtension(retVal);
            if (ViewTypeChecker.isGoogleDocType(ext)) {
                // drop the "g" that starts a Google Docs extension
                int index = retVal.lastIndexOf('.');
                // A dot at the very start or very end of the name leaves the name unchanged.
                // Otherwise only the tail from the last dot is rewritten, so any ".g" earlier in
                // the name is kept.
                if (index > 0 && index < retVal.length() - 1) {
                    result = retVal.substring(0, index) + retVal.substring(index).replace(".g", ".");
                } else {
                    result = retVal;
                }
            } else {
                result = retVal;
            }
        }
        
        return result;
    }

    @Override
    protected void fetch() {
        try {
            if (!FileUtil.isDownloadFileExist(fileName)) {
                // The message shows the full target path, the download directory joined to the
                // name with "/".
                showDialog(fileId, fileName, size, "Save to ' "
                        + FileUtil.downloadDirectory() + "/" + fileName + "' ");
            } else {
                String newfileName = FileUtil.rename(fileName);
                String message = StrCacheMap
                        .str(ctx, R.string.msg_download_file_exist)
                        + "Save to '"
                        + FileUtil.downloadDirectory()
                        + "/"
                        + newfileName
                        + "' ";
                // Both the message and the eventual download use the renamed value, not the name
                // cleaned in newInstance.
                showDialog(fileId, newfileName, size, message);
            }
        } catch (Exception e) {
            // An exception from any FileUtil call shows the generic error toast, and no dialog
            // appears.
            ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.err_etc));
        }
    }

    @Override
    protected void postfetch() {
        FlurryWrapper.onEvent(StrCacheMap.str(ctx, R.string.flurry_evt_download));
    }

    void showDialog(final String fileId, final String fileName,
            final long fileSize, String message) {
        AlertDialog.Builder adBuilder = AlertDialogBuilderFactory.create(ctx,
                StrCacheMap.str(ctx, R.string.lbl_download), message);

        adBuilder.setNegativeButton(StrCacheMap.str(ctx, R.string.lbl_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        DialogDismisser.dismiss(d);
                    }
                });

        adBuilder.setPositiveButton(StrCacheMap.str(ctx, R.string.lbl_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The task receives the application context, not ctx, and runs on
                        // Constants.EXECUTOR rather than the HIGH_EXECUTOR the other actors use.
                        // The extension is taken from the name passed to the dialog, so it matches
                        // a renamed file too.
                        new DownloadTask(ctx.getApplicationContext(), fileId,
                                fileName, FileUtil.getFileExtension(fileName),
                                fileSize).executeOnExecutor(
                                Constants.EXECUTOR,
                                new String[]{""});
                        DialogDismisser.dismiss(d);
                    }
                });

        adBuilder.create().show();
    }
}
