/*
 * Cancels the notification whose id arrives in the noti_id extra, then finishes at once after
 * showing a blank layout.
 */
package com.vallemex.tablet;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

public class NotificationReadActivity extends Activity {
	
	NotificationManager notifyManager;
	int notiId = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	notiId = getIntent().getIntExtra("noti_id", 0);
    	
    	// 0 is the default when the extra is absent, so an id of 0 is never cancelled.
    	if (notiId != 0) {
        	notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        	notifyManager.cancel(notiId);
    	}
    	
        setContentView(R.layout.activity_blank);
        
        finish();
    }
}
