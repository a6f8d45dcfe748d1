/*
 * Downloads a file's content, finds the first URL-shaped text in it and opens that URL with an
 * ACTION_VIEW intent. The task's constructor builds the progress dialog so that onPreExecute can
 * show it. doInBackground reads the whole stream from FileService into a byte array. onPostExecute
 * decodes the bytes, extracts the link with a case-insensitive regex and launches it. Unless the
 * task is cancelled, an empty id, no content or any exception ends in the not-supported toast.
 */
package com.vallemex.common.viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.vallemex.common.util.ConvertUtil;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.logic.FileService;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 파일 내용을 읽어 내부에 url 이 있으면 그것을 호출해 보여준다.
 *
 */
public class UrlRedirector extends Viewer{
	final static String CNAME = UrlRedirector.class.getSimpleName();
	
	private Context context;
	private UrlRedirector(Context c){
		context = c;
	}
	
	public static UrlRedirector create(Context context){
		return new UrlRedirector(context);
	}
	
	public void view(String fileId){
		new UrlRedirectorTask(context, fileId).execute("");
	}
	
	private class UrlRedirectorTask extends AsyncTask<String, Integer, byte[]>{
		
		private ProgressDialog pd;
		private Context context;
		private String fileId;
		/**
		 * Matches http, https, ftp or file, then a colon, then one or more "//" or "\\"
		 * separators, then a run of URL characters. Spaces end the match.
		 */
		private final static String pattern = "((https?|ftp|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
		
		public UrlRedirectorTask(Context context, String fileId){
			this.context = context;
			this.fileId = fileId;
			// Built on the calling thread before execute, together with its cancel hook, so
			// cancelling the dialog cancels the task.
			pd = ProgressDialogFactory.create(context, true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog){
					UrlRedirectorTask.this.cancel(true);
				}
			});
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
			if(pd != null) pd.show();
		}
		
		@Override
		protected byte[] doInBackground(String... params){
			byte[] content = null;
			try{
				if(!isCancelled()){
					if(!StringUtil.isEmpty(fileId)){
						InputStream is = FileService.create().getFileStream(context, fileId);
						// The whole stream is read into memory. A null result from an empty id, a
						// cancelled task or an exception becomes the not-supported toast.
						content = ConvertUtil.getBytes(is);
					}
				}
			}catch(Exception e){}
			
			return content;
		}
		
		@Override
		protected void onPostExecute(byte[] result){
			DialogDismisser.dismiss(pd);
			
			try{
				if(!isCancelled()){
					if(result != null){
						// Decoded with the platform default charset.
						String s = new String(result);
						String link = extractUrl(s);
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						context.startActivity(i);
					}else{
						ToastFactory.show(context, context.getString(R.string.msg_not_support_file));
					}
				}
			}catch(Exception e){
				ToastFactory.show(context, context.getString(R.string.msg_not_support_file));
			}
		}
		
		private String extractUrl(String s){
			Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(s);
			String res = null;
			if(m.find()) res = s.substring(m.start(0), m.end(0));
			return res;
		}
	}
}
