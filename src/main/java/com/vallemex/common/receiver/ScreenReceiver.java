/*
 * Reacts to screen-on and screen-off broadcasts by recording the screen state in a static flag and
 * asking SecurityService to lock the passcode, so both events trigger the same lock call.
 */
package com.vallemex.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vallemex.tablet.logic.SecurityService;

public class ScreenReceiver extends BroadcastReceiver {
	
	 static String CNAME = ScreenReceiver.class.getSimpleName();
	 /**
	  * Single shared receiver; the private constructor means callers register getInstance() rather
	  * than creating new ones.
	  */
	 private static ScreenReceiver instance = new ScreenReceiver();
	 private ScreenReceiver(){}
	 public static ScreenReceiver getInstance()
	 {
		 return instance;
	 }

    private static boolean screenOn;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOn = true;
            SecurityService.instance().lockPasscode(context);
        }
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOn = false;
            SecurityService.instance().lockPasscode(context);
        }
    }
}
