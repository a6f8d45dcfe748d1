/*
 * Builds one-line captions for file lists by pairing a timestamp with an optional file size. Every
 * public method starts from the private time helper, which prints the timestamp as a
 * month/day/year date in GMT. Each then appends " - " and the size from ConvertUtil only when the
 * size is positive, so a size of 0 yields the date alone. One overload takes its prefix word from
 * a string resource through a Context; the others use a fixed English word or no prefix.
 */
package com.vallemex.tablet.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.vallemex.common.util.ConvertUtil;
import com.vallemex.tablet.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TextMaker {
	
	public static String makeFileInfo( long timeStamp ) {
		return "Created " + time( timeStamp );
	}
	
	public static String makeFileInfo( Context context, long timeStamp, long fileSize, int kb ) {
		
    	String fileInfo = context.getString( R.string.lbl_modified ) + " " + time( timeStamp );
    	
    	if ( fileSize > 0 )
    		fileInfo += " - " + ConvertUtil.getFormattedFileSize( fileSize, kb );
    		
    	return fileInfo;
	}
	
	public static String makeFileInfo( long timeStamp, long fileSize, int kb ) {
	
		String fileInfo = "Modified " + time( timeStamp );
		
		if ( fileSize > 0 )
			fileInfo += " - " + ConvertUtil.getFormattedFileSize( fileSize, kb );
			
		return fileInfo;		
	}
	
	public static String makeQueuedInfo( long timeStamp, long fileSize, int kb ) {
		
		String fileInfo = time( timeStamp );
		
		if ( fileSize > 0 )
			fileInfo += " - " + ConvertUtil.getFormattedFileSize( fileSize, kb );
			
		return fileInfo;
	}
	
	public static String makeCompletedInfo( long timeStamp, long fileSize, int kb ) {
		
		String fileInfo = time( timeStamp );
		
		if ( fileSize > 0 )
			fileInfo += " - " + ConvertUtil.getFormattedFileSize( fileSize, kb );
			
		return fileInfo;
	}
	
	public static String makeGridFileInfo( long timeStamp, long fileSize, int kb ) {
		
		String fileInfo = time( timeStamp );
		
		if ( fileSize > 0 )
			fileInfo += " - " + ConvertUtil.getFormattedFileSize( fileSize, kb );
			
		return fileInfo;
		
	}
	
	
	@SuppressLint("SimpleDateFormat")
	private static String time( long timeStamp ) {
		
		// A new formatter is built on every call, so no SimpleDateFormat, which is not
		// thread-safe, is shared between callers. Fixing the zone to GMT makes a timestamp of 0
		// print as 01/01/1970 whatever the device zone is.
		SimpleDateFormat dateFormat = new SimpleDateFormat( "MM/dd/yyyy" );
		dateFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
		
		return dateFormat.format( new Date( timeStamp ) );		
	}


}
