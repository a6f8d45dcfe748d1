// Stand-in for Facebook's legacy Android SDK class (sign-in service, not rebuilt): signs nobody in.
// authorize() answers every request through DialogListener.onError, and no access token is ever held.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {

    public static final int FORCE_DIALOG_AUTH = -1;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        if (listener != null) {
            listener.onError(new DialogError("Facebook sign-in is not available in this build"));
        }
    }

    public String getAccessToken() {
        return null;
    }
}
