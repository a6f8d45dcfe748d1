/*
 * Opens a remote file according to its extension. fetch first maps six g-prefixed office
 * extensions to plain ones. It then hands the file to the URL redirector, the note viewer or the
 * external viewer. A not-supported toast is shown when the extension is empty, when MimeTypeUtil
 * does not accept it, or when any step throws. postfetch then records an open event.
 */
package com.vallemex.tablet.actor;

import android.content.Context;

import com.vallemex.common.util.MimeTypeUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.viewer.EverNoteViewer;
import com.vallemex.common.viewer.ExternalViewer;
import com.vallemex.common.viewer.UrlRedirector;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.util.ListIconUtil;

import java.util.Locale;

public class FileOpenActor extends AbstractActor {

	private Context ctx;

	private String fileId;
	private String fileName;
	private String fileExt;
	private long size;
	private long fileModified;

	public static FileOpenActor newInstance(Context ctx, String fileId, String fileName, String fileExt, long size, long fileModified) {
		FileOpenActor instance = new FileOpenActor();
		instance.ctx = ctx;
		instance.fileId = fileId;
		instance.fileName = fileName;
		instance.fileExt = fileExt;
		instance.size = size;
		instance.fileModified = fileModified;
		return instance;
	}

	/**
	 * Lowercases only for the comparison, so a mapped extension comes back lowercase while an
	 * unmapped one keeps its case: "GDOCX" gives "docx", but "PDF" stays "PDF". Null or empty
	 * input is returned unchanged.
	 */
	static String filteredExtension(String fileExt) {
		if (StringUtil.isEmpty(fileExt)) {
			return fileExt;
		}
		String filteredExt = fileExt.toLowerCase(Locale.getDefault());
		if ("gdoc".equals(filteredExt)) {
			fileExt = "doc";
		} else if ("gdocx".equals(filteredExt)) {
			fileExt = "docx";
		} else if ("gxls".equals(filteredExt)) {
			fileExt = "xls";
		} else if ("gxlsx".equals(filteredExt)) {
			fileExt = "xlsx";
		} else if ("gppt".equals(filteredExt)) {
			fileExt = "ppt";
		} else if ("gpptx".equals(filteredExt)) {
			fileExt = "pptx";
		}
		return fileExt;
	}

	@Override
	protected void fetch() {
		if (StringUtil.isEmpty(fileExt)) {
			ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.msg_not_support_file));
			return;
		}

		try {
			// Overwrites the field with the mapped value. None of the results is mapped again, so
			// a repeated fetch sees the same extension.
			fileExt = filteredExtension(fileExt);
			// This substring test runs before every other branch, so any extension containing
			// "url" or "link" goes to the redirector with only the id.
			if (fileExt.contains("url") || fileExt.contains("link")) {		
				UrlRedirector.create(ctx).view(fileId);
			} else if ("note".equals(fileExt)) {
				EverNoteViewer.create(ctx).view(fileId, fileName);
			} else if ("mp3".equals(fileExt) || "mp4".equals(fileExt)) {
				ExternalViewer.create(ctx).view(fileId, fileName, fileExt, size, fileModified);
			} else if (ListIconUtil.isDocFile(fileExt) || "rtf".equals(fileExt)) {
				ExternalViewer.create(ctx).view(fileId, fileName, fileExt, size, fileModified);
			} else if (ListIconUtil.isImageFile(fileExt)) {
				ExternalViewer.create(ctx).view(fileId, fileName, fileExt, size, fileModified);
			} else {
				// Last resort for extensions that no list above recognizes: the file opens
				// externally only if MimeTypeUtil reports the type as openable for this context.
				if(MimeTypeUtil.isOpenableType(ctx, fileExt)) {
					ExternalViewer.create(ctx).view(fileId, fileName, fileExt, size, fileModified);
				} else {
					ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.msg_not_support_file));
				}
			}
		} catch (Exception e) {
			ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.msg_not_support_file));
		}
	}

	@Override
	protected void postfetch() {
		FlurryWrapper.onEvent(StrCacheMap.str(ctx, R.string.flurry_evt_file_open));
	}

}
