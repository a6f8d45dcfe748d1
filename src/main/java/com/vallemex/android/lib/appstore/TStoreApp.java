package com.vallemex.android.lib.appstore;

import android.content.Context;

/**
 * SK T store. Its http link opens the T store client when installed, or else its web page.
 */
public class TStoreApp extends StoreApp {

	public static TStoreApp newInstance() {
		return new TStoreApp();
	}

	/**
	 * @param productId the T store product id, e.g. "0000258540"
	 */
	@Override
	public void openApp(Context ctx, String productId) {
		view(ctx, "http://tsto.re/" + productId);
	}
}
