/*
 * Starts CreateShareTask for one file ID on Constants.HIGH_EXECUTOR and logs the share analytics
 * event in postfetch. Creating the share and handling its result are left to that task.
 */
package com.vallemex.tablet.actor;

import android.content.Context;

import com.vallemex.common.Constants;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.tablet.R;
import com.vallemex.tablet.task.CreateShareTask;
import com.vallemex.tablet.util.FlurryWrapper;

public class ShareActor extends AbstractActor {
	private Context ctx;
	private String fileId;
	
	public static ShareActor newInstance(Context ctx, String fileId) {
		final ShareActor instance = new ShareActor();
		instance.ctx = ctx;
		instance.fileId = fileId;
		return instance;
	}

	@Override
	protected void fetch() {
		new CreateShareTask(ctx, fileId).executeOnExecutor(Constants.HIGH_EXECUTOR, new String[]{""});
	}
	
	@Override
	protected void postfetch() {
		FlurryWrapper.onEvent(StrCacheMap.str(ctx,R.string.flurry_evt_share));
	}
}
