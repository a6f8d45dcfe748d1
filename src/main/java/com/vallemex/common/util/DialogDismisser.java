/*
 * Dismisses dialogs that are showing, ignores nulls and objects that are not Dialogs, and logs any
 * exception raised while dismissing instead of throwing it.
 */
package com.vallemex.common.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.vallemex.android.lib.ZLog;

public class DialogDismisser {
    
    public static void dismiss(DialogInterface d) {
        if(d != null) {
            try {
                // isShowing is checked first, so dialogs that are already closed are left alone.
                if(d instanceof AlertDialog) {
                    if(((AlertDialog) d).isShowing()) {
                        ((AlertDialog) d).dismiss();
                    }
                } else if(d instanceof ProgressDialog) {
                    if(((ProgressDialog) d).isShowing()) {
                        ((ProgressDialog) d).dismiss();
                    }
                } else if(d instanceof Dialog) {
                    if(((Dialog) d).isShowing()) {
                        ((Dialog) d).dismiss();
                    }
                }
            } catch(Exception e) {
                ZLog.e("dissmiss error", e);
            }
        }
    }
    
    /**
     * Errors are caught inside each call, so d2 is still dismissed when dismissing d1 fails.
     */
    public static void dismiss(DialogInterface d1, DialogInterface d2) {
        dismiss(d1);
        dismiss(d2);
    }
}
