/*
 * Shows short or long toasts, does nothing when the context is null or the message is empty, and
 * swallows any error thrown while showing.
 */
package com.vallemex.common.wz;

import android.content.Context;
import android.widget.Toast;

import com.vallemex.common.util.StringUtil;

public class ToastFactory {
    
    static String CNAME = ToastFactory.class.getSimpleName();

    public static void show(final Context context, final String message) {
        if (context == null || StringUtil.isEmpty(message)) {
            return;
        }
        try {
            // Nothing is logged here, so a failed toast leaves no trace.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
        }
    }

    public static void showLong(final Context context, final String message) {
        if (context == null || StringUtil.isEmpty(message)) {
            return;
        }
        try {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
        }
    }

}
