/*
 * Opens a shared link by passing its URL to an activity that handles ACTION_VIEW, then logs the
 * shared-open analytics event in postfetch. An exception from startActivity, such as when no
 * activity matches, is caught and ignored.
 */
package com.vallemex.tablet.actor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.vallemex.common.util.StrCacheMap;
import com.vallemex.tablet.R;
import com.vallemex.tablet.util.FlurryWrapper;

public class SharedOpenActor extends AbstractActor {
	private Context ctx;
	private String url;
	
	public static SharedOpenActor newInstance(Context ctx, String url) {
		final SharedOpenActor instance = new SharedOpenActor();
		instance.ctx = ctx;
		instance.url = url;
		return instance;
	}
	
	@Override
	protected void fetch() {
		try {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
		} catch (Exception e) {
		}
	}

	@Override
	protected void postfetch() {
		FlurryWrapper.onEvent(StrCacheMap.str(ctx,R.string.flurry_evt_shared_open));
	}
}
