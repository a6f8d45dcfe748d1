/*
 * Confirms a cloud service connection through CloudService, then chains into
 * GetConnectionStatusTask, which runs the mapper's mapping step and dismisses the optional dialog.
 * This task never closes the dialog itself; it only hands it on to the status task.
 */
package com.vallemex.tablet.task;

import android.app.Activity;
import android.app.Dialog;

import com.vallemex.android.lib.asynctask.HAsyncTask;
import com.vallemex.common.Constants;
import com.vallemex.tablet.listener.ServiceMappable;
import com.vallemex.tablet.logic.CloudService;

public class ConfirmConnectionTask extends HAsyncTask<String, Integer, String> {

	static final String CNAME = ConfirmConnectionTask.class.getSimpleName();
	private Activity activity;
	private ServiceMappable mapper;
	private String serviceName;
	private Dialog dialog = null;
	
	public ConfirmConnectionTask( Activity activity, ServiceMappable mapper, String serviceName ) {
		
		this.activity = activity;
		this.mapper = mapper;
		this.serviceName = serviceName;
	}
	
	public ConfirmConnectionTask( Activity activity, ServiceMappable mapper, String serviceName, Dialog dialog  ) {
		
		this.activity = activity;
		this.mapper = mapper;
		this.serviceName = serviceName;
		this.dialog = dialog;
	}

	@Override
	protected String doInBackground(String... params) {

		// Stays null when confirmFlickr throws, so the status task below still runs, but with a
		// null service name.
		String name = null;
		
		try {
		
			CloudService.create().confirmFlickr( activity, serviceName );
			name = serviceName;
			
		} catch( Exception e ) {
			
		}
			
		return name;
	}
	
	@Override
	protected void onPostExecute( String result ) {
		
		// Both branches start the same follow-up task on Constants.EXECUTOR; they differ only in
		// whether the dialog is passed along.
		if( dialog == null ) {
		
			GetConnectionStatusTask task = new GetConnectionStatusTask( activity, mapper, result );
			task.executeOnExecutor( Constants.EXECUTOR, new String[]{ "" } );
			
		} else {
			
			GetConnectionStatusTask task = new GetConnectionStatusTask( activity, mapper, result, dialog );
			task.executeOnExecutor( Constants.EXECUTOR, new String[]{ "" } );
		}
	}	

}
