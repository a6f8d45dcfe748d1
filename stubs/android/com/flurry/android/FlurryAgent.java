// Stand-in for the Flurry analytics agent (outside analytics service, not rebuilt): records and sends nothing;
// it only remembers whether init was called, for isSessionActive.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private static boolean sessionActive = false;

    private FlurryAgent() {
    }

    public static synchronized void init(Context context, String apiKey) {
        sessionActive = true;
    }

    public static synchronized boolean isSessionActive() {
        return sessionActive;
    }

    public static synchronized void onEndSession(Context context) {
        sessionActive = false;
    }

    public static void onPageView() {
    }

    public static void onEvent(String eventId) {
    }
}
