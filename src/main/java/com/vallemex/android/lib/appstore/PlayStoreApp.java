package com.vallemex.android.lib.appstore;

import android.content.Context;
import android.net.Uri;

/**
 * Google Play.
 */
public class PlayStoreApp extends StoreApp {

	public static PlayStoreApp newInstance() {
		return new PlayStoreApp();
	}

	/**
	 * @param packageName the app's package name
	 */
	@Override
	public void openApp(Context ctx, String packageName) {
		view(ctx, "market://details?id=" + packageName);
	}

	/**
	 * Lists the apps of the publisher (developer name).
	 */
	public void openPublisherApps(Context ctx, String publisher) {
		view(ctx, "market://search?q=pub:" + Uri.encode(publisher));
	}
}
