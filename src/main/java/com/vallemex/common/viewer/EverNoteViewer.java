/*
 * Resolves a stored note to a viewer URL in the background, then opens the in-app web viewer. view
 * records the file name and starts an AsyncTask. onPreExecute shows a progress dialog and
 * doInBackground asks FileService for a JSON reply. onPostExecute dismisses the dialog and sends
 * an expired session to the index screen; otherwise it opens WebViewerActivity when the reply's
 * code is "01.000" and it carries a url. The dialog and file name live in outer fields, so two
 * view calls on one instance share them.
 */
package com.vallemex.common.viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.vallemex.common.util.JsonUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.WebViewerActivity;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.FileService;

public class EverNoteViewer{
	final static String CNAME = EverNoteViewer.class.getSimpleName();
	private ProgressDialog dialog;
	private Context ctx;
	private String fileName;
	
	private EverNoteViewer(Context context){
		ctx = context;
	}
	
	public static EverNoteViewer create(Context context){
		return new EverNoteViewer(context);
	}
	
	public void view(String fileId, String fileName){
		this.fileName = fileName;
		// The empty-string argument is ignored; the task takes fileId from its constructor.
		new EvernoteViewTask(fileId).execute("");
	}
	
	private class EvernoteViewTask extends AsyncTask<String, Integer, String>{
		private String fileId;
		
		public EvernoteViewTask(final String id){
			fileId = id;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();

			try{
				dialog = ProgressDialogFactory.create(ctx, true);

				if(dialog != null) dialog.show();
			}catch(Exception e){

			}
		}
		
		@Override
		protected String doInBackground(String... params){
			// Stays null for an empty id, a cancelled task or any exception. onPostExecute then
			// does nothing beyond the login check.
			String res = null; 
			try{
				if(!isCancelled()){
					if(!StringUtil.isEmpty(fileId)){
						res = FileService.create().getEvernoteUrl(ctx, fileId);
					}
				}
			}catch(Exception e){}
			
			return res;
		}

		@Override
		protected void onPostExecute(String result){
			try{
				if(dialog != null) {
					if(dialog.isShowing()) dialog.dismiss();
				}
			} catch(Exception e) {}

			try {
				if(!AuthService.isLogined(ctx)){
					ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.msg_expired_authentication));
					ctx.startActivity(new Intent(ctx, IndexActivity.class));
				} else {
					
					if(!this.isCancelled()){
						if(!StringUtil.isEmpty(result)){
							String code = JsonUtil.getString(result, "code");
							// Any code other than "01.000", including a missing one, shows the
							// generic error toast.
							if(!"01.000".equals(code)){
								ToastFactory.show(ctx, ctx.getString(R.string.err_etc));
							} else {
								String url = JsonUtil.getString(result, "url");
								if(StringUtil.isEmpty(url)){
									ToastFactory.show(ctx, ctx.getString(R.string.err_etc));
								} else {
									// The url is only checked for presence. The intent carries
									// fileName as filePath plus the id and name, not the url
									// itself.
									Intent i = new Intent(ctx, WebViewerActivity.class);
									i.putExtra("filePath", fileName);
									i.putExtra("fileId", fileId);
									i.putExtra("fileName", fileName);
									ctx.startActivity(i);
								}
							}
						}
					}
				}
			} catch(Exception e) {}
		}
	}
}
