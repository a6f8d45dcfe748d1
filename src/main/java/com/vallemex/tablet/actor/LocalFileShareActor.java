/*
 * Hands one or more local files to the system share chooser. With one path, fetch builds an
 * ACTION_SEND whose MIME type comes from the file's extension and whose subject is the file name.
 * With several paths, it builds an ACTION_SEND_MULTIPLE with a wildcard type. Any exception sets
 * shareFailed, which makes postfetch show an error toast instead of logging the analytics event.
 */
package com.vallemex.tablet.actor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.MimeTypeUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.util.FlurryWrapper;

import java.io.File;
import java.util.ArrayList;

public class LocalFileShareActor extends AbstractActor {
	private Context ctx;
	private String[] fileFullPathArray;
	/**
	 * Written by fetch and read by postfetch, so its value only means something after fetch has
	 * run.
	 */
	private boolean shareFailed;
	
	public static LocalFileShareActor newInstance(Context ctx, String[] fileFullPathArray) {
		final LocalFileShareActor instance = new LocalFileShareActor();
		instance.ctx = ctx;
		instance.fileFullPathArray = fileFullPathArray;
		return instance;
	}

	@Override
	protected void fetch() {
		// A null or empty array returns early with shareFailed still false, so postfetch logs the
		// share event even though no chooser was shown.
		if (fileFullPathArray == null || fileFullPathArray.length == 0) {
			return;
		}
		
		try {
			if (fileFullPathArray.length == 1) {
				File file = new File(fileFullPathArray[0]);
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType(MimeTypeUtil.getMimeType(FileUtil.getFileExtension(file.getName())));
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				ctx.startActivity(Intent.createChooser(shareIntent, "Share via"));
			} else {
				ArrayList<Uri> fileUris = new ArrayList<Uri>();
				for (int i = 0; i < fileFullPathArray.length; i++) {
					fileUris.add(Uri.fromFile(new File(fileFullPathArray[i])));
				}
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				// Uses a wildcard type because the files can have different extensions and
				// therefore different MIME types.
				shareIntent.setType("*/*");
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
				ctx.startActivity(Intent.createChooser(shareIntent, "Share via"));
			}
		} catch (Exception e) {
			shareFailed = true;
		}
	}

	@Override
	protected void postfetch() {
		if (ctx != null && shareFailed) {
			ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.err_etc));
		} else if (ctx != null) {
			FlurryWrapper.onEvent(StrCacheMap.str(ctx,R.string.flurry_evt_download_item_share));
		}
	}
}
