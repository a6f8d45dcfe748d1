/*
 * Lists the photos and videos on external storage through MediaStore queries, turning each row
 * into an UploadFileVO, and loads a small thumbnail for a video by its media id. getCameraPhotos
 * and getCameraVideo follow the same pattern. Each queries with a fixed projection, resolves the
 * column indexes once, then copies every row into a new value object tagged with type 1 for photos
 * or 2 for videos.
 */
package com.vallemex.tablet.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.vallemex.tablet.vo.UploadFileVO;

import java.util.ArrayList;

public class CameraUtil {

	final static String CNAME = CameraUtil.class.getSimpleName();
	
	/**
	 * These are the columns read for each image row; the projection must contain every column
	 * whose index is looked up below, or getColumnIndex returns -1.
	 */
	final static String[] IMAGE_PROJ = {
		MediaStore.Images.ImageColumns._ID,
		MediaStore.Images.ImageColumns.DATA,
		MediaStore.Images.ImageColumns.DATE_ADDED,
		MediaStore.Images.ImageColumns.SIZE
	};

	final static String[] VIDEO_PROJ	= {
		MediaStore.Video.VideoColumns._ID,
		MediaStore.Video.VideoColumns.DATA,
		MediaStore.Video.VideoColumns.DATE_ADDED,
		MediaStore.Video.VideoColumns.DURATION,
		MediaStore.Video.VideoColumns.SIZE
	};

	/**
	 * Returns an empty list for a null activity. Errors, including OutOfMemoryError, are
	 * swallowed, so the caller may get only the rows copied before the failure.
	 */
	public static ArrayList<UploadFileVO> getCameraPhotos(Activity activity) throws Exception {

		ArrayList<UploadFileVO> list = new ArrayList<UploadFileVO>();
		
		if (activity == null) {
			list = new ArrayList<UploadFileVO>();
		} else {
			Cursor thumbCursor = null;
			
			try {
				// A null selection and sort order ask for every image row in the provider's
				// default order; managedQuery ties the cursor to the activity's lifecycle.
				thumbCursor = activity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJ, null, null, null);
				
				if (thumbCursor != null && thumbCursor.moveToFirst()) {
					int thumbId = thumbCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
					int thumbData = thumbCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					int thumbAdd = thumbCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);
					int thumbSize = thumbCursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
				    
				    do {
				    	
				    	UploadFileVO vo = UploadFileVO.newInstance();
				    	
				    	// 1 = photo
				    	vo.type = 1;
				    	vo.mediaId = thumbCursor.getString(thumbId);
				    	vo.fileFullPath = thumbCursor.getString(thumbData);
				    	// DATE_ADDED is stored in seconds since the epoch, not milliseconds.
				    	vo.modified = thumbCursor.getLong(thumbAdd);
				    	vo.size = thumbCursor.getInt(thumbSize);
				    	
				    	list.add(vo);
				    	
				    } while(thumbCursor.moveToNext());
				}
			} catch (OutOfMemoryError ooe) {
				// DO NOTHING
			} catch (Exception ee) {
				// DO NOTHING
			}
		}
		
		return list; 
	}
	
	/**
	 * Same flow as getCameraPhotos, but over the video provider, and it also copies the duration
	 * column.
	 */
	public static ArrayList<UploadFileVO> getCameraVideo(Activity activity) throws Exception {
		
		ArrayList<UploadFileVO> list = new ArrayList<UploadFileVO>();
		
		if (activity == null) {
			list = new ArrayList<UploadFileVO>();
		} else {
			Cursor thumbCursor = null;
			
			try {
				thumbCursor = activity.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJ, null, null, null);
				
				if (thumbCursor != null && thumbCursor.moveToFirst()) {
					int thumbId = thumbCursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
					int thumbData = thumbCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
					int thumbAdd = thumbCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED);
					int thumbDuration = thumbCursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
					int thumbSize = thumbCursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
					
					do {
				    	
				    	UploadFileVO vo = UploadFileVO.newInstance();
				    	
				    	// 2 = video
				    	vo.type = 2;
				    	vo.mediaId = thumbCursor.getString(thumbId);
				    	vo.fileFullPath = thumbCursor.getString(thumbData);
				    	vo.modified = thumbCursor.getLong(thumbAdd);
				    	vo.duration = thumbCursor.getLong(thumbDuration);
				    	vo.size = thumbCursor.getLong(thumbSize);
				    	
						list.add(vo);
						
					} while (thumbCursor.moveToNext());
				}
			} catch (OutOfMemoryError ooe) {
				// DO NOTHING
			} catch (Exception ee) {
				// DO NOTHING
			}
		}
		
		return list; 
	}
	
	/**
	 * mediaId must be a decimal row id such as one stored by getCameraVideo; a non-numeric id
	 * throws NumberFormatException, and a null activity throws before the lookup. The returned
	 * bitmap may be null when no thumbnail is available.
	 */
	public static Bitmap getVideoThumnail(Activity activity, String mediaId){
		
		ContentResolver mCrThumb = activity.getContentResolver();
		
		BitmapFactory.Options option = new BitmapFactory.Options();
		// A sample size of 1 decodes the thumbnail without downsampling.
		option.inSampleSize = 1;
		
	    Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(mCrThumb, Long.parseLong(mediaId), MediaStore.Images.Thumbnails.MICRO_KIND, option);
	    
	    return curThumb;
	}
}
