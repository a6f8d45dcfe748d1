/*
 * Fetches the list of cloud services and checks each CheckBoxPreference in map whose key matches a
 * returned service name. A progress dialog is shown during loading only when isPd is true.
 * Preferences for services missing from the result are left as they are, and a null result changes
 * nothing.
 */
package com.vallemex.tablet.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.preference.CheckBoxPreference;

import com.vallemex.android.lib.asynctask.DAsyncTask;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.logic.CloudService;
import com.vallemex.tablet.vo.CloudVO;

import java.util.ArrayList;
import java.util.HashMap;

public class GetServiceTask extends DAsyncTask<String, Integer, ArrayList<CloudVO>> {

	static final String CNAME = GetServiceTask.class.getSimpleName();
	
	private ProgressDialog progressDialog;
	private Context ctx;
	private boolean ispd;
	private HashMap<String,CheckBoxPreference> map;
	
	public GetServiceTask( Context ctx, boolean isPd, HashMap<String, CheckBoxPreference> map ) {
		
		this.ctx = ctx;
		this.map = map;
		this.ispd = isPd;
	}
	
	@Override 
	protected void onPreExecute() {
		
		super.onPreExecute();
		
		if( this.ispd ) {
		
			try {
				
				// A failure to build or show the dialog is ignored, so progressDialog can stay
				// null.
				this.progressDialog = ProgressDialogFactory.create( ctx, "", ctx.getString(R.string.load_default), false );
				progressDialog.show();
			} catch( Exception e ) {
				
			}
		}
	}
	

	@Override
	protected ArrayList<CloudVO> doInBackground(String... params) {
		
		ArrayList<CloudVO> vos = null;
		
		try {
			
			// "ALL" and 30*1000 are passed as given; any exception is logged and leaves vos null.
			vos = CloudService.create().getServices( ctx , "ALL" , 30*1000 );
		} catch( Exception e ) {
			Logger.e( CNAME, ExceptionUtil.exception(e) );
		}
		
		return vos;
	}
	

	@Override 
	protected void onPostExecute( ArrayList<CloudVO> result ) {
		
		// Dismissed before the null check, so the dialog also closes when the request failed.
		DialogDismisser.dismiss( this.progressDialog );
		
		if( result == null ) {
			
			return;
		}
		
		try {
			
             CheckBoxPreference conpc = null;
             
             for( CloudVO vo : result ) {
            	 
            	 // Entries with an empty service name, or a name not in map, are skipped.
            	 if( ! StringUtil.isEmpty( vo.serviceName  ) && map.containsKey( vo.serviceName ) ) {
            		 
            		 conpc = map.get( vo.serviceName );
            		 conpc.setChecked( true );
            	 }
             }
             
		} catch (Exception e) {
		}
	}
}
