/*
 * Creates a folder through a name dialog. When the trimmed name has at least two characters, OK
 * starts CreateFolderTask with the actor's fileId as the target folder id. The task shows a
 * progress dialog and calls FolderService off the main thread. It then dismisses both dialogs,
 * runs the optional Initializable on success and toasts the outcome. postfetch logs the analytics
 * event.
 */
package com.vallemex.tablet.actor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.vallemex.android.lib.ZLog;
import com.vallemex.common.Constants;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.logic.FolderService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.FolderVO;

public class FolderCreateActor extends AbstractActor {

	private Activity activity;
	private String fileId;
	private Initializable initializer;

	/**
	 * initializer may be null, in which case nothing is called after a successful create.
	 */
	public static FolderCreateActor newInstance(Activity activity, String fileId, Initializable initializer) {
		FolderCreateActor instance = new FolderCreateActor();
		instance.activity = activity;
		instance.fileId = fileId;
		instance.initializer = initializer;
		return instance;
	}

	private FolderCreateActor() {
	}

	@Override
	protected void fetch() {
		showDialog();
	}

	@Override
	protected void postfetch() {
		FlurryWrapper.onEvent(StrCacheMap.str(activity, R.string.flurry_evt_folder_create));
	}

	void showDialog() {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_folder_create, (ViewGroup) activity.findViewById(R.id.dialog_folder_layout));
		final EditText editBox = (EditText) view.findViewById(R.id.dialog_folder_edittext);

		AlertDialog.Builder adBuilder = AlertDialogBuilderFactory.create(activity, // Context
				StrCacheMap.str(activity, R.string.lbl_create_folder), // Title
				"", false); // Message String

		adBuilder.setView(view);

		adBuilder.setNegativeButton(StrCacheMap.str(activity, R.string.lbl_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int which) {
						DialogDismisser.dismiss(d);
					}

				});

		adBuilder.setPositiveButton(StrCacheMap.str(activity, R.string.lbl_ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface d, int which) {

				if (editBox != null) {
					String value = editBox.getText().toString().trim();
					// A name that is too short only shows a toast, and no task starts.
					if (StringUtil.isEmpty(value) || value.length() < 2) {
						ToastFactory.show(activity, StrCacheMap.str(activity, R.string.err_not_two_keyword));
					} else {
						(new CreateFolderTask(activity, fileId, value, d)).executeOnExecutor(Constants.HIGH_EXECUTOR, "");
					}

				}
			}
		});

		AlertDialog ad = adBuilder.create();

		ad.show();
	}

	/**
	 * A non-static inner class that reads the outer activity and initializer, so it can only be
	 * built from an actor instance. From the dialog, ctx and activity are the same Activity.
	 */
	public class CreateFolderTask extends HighAsyncTask<String, Integer, FolderVO> {
		private Context ctx;
		private String folderId;
		private String folderName;
		private DialogInterface d;
		private ProgressDialog pd;

		public CreateFolderTask(Context ctx, String folderId, String folderName, DialogInterface d) {
			super();
			this.ctx = ctx;
			this.folderId = folderId;
			this.folderName = folderName;
			this.d = d;
			pd = ProgressDialogFactory.create(ctx, "", String.format(ctx.getString(R.string.load_create_folder), folderName), false);
		}

		@Override
		public void onPreExecute() {
			// A failure to show the progress dialog is only logged, and the create call still runs
			// afterwards.
			try {
				pd = ProgressDialogFactory.create(ctx, "", String.format(ctx.getString(R.string.load_create_folder), folderName), false);
				pd.show();
			} catch (Exception e) {
				ZLog.e("error", e);
			}
		}

		@Override
		protected FolderVO doInBackground(String... params) {
			Logger.d(CNAME, "folderId = " + folderId + ", " + folderName);
			FolderVO vo = null;
			try {
				// A logged exception leaves vo null, which onPostExecute turns into the error
				// toast naming folderName.
				vo = FolderService.create().create(activity, folderId, folderName);
			} catch (Exception e) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
			return vo;
		}

		@Override
		protected void onPostExecute(FolderVO result) {
			// 프로그래스바 종료
			// 데이타 다시 로드

			DialogDismisser.dismiss(pd, d);

			// Reached after both the progress dialog and the name dialog from the OK click are
			// dismissed. Only a null result counts as failure; any non-null FolderVO is treated as
			// success.
			if (result == null) {
				ToastFactory.show(activity, String.format(activity.getString(R.string.err_create_folder), folderName));
			} else {
				// Runs the caller's reload before the success toast.
				if (initializer != null) {
					initializer.initialize();
				}
				ToastFactory.show(activity, String.format(activity.getString(R.string.msg_folder_created), folderName));
			}
		}
	}
}
