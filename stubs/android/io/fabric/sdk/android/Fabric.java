// Stand-in for the Fabric SDK entry point (retired crash-reporting service, not rebuilt): starts no kit
// and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
