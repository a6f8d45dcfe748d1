/*
 * Checks and normalises the extension stored for a file, then logs the file-open analytics event
 * in postfetch. fetch shows a "not supported" toast and stops when the extension is empty.
 * Otherwise it passes the extension through filteredExtension and stores the result back in
 * fileExt. A failure there is only logged, and fileExt keeps its old value.
 */
package com.vallemex.tablet.actor;

import android.content.Context;

import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.util.FlurryWrapper;

import java.util.Locale;

public class PrintFileActor extends AbstractActor {
	private static String CNAME = PrintFileActor.class.getSimpleName();
	
	private Context ctx;
	private String fileId;
	private String fileName;
	private String fileExt;
	private long size;
	private long fileModified;
	
	public static PrintFileActor newInstance(Context ctx, String fileId, String fileName, String fileExt, long size, long fileModified) {
		final PrintFileActor instance = new PrintFileActor();
		instance.ctx = ctx;
		instance.fileId = fileId;
		instance.fileName = fileName;
		instance.fileExt = fileExt;
		instance.size = size;
		instance.fileModified = fileModified;
		return instance;
	}
	
	/**
	 * Maps six g-prefixed office extensions to their plain forms, matching case-insensitively.
	 * Example: "GDOCX" lowercases to "gdocx" and returns "docx". When nothing matches, the input
	 * is returned unchanged, so "PDF" stays "PDF". Null or empty input is returned as it is.
	 */
	static String filteredExtension(String fileExt) {
		if(!StringUtil.isEmpty(fileExt)) {
			final String _xt = fileExt.toLowerCase(Locale.getDefault());
			if("gdoc".equals(_xt)) fileExt="doc";
			else if("gdocx".equals(_xt)) fileExt="docx";
			else if("gxls".equals(_xt)) fileExt="xls";
			else if("gxlsx".equals(_xt)) fileExt="xlsx";
			else if("gppt".equals(_xt)) fileExt="ppt";
			else if("gpptx".equals(_xt)) fileExt="pptx";
		}
		return fileExt;
	}
	
	@Override
	protected void fetch() {
		// Without an extension the file is reported as unsupported, and fileExt is left untouched.
		if(StringUtil.isEmpty(fileExt)) {
			ToastFactory.show(ctx, StrCacheMap.str(ctx,R.string.msg_not_support_file));
			return;
		}
		
		try {
			fileExt = filteredExtension(fileExt);
			
		} catch (Exception e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		}
	}
	
	@Override
	protected void postfetch() {
		FlurryWrapper.onEvent(StrCacheMap.str(ctx,R.string.flurry_evt_file_open));
	}
	

}
