package com.vallemex.android.lib.appstore;

import android.content.Context;

/**
 * Amazon Appstore.
 */
public class AmazonStoreApp extends StoreApp {

	public static AmazonStoreApp newInstance() {
		return new AmazonStoreApp();
	}

	/**
	 * @param packageName the app's package name
	 */
	@Override
	public void openApp(Context ctx, String packageName) {
		view(ctx, "amzn://apps/android?p=" + packageName);
	}

	/**
	 * Lists all apps of the developer of the given package.
	 */
	public void openPublisherApps(Context ctx, String packageName) {
		view(ctx, "amzn://apps/android?p=" + packageName + "&showAll=1");
	}
}
