/*
 * Loads a full image bitmap by id through FileService, writes it to the cache file as a JPEG, and
 * shows the written file in the ImageView with a PhotoViewAttacher carrying the tap listener. The
 * progress bar is visible from onPreExecute until onPostExecute. isLoading stays true over the
 * same span, so callers can check whether a load is in progress. Failures are logged and leave the
 * view untouched.
 */
package com.vallemex.tablet.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.tablet.logic.FileService;
import com.vallemex.tablet.util.ImageViewBinder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

public class GetImageCacheTask extends HighAsyncTask<String, Integer, Bitmap> {

	static final String CNAME = GetImageCacheTask.class.getSimpleName();

	private Context context;
	private ImageView imageView;
	private String id;
	private String fileName;

	private int size = 0;
	private ProgressBar bar;
	private boolean isLoading = false;
	private PhotoViewAttacher.OnPhotoTapListener listener;
	
	public GetImageCacheTask( Context context, ImageView imageView, String id, String fileName, ProgressBar bar, PhotoViewAttacher.OnPhotoTapListener listener ) {
		
		this.context = context;
		this.imageView = imageView;
		this.id = id;
		this.fileName = fileName;
		this.bar = bar;
		this.listener = listener;
	}
	
	public boolean isLoading()
	{
		return isLoading;
	}
	
	@Override 
	public void onPreExecute() {
		
		// Set before the request starts. It is cleared directly on the null-result path and
		// through finally on the success path.
		isLoading = true;
		if( bar != null ) {
			
			bar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Bitmap doInBackground(String... params) {

		Bitmap bitmap = null;

		try {

			bitmap = FileService.create().getBitmap(this.context, this.id);

		} catch ( OutOfMemoryError er ) {
			
			Logger.e( CNAME, er.getMessage() );
			System.gc(); 
			
		} catch( Exception e) {

			Logger.e( CNAME, ExceptionUtil.exception( e ) );
			
		}
		
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {

		if( bar != null ) {
			
			bar.setVisibility(View.GONE);
		}
		
		if( result == null ) {
			
			isLoading = false;
			
		} else {

		try {

				save(result, this.fileName, this.size);
				// The tag is set once save returns, even when the cache file already had content
				// and save wrote and bound nothing.
				imageView.setTag( "loaded" );

			} catch( OutOfMemoryError er ) {
				
				Logger.e( CNAME, er.getMessage() );
				System.gc();
			
		} catch (Exception e) {
			Logger.e( CNAME, ExceptionUtil.exception( e ) );
		
		} finally {
			
			isLoading = false;
		}
		
		}

	}

	private void save(Bitmap src, String fileName, int size) throws Exception, OutOfMemoryError {

		File file = FileUtil.getCachedFile(fileName);

		Bitmap resizedBitmap = null;
		int scaledSize 	= 0;
		
		// Writing the file and binding the view happen only when the cache file is empty or
		// absent.
		if( file.length() <= 0 ) {
			
			int bufferSize = 16384;
			BufferedOutputStream bos = null;

			try {

				if (scaledSize != 0) {
					
					src.recycle();

					bos = new BufferedOutputStream(new FileOutputStream(file), bufferSize);
					resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					bos.close();
					
					ImageViewBinder.bind( imageView, file.getAbsolutePath(), 2048 );
					PhotoViewAttacher attacher = new PhotoViewAttacher( imageView );
					attacher.setOnPhotoTapListener( this.listener );
					
					
				} else {
					
					bos = new BufferedOutputStream(new FileOutputStream(file), bufferSize);
					// The bitmap is written at JPEG quality 100 through a 16 KB buffer, and the
					// stream is closed before the file path goes to ImageViewBinder.
					src.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					bos.close();
					
					ImageViewBinder.bind( imageView, file.getAbsolutePath(), 2048 );
					// A new PhotoViewAttacher is made on each bind and given this task's tap
					// listener.
					PhotoViewAttacher attacher = new PhotoViewAttacher( imageView );
					attacher.setOnPhotoTapListener( this.listener );
					
				}

			} catch( OutOfMemoryError er ) {
				
				// Errors are rethrown unchanged; onPostExecute logs them and clears isLoading.
				throw er;
				
			} catch (Throwable t) {
				
				throw t;
			}
		}
	}
}
