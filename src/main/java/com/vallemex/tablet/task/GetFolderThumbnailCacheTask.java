/*
 * Loads a folder's thumbnail bitmap through FolderService, stores it in the grid cache under the
 * folder id, shows it in the ImageView and writes it to a JPEG thumbnail file. Out-of-memory
 * errors and exceptions are swallowed and leave the view unchanged.
 */
package com.vallemex.tablet.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.vallemex.android.lib.asynctask.DAsyncTask;
import com.vallemex.common.util.FileUtil;
import com.vallemex.tablet.logic.FolderService;
import com.vallemex.tablet.util.CacheUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class GetFolderThumbnailCacheTask extends DAsyncTask<String, Integer, Bitmap> {

	static final String CNAME = GetFolderThumbnailCacheTask.class.getSimpleName();
	
	private Context context;
	private ImageView imageView;
	private String id;
	private String fileName;
	
	public GetFolderThumbnailCacheTask( Context context, ImageView imageView, String id, String fileName ) {
		
		this.context = context;
		this.imageView = imageView;
		this.id = id;
		this.fileName = fileName;
	}

	@Override
	protected Bitmap doInBackground(String... params) {

		// Priority 4 sits just below Thread.NORM_PRIORITY (5), so thumbnail work yields to threads
		// at normal priority.
		Thread.currentThread().setPriority(4);
		Bitmap bitmap = null;

		try {

			bitmap = FolderService.create().getFolderBitmap( context, this.id );

		} catch (OutOfMemoryError e) {
			System.gc(); 
		} catch( Exception e) {
			
		}
		return bitmap;
	}
	
	
	@Override
	protected void onPostExecute( Bitmap result ) {
		
		if( result != null ) {
			
			try {
				
				// The cache and the view are updated before the file write, so a failed save still
				// leaves the bitmap cached and shown.
				CacheUtil.gridCache().put( this.id, result );
				this.imageView.setImageBitmap( result );
				save( result, this.fileName );
				
				
			} catch (OutOfMemoryError e) {
				
				System.gc();
				
			} catch( Exception e) {
				
			}
		}
	}

	private void save(Bitmap src, String fileName) throws Exception, OutOfMemoryError {

		File file = FileUtil.getGridThumbnail( fileName );
		
		// length() is 0 both for an empty file and for a missing one, so an existing thumbnail is
		// never rewritten.
		if( file.length() <= 0 ) {
			
			int size = 16384;
			BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream(file), size );
			src.compress( Bitmap.CompressFormat.JPEG, 100, bos);
			bos.close();
		}
	}
}
