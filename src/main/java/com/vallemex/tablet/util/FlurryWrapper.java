/*
 * Wraps the analytics agent so that every call does nothing while Constants.FLURRY is off.
 */
package com.vallemex.tablet.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.vallemex.common.Constants;
import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.TabletApplication;

public class FlurryWrapper {
	
	final static String CNAME = FlurryWrapper.class.getSimpleName();
	
	/**
	 * Synchronized so that two callers cannot both init the agent. ctx is cast to
	 * TabletApplication to mark analytics as loaded, so it must be the application context; a cast
	 * failure is caught and leaves the flag unset. An empty code skips everything.
	 */
	public static synchronized void onStartSession(Context ctx, String code) {
		if (Constants.FLURRY && ctx != null) {
			if (!StringUtil.isEmpty(code)) {
				try {
					if (!FlurryAgent.isSessionActive()) {
						FlurryAgent.init(ctx, code);
					}
					((TabletApplication)ctx).setFlurryLoad(true);
				} catch (Exception e) {
					// DO NOTHING
				}
			}
		}
	}
	
	public static void onEndSession(Context ctx) {
		if (Constants.FLURRY && ctx != null) {
			FlurryAgent.onEndSession(ctx);
		}
	}
	
	public static void onPageView() {
		if (Constants.FLURRY) {
			FlurryAgent.onPageView();
		}
	}
	
	/**
	 * Null or empty event names are dropped, and any exception from the agent is swallowed.
	 */
	public static void onEvent(String event) {
		try {
			if (Constants.FLURRY) {
				if (!StringUtil.isEmpty(event)) {
					FlurryAgent.onEvent(event);
				}
			}
		} catch (Exception e) {
			// DO NOTHING
		}
	}
}
