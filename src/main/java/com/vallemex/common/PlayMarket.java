package com.vallemex.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class PlayMarket {

	/**
	 * True when an installed activity can handle the intent, e.g. a market: link when a store app
	 * is installed.
	 */
	public static boolean isAvaialable(Context ctx, Intent intent) {
		return !ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
