// Stand-in for the Crashlytics kit (retired crash-reporting service, not rebuilt): collects and sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
