// Stand-in for the Facebook legacy SDK dialog error (sign-in service, not rebuilt): carries the
// reason the stand-in Facebook.authorize gives for signing nobody in.
package com.facebook.android;

public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
