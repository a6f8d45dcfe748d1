/*
 * Opens a file already on the device by firing an ACTION_VIEW intent with a file Uri and a MIME
 * type taken from its extension. A null or empty path or extension does nothing. postfetch logs
 * the open event only when a context is set.
 */
package com.vallemex.tablet.actor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.MimeTypeUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.R;
import com.vallemex.tablet.util.FlurryWrapper;

import java.io.File;
import java.util.Locale;

public class LocalFileOpenActor extends AbstractActor {

	private Context ctx;
	private String fileFullPath;

	public static LocalFileOpenActor newInstance(Context ctx, String fileFullPath) {
		LocalFileOpenActor instance = new LocalFileOpenActor();
		instance.ctx = ctx;
		instance.fileFullPath = fileFullPath;
		return instance;
	}

	@Override
	protected void fetch() {
		if (StringUtil.isEmpty(fileFullPath)) {
			return;
		}
		view(fileFullPath, FileUtil.getFileExtension(fileFullPath));
	}

	private void view(String fullPath, String ext) {
		if (StringUtil.isEmpty(ext)) {
			return;
		}

		Intent actionIntent = new Intent(Intent.ACTION_VIEW);
		// Any exception, such as startActivity finding no app for the type, ends the call silently
		// with no toast.
		try {
			Uri uri = Uri.fromFile(new File(fullPath));
			// "note" files, in any letter case, are sent as text/html; other extensions get their
			// type from MimeTypeUtil.getMimeType.
			if ("note".equals(ext.toLowerCase(Locale.getDefault()))) {
				actionIntent.setDataAndType(uri, "text/html");
				actionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ctx.startActivity(actionIntent);
			} else {
				actionIntent.setDataAndType(uri, MimeTypeUtil.getMimeType(ext));
				actionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ctx.startActivity(actionIntent);
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected void postfetch() {
		if(ctx != null) {
			FlurryWrapper.onEvent(StrCacheMap.str(ctx, R.string.flurry_evt_download_item_open));
		}
	}

}
