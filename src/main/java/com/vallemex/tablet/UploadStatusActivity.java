/*
 * Shows the upload history by placing an UploadStatusListFM fragment into the layout and passing
 * it the history flag from the intent. If the intent carries a notification id, that notification
 * is cancelled. Every open instance is tracked in a static list so that pressing back or
 * destroying one finishes the others.
 */
package com.vallemex.tablet;

import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.os.Bundle;
import android.view.Menu;

import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.tablet.fr.list.UploadStatusListFM;
import com.vallemex.tablet.util.FlurryWrapper;

import java.util.ArrayList;

public class UploadStatusActivity extends AbstractAuthActivity {
	
	private int notiId = 0;
	private NotificationManager notifyManager;
	
	private boolean history = false;

	private static ArrayList<UploadStatusActivity> activityList = new ArrayList<UploadStatusActivity>();

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		
		if( super.getActionBar() != null ) {
			super.getActionBar().setDisplayHomeAsUpEnabled(true);
			super.getActionBar().setTitle(R.string.lbl_upload_history);
		}
		
		activityList.add(this);
		
		if( this.getIntent() != null ) {
			// Zero means no notification needs cancelling.
			this.notiId = this.getIntent().getIntExtra("noti_id", 0);
			this.history = this.getIntent().getBooleanExtra("history", false);
		}
		
		FlurryWrapper.onEvent( this.getString(R.string.flurry_evt_upload_history) );
		
		if( this.notiId != 0 ) {
			this.notifyManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
			this.notifyManager.cancel( notiId );
		}
		
		// 업로드 현황 화면 호출
		setContentView(R.layout.activity_upload_status);
		
		this.initialize();
		
	}
	

	public void initialize() {
		try {
			FragmentTransaction fmt = FragmentTransactionFactory.create( this );
			fmt.replace(R.id.activity_upload_status, UploadStatusListFM.newInstance(this.history) );
			// commitAllowingStateLoss lets the replace go through even after state has been saved,
			// instead of throwing.
			fmt.commitAllowingStateLoss();
		}catch(Exception e) {
		}
	}
	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	for( int i=0; i<activityList.size(); i++ ) {
    		(activityList.get(i)).finish();
    	}
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes itself from the list first, then finishes each remaining instance.
		activityList.remove(this);
		for( int i=0; i<activityList.size(); i++ ) {
    		(activityList.get(i)).finish();
    	}
	}
}
