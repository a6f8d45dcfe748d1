/*
 * Builds a mailto feedback intent to an address taken from a string resource, with the app version
 * in the subject and device details in the body.
 */
package com.vallemex.common.wz;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.vallemex.common.util.StringUtil;
import com.vallemex.common.util.ValleMexException;
import com.vallemex.tablet.R;

public class IntentFactory {

    /**
     * Cached body text, formatted on the first call and reused by every later call in the process,
     * so the first call's resources and device build values are kept.
     */
    static String message = null;

    public static Intent createFeedbackIntent(final Context context, final String version)
            throws ValleMexException {
        if (context == null || StringUtil.isEmpty(version)) {
            throw new ValleMexException("Context is null or version is empty");
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + context.getString(R.string.feedback_email_address)));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                "[Android Colud Navigator " + version + "] I need help");
        if (message == null) {
            message = String.format(context.getString(R.string.feedback_email_body),
                    Build.VERSION.SDK_INT, Build.MANUFACTURER + "/" + Build.MODEL);
        }
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }

}
