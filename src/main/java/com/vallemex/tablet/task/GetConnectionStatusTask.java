/*
 * Fetches a service's connection status through CloudService, then runs the mapper's mapping step
 * and dismisses the optional dialog. The fetched status is not passed on, because onPostExecute
 * ignores its result.
 */
package com.vallemex.tablet.task;

import android.app.Activity;
import android.app.Dialog;

import com.vallemex.android.lib.asynctask.DAsyncTask;
import com.vallemex.tablet.listener.ServiceMappable;
import com.vallemex.tablet.logic.CloudService;

public class GetConnectionStatusTask extends DAsyncTask<String, Integer, String> {

	static final String CNAME = GetConnectionStatusTask.class.getSimpleName();
	private Activity activity;
	private ServiceMappable mapper;
	private String serviceName;
	private Dialog dialog = null;
	
	public GetConnectionStatusTask( Activity activity, ServiceMappable mapper, String serviceName ) {
		
		this.activity = activity;
		this.mapper = mapper;
		this.serviceName = serviceName;
	}
	
	public GetConnectionStatusTask( Activity activity, ServiceMappable mapper, String serviceName, Dialog dialog ) {
		
		this.activity = activity;
		this.mapper = mapper;
		this.serviceName = serviceName;
		this.dialog = dialog;
	}

	@Override
	protected String doInBackground(String... params) {

		// Stays empty when the request throws, so the follow-up step still runs.
		String status = "";

		try {

			status = CloudService.create().getConnectionStatus( activity.getBaseContext(), this.serviceName );

		} catch( Exception e ) {
			
		}

		return status;
	}
	
	@Override
	protected void onPostExecute( String result ) {
		
		try {
		
			if( this.mapper != null ) {
				
				this.mapper.mapping();
			}
			
		} finally {
		
			// Placed in finally so the dialog closes even when mapping() throws; the exception
			// still propagates afterwards.
			if( this.dialog != null ) {
				
				this.dialog.dismiss();
			}
			
		}
	}	

}
