/*
 * Shows a dialog that asks for a folder name and, when the user confirms a name of at least two
 * characters, creates that folder on the WebDAV server in a background task. fetch is the entry
 * point and only opens the dialog; postfetch does nothing. The task shows a progress dialog while
 * the MKCOL request runs. It then dismisses the progress dialog and the name dialog together,
 * calls the optional initializer on success, and shows a toast naming the folder. The task is an
 * inner class because it reads the enclosing actor's activity and initializer.
 */
package com.vallemex.tablet.actor.webdav;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.vallemex.common.Constants;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.actor.AbstractActor;
import com.vallemex.tablet.fr.listener.Initializable;

import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;

public class WebFolderCreateActor extends AbstractActor
{
	final static String CNAME = WebFolderCreateActor.class.getSimpleName();

	private Initializable initializer;
	private Activity	activity;
	private String		webdavUrl;

	/**
	 * The constructor is private, so this factory is the only way to build the actor, and it is
	 * the only place the three fields are assigned.
	 */
	public static WebFolderCreateActor newInstance(Activity activity, String webdavUrl, Initializable initializer)
	{
		WebFolderCreateActor newInstance = new WebFolderCreateActor();

		newInstance.activity	= activity;
		newInstance.webdavUrl	= webdavUrl;
		newInstance.initializer	= initializer;

		return newInstance;
	}

	private WebFolderCreateActor()
	{
	}

	@Override
	protected void fetch()
	{
		showDialog();
	}

	@Override
	protected void postfetch()
	{
	}

	void showDialog()
	{
		LayoutInflater		inflater	= (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View				layout		= inflater.inflate( R.layout.dialog_folder_create, (ViewGroup) activity.findViewById( R.id.dialog_folder_layout ) );

		// The edit box is captured as a final local so the OK listener can read the typed name
		// when it is clicked.
		final EditText		editBox		= (EditText) layout.findViewById( R.id.dialog_folder_edittext );
		AlertDialog.Builder	adBuilder	= AlertDialogBuilderFactory.create( activity, StrCacheMap.str( activity, R.string.lbl_create_folder ), "", false );

		adBuilder.setView( layout );

		adBuilder.setNegativeButton( StrCacheMap.str( activity, R.string.lbl_cancel ), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface d, int which )
			{
				DialogDismisser.dismiss( d );
			}
		} );

		adBuilder.setPositiveButton( StrCacheMap.str( activity, R.string.lbl_ok ), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface d, int which )
			{
				if ( editBox != null )
				{
					String userInput = editBox.getText().toString().trim();

					// The name is trimmed first, so empty names and one-character names are
					// rejected with a toast. For example, " a " trims to "a" (length 1) and is
					// rejected, while "ab" is accepted.
					if ( StringUtil.isEmpty( userInput ) || userInput.length() < 2 )
					{
						ToastFactory.show( activity, StrCacheMap.str( activity, R.string.err_not_two_keyword ) );
					}
					else
					{
						// The dialog handle d is passed on so the task can dismiss the name dialog
						// only after the request ends. The "" argument is passed to execute but
						// doInBackground never reads it.
						new CreateWebFolderTask( activity, webdavUrl, userInput, d ).executeOnExecutor( Constants.EXECUTOR, "" );
					}
				}
			}
		} );

		AlertDialog addBandDialog = adBuilder.create();
		addBandDialog.show();
	}

	/**
	 * Runs on Constants.EXECUTOR from the OK button. Its Boolean result is true only when
	 * mkcolMethod returned true.
	 */
	public class CreateWebFolderTask extends AsyncTask<String, Integer, Boolean>
	{
		private Context		ctx;
		private ProgressDialog pd;
		private String		webdavUrl, folderName;
		private DialogInterface d;

		public CreateWebFolderTask(Context ctx, String webdavUrl, String folderName, DialogInterface d)
		{
			this.ctx		= ctx;
			this.webdavUrl	= webdavUrl;
			this.folderName	= folderName;
			this.d = d;
		}

		@Override
		public void onPreExecute()
		{
			try
			{
				// The progress text is load_create_folder formatted with the folder name. If
				// creating or showing the dialog throws, the error is swallowed and pd stays null;
				// onPostExecute passes it to DialogDismisser unchanged.
				pd = ProgressDialogFactory.create( ctx, "", String.format( ctx.getString( R.string.load_create_folder ), folderName ), false );
				pd.show();
			}
			catch ( Exception e )
			{
			}
		}

		@Override  
        protected Boolean doInBackground(String... params) { 
            // Starts as false, so each failure path reports failure: a bad URL, a false return
            // from mkcol, or any exception.
            Boolean result = false;
            WebdavResource res = null;
            try { 
                res = new WebdavResource(new HttpURL(webdavUrl));
                // The MKCOL target is the resource path plus the name and a trailing slash. For
                // example, path /dav/docs and name Reports give /dav/docs/Reports/, and the root
                // path / gives /Reports/ (not //Reports/, which the client reads as a host). Any
                // exception leaves result false.
                result = res.mkcolMethod(res.getPath().replaceFirst("/$", "") + "/" + folderName + "/"); 
            } catch (Exception e) {  
            } finally {
                // Closing happens in finally so the resource is closed even when mkcol throws.
                // Errors while closing are ignored, so they cannot turn a success into a failure.
                if (res != null) {
                    try {
                        res.close();
                    } catch (Exception e) {
                    }
                }
            }
            
            return result; 
        }

		@Override  
        protected void onPostExecute(Boolean result) {
			DialogDismisser.dismiss(pd, d);
			
			Logger.d(CNAME, "result=" + result);
			// A null or false result takes the error branch. The initializer is optional and is
			// called only after a successful create, before the success toast.
			if (result != null && result == true) {
				if (initializer != null)
					initializer.initialize();

				ToastFactory.show(activity, String.format(activity.getString(R.string.msg_folder_created), this.folderName));
			}
			else {
				ToastFactory.show(activity, String.format(activity.getString(R.string.err_create_folder), this.folderName));
			}
        }
	}
}
