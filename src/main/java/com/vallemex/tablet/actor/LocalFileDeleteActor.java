/*
 * Deletes downloaded local files after a confirmation dialog. On OK each path is removed and the
 * list or grid update flag is raised. A success toast follows, then the activity, the action mode
 * and the Initializable are finished or called as configured. The first factory sets isGrid and
 * leaves mode and listener null. The second leaves isGrid false, so it always flags the list
 * fragment.
 */
package com.vallemex.tablet.actor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ActionMode;

import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.fr.grid.DownloadFileGridFM;
import com.vallemex.tablet.fr.list.DownloadFileListFM;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.util.FlurryWrapper;

import java.io.File;

public class LocalFileDeleteActor extends AbstractActor {
	
	private String[] fileFullPathArray;
	private Activity activity;
	private boolean isClose = false;
	private ActionMode mode;
	private Initializable listener;
	private boolean isGrid = false;

	public static LocalFileDeleteActor create(Activity activity, String[] fileFullPathArray, boolean isClose, boolean isGrid) {
		LocalFileDeleteActor instance = new LocalFileDeleteActor();
		instance.activity = activity;
		instance.fileFullPathArray = fileFullPathArray;
		instance.isClose = isClose;
		instance.isGrid = isGrid;
		return instance;
	}

	public static LocalFileDeleteActor create(Activity activity, String[] fileFullPathArray, boolean isClose, ActionMode mode, Initializable listener) {
		LocalFileDeleteActor instance = new LocalFileDeleteActor();
		instance.activity = activity;
		instance.fileFullPathArray = fileFullPathArray;
		instance.isClose = isClose;
		instance.mode = mode;
		instance.listener = listener;
		return instance;
	}

	void showDialog() {
		AlertDialog.Builder adBuilder = AlertDialogBuilderFactory.create(activity, "", StrCacheMap.str(activity, R.string.msg_dl_file_delete));
		adBuilder.setNegativeButton(StrCacheMap.str(activity, R.string.lbl_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int which) {
				DialogDismisser.dismiss(d);
			}

		});
		adBuilder.setPositiveButton(StrCacheMap.str(activity, R.string.lbl_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int which) {

				// A null or empty array ends the click with no toast, flags or callbacks.
				if (fileFullPathArray == null || fileFullPathArray.length == 0) {
					return;
				}

				try {
					for (int i = 0; i < fileFullPathArray.length; i++) {
						// removeDirectory is called on every path; if the path is still a
						// directory afterwards, delete removes it.
						File rFile = new File(fileFullPathArray[i]);
						FileUtil.removeDirectory(new File(fileFullPathArray[i]));
						if (rFile.isDirectory()) {
							rFile.delete();
						}
					}
					// Flags are raised only after the whole loop. An exception on any path skips
					// the remaining paths, the flags, the toast and all callbacks, and is only
					// logged.
					if(isGrid) {
						DownloadFileGridFM.setUpdate(true);
					} else {
						DownloadFileListFM.isUpdate = true;
					}
					ToastFactory.show(activity, activity.getString(R.string.msg_dl_file_delete_ok));
					// isClose ends the hosting activity, and mode and listener are still handled
					// after finish is requested.
					if (isClose) {
						activity.finish();
					}

					if (mode != null) {
						mode.finish();
					}

					if (listener != null) {
						listener.initialize();
					}
				} catch (Exception e) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
				}

			}
		});
		adBuilder.create().show();
	}

	@Override
	protected void fetch() {
		showDialog();
	}

	@Override
	protected void postfetch() {
		FlurryWrapper.onEvent(StrCacheMap.str(activity, R.string.flurry_evt_download_item_delete));
	}

}
