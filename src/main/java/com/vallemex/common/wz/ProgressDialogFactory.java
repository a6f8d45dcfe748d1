/*
 * Creates ProgressDialogs in spinner or horizontal style, none of which close on a touch outside
 * the dialog; whether back cancels them is up to the caller.
 */
package com.vallemex.common.wz;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogFactory {

    static final String loading = "Loading...";

    public static ProgressDialog create(final Context c, boolean isCancelable) {
        // Uses an empty title and the fixed Loading... message.
        return create(c, "", loading, isCancelable);
    }

    public static ProgressDialog create(final Context c,
            final String title, final String message, boolean isCancelable) {
        ProgressDialog dialog = new ProgressDialog(c);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Horizontal bar with no title or message, built as a HidedNumberProgressDialog; for example,
     * progress 3 with max 10 shows the bar 30 percent full.
     */
    public static ProgressDialog create(final Context c, int progressValue, int maxValue , boolean isCancelable) {
        ProgressDialog dialog = new HidedNumberProgressDialog(c);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(progressValue);
        dialog.setMax(maxValue);
        dialog.setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    
    /**
     * Same horizontal bar as above, but a plain ProgressDialog with a title and message.
     */
    public static ProgressDialog create(final Context c, final String title, final String message,int progressValue, int maxValue , boolean isCancelable) {
        ProgressDialog dialog = new ProgressDialog(c);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(progressValue);
        dialog.setMax(maxValue);
        dialog.setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
