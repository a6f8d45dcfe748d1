/*
 * Makes AlertDialog builders, either bare or with title, message and the cancel setting already
 * applied, so callers only add buttons and show them.
 */
package com.vallemex.common.wz;

import android.app.AlertDialog;
import android.content.Context;

public class AlertDialogBuilderFactory {

    public static AlertDialog.Builder create(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static AlertDialog.Builder create(Context context, final String title, final String message) {
        // Without the flag the dialog is not cancelable, so back does not close it.
        return create(context, title, message, false);
    }

    public static AlertDialog.Builder create(
            Context context, final String title, final String message, boolean isCancelable) {
        return new AlertDialog.Builder(context)
                .setTitle(title).setMessage(message).setCancelable(isCancelable);
    }

}
