package com.vallemex.android.lib.appstore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * An app store. Each subclass opens its store's pages through an ACTION_VIEW intent; when no
 * activity handles the link, startActivity throws ActivityNotFoundException.
 */
public abstract class StoreApp {

	/**
	 * Opens the store page of the app.
	 */
	public abstract void openApp(Context ctx, String appId);

	protected void view(Context ctx, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
