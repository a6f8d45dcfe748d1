/*
 * Re-sends an existing share as plain text through the system chooser, with the name as the title
 * extra and the URL as the text extra. postfetch then logs the reshare analytics event. Any
 * exception from starting the chooser is caught and ignored.
 */
package com.vallemex.tablet.actor;

import android.content.Context;
import android.content.Intent;

import com.vallemex.common.util.StrCacheMap;
import com.vallemex.tablet.R;
import com.vallemex.tablet.util.FlurryWrapper;

public class ReshareActor extends AbstractActor {
	private Context ctx;
	private String name;
	private String url;
	
	public static ReshareActor newInstance(Context ctx, String name, String url) {
		final ReshareActor instance = new ReshareActor();
		instance.ctx = ctx;
		instance.name = name;
		instance.url = url;
		return instance;
	}

	@Override
	protected void fetch() {
		final Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TITLE, name);
		share.putExtra(Intent.EXTRA_TEXT, url);
		try {
			ctx.startActivity(Intent.createChooser(share, StrCacheMap.str(ctx, R.string.lbl_action_share_context_title)));
		} catch (Exception e) {}
	}

	@Override
	protected void postfetch() {
		FlurryWrapper.onEvent(StrCacheMap.str(ctx,R.string.flurry_evt_shared_reshare));
	}
}
