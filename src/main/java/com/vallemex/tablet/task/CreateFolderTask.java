/*
 * Creates a folder with the given name under folderId through FolderService and reports the
 * outcome with a toast. Only the five-argument constructor builds a progress dialog and keeps an
 * outer dialog, so with the four-argument one nothing is shown while the request runs. Afterwards
 * both dialogs go to DialogDismisser, a toast names the folder, and the listener is told only on
 * success.
 */
package com.vallemex.tablet.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.vallemex.android.lib.asynctask.HAsyncTask;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.listener.CreateFolderListener;
import com.vallemex.tablet.logic.FolderService;
import com.vallemex.tablet.vo.FolderVO;

public class CreateFolderTask extends HAsyncTask<String, Integer, FolderVO> {

	static String CNAME = CreateShareTask.class.getSimpleName();
	private Context context;
	private String folderId;
	private String folderName;
	private CreateFolderListener listener;
	private ProgressDialog progressDialog;
	private DialogInterface dialog;
	
	public CreateFolderTask( Context context, String folderId, String folderName, CreateFolderListener listener ) {
		
		this.context = context;
		this.folderId = folderId;
		this.folderName = folderName;
		this.listener = listener;
	}
	
	public CreateFolderTask( Context context, String folderId, String folderName, CreateFolderListener listener, DialogInterface dialog ) {
		
		this.context = context;
		this.folderId = folderId;
		this.folderName = folderName;
		this.listener = listener;
		this.dialog = dialog;
		
		// The message is the load_create_folder string with folderName as its only format
		// argument.
		this.progressDialog = ProgressDialogFactory.create( context, "", String.format( context.getString( R.string.load_create_folder ), folderName ), false ); 
		
	}
	
	
	@Override
	public void onPreExecute()  {
		
		if( progressDialog != null ) {
			
			progressDialog.show();
		}
	}
	
	@Override
	protected FolderVO doInBackground(String... params) {
		
		FolderVO vo = null;
		
		try {
			
			// Any exception is swallowed and leaves vo null, which onPostExecute turns into the
			// error toast.
			vo = FolderService.create().create( context, this.folderId, this.folderName );
			
		} catch( Exception e ) {
			
		}
		
		return vo;
	}
	
	@Override
	protected void onPostExecute( FolderVO result ) {
		
		DialogDismisser.dismiss( progressDialog, dialog );
		
		if( result == null ) {
			
			ToastFactory.show( context, String.format( context.getString( R.string.err_create_folder ), folderName ) );
			
		} else {
			
			ToastFactory.show( context, String.format( context.getString( R.string.msg_folder_created ), folderName ) );
			// listener must be non-null here; the failure path does not touch it.
			this.listener.created();
		}
	}	

}
