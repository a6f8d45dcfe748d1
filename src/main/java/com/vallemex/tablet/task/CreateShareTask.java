/*
 * Requests a share URL for one file through ShareService behind a progress dialog, then offers
 * that URL through the system share chooser. The failed flag records that the request threw. A
 * response code of "01.000" opens the chooser, and any other code shows the server's reason as a
 * toast.
 */
package com.vallemex.tablet.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.logic.ShareService;
import com.vallemex.tablet.vo.ShareResultVO;

public class CreateShareTask extends HighAsyncTask<String, Integer, ShareResultVO> {

	static String CNAME = CreateShareTask.class.getSimpleName();
	
	private Context context;
	private String fileId;
	private ProgressDialog progressDialog;
	/**
	 * Set only in doInBackground's catch. onPostExecute reads it to tell a thrown request from a
	 * null returned without an exception; the second case shows no toast.
	 */
	private boolean failed;
	
	
	public CreateShareTask( Context context, String fileId ) {
		
		this.context = context;
		this.fileId = fileId;
	}
	
	@Override
	public void onPreExecute()  {
		
		progressDialog = ProgressDialogFactory.create( context, "", StrCacheMap.str( context, R.string.load_create_share_url ), false ); 
		progressDialog.show();
	}
	
	@Override
	protected ShareResultVO doInBackground(String... params) {
		
		ShareResultVO vo = null;
		
		try {
			
			vo = ShareService.create().create( context, this.fileId );
			
		} catch( Exception e ) {
			
			failed = true;
		}
		
		return vo;
	}
	
	@Override
	protected void onPostExecute( ShareResultVO result ) {
		
		DialogDismisser.dismiss( progressDialog );
		
		if( result != null ) {
			
			Logger.d( CNAME, "result=" + result.toString() );
		}
		
		// A null result means the request threw. The dialog closes, and an error message is shown.
		if( result == null && failed ) {
			
			ToastFactory.show( context, StrCacheMap.str( context, R.string.err_share ) );
		}
		
		if( result != null ) {
		
			try {
	
				if( "01.000".equals( result.code ) ) {
					
					// The URL goes into both EXTRA_TITLE and EXTRA_TEXT as plain text, so
					// receiving apps that read either extra get the link.
					Intent intent2 = new Intent(Intent.ACTION_SEND);
					intent2.setType("text/plain");
					intent2.putExtra(android.content.Intent.EXTRA_TITLE, result.url );
					intent2.putExtra(android.content.Intent.EXTRA_TEXT, result.url);
					
					context.startActivity( Intent.createChooser(intent2, context.getString( R.string.lbl_action_share_context_title ) ) );
					
				} else {
					
					ToastFactory.show( context, result.reason );
				}
				
			} catch( Exception e ) {
				
				// Reached when building or starting the chooser throws; the reason from the result
				// is shown instead.
				ToastFactory.show( context, result.reason );
			}
		}
	}	

}
