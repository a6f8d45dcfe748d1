/*
 * Asks the user for a share name and creates one server-side share covering all the given file
 * IDs, then offers the returned URL to the system share chooser. fetch shows the name dialog, and
 * its OK handler starts CreateMultiShareTask. The task shows a progress dialog, calls ShareService
 * on a background thread, and in onPostExecute closes the progress dialog and either opens the
 * chooser or shows a toast. postfetch logs the share analytics event without depending on anything
 * the user does in the dialog.
 */
package com.vallemex.tablet.actor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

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
import com.vallemex.tablet.logic.ShareService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.ShareResultVO;

public class MultiShareCreateActor extends AbstractActor {
	private Activity activity;
	/**
	 * The whole array is sent in a single request; the dialog supplies only the share name.
	 */
	private String[] fileIdArray;

	public static MultiShareCreateActor newInstance(final Activity activity, final String[] fileIdArray) {
		final MultiShareCreateActor instance = new MultiShareCreateActor();
		instance.activity = activity;
		instance.fileIdArray = fileIdArray;
		return instance;
	}

	private MultiShareCreateActor() {
	}

	@Override
	protected void fetch() {
		showDialog();
	}

	@Override
	protected void postfetch() {
		FlurryWrapper.onEvent(StrCacheMap.str(activity,R.string.flurry_evt_share));
	}

	void showDialog() {

		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.dialog_multi_share, null);

		final EditText editBox = (EditText) view.findViewById(R.id.dialog_multi_share_edittext);

		final android.app.AlertDialog.Builder adBuilder = AlertDialogBuilderFactory.create(activity, activity.getString(R.string.lbl_share_name), "", false);
		adBuilder.setView(view);
		adBuilder.setNegativeButton(activity.getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				DialogDismisser.dismiss(d);
			}
		});

		adBuilder.setPositiveButton(activity.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {

				if (editBox != null) {
					String value = editBox.getText().toString().trim();

					// A name must have at least two characters after trimming. A shorter one gets
					// a toast and no task is started.
					if (StringUtil.isEmpty(value) || value.length() < 2) {
						ToastFactory.show(activity, StrCacheMap.str(activity,R.string.err_not_two_keyword));
					} else {
						new CreateMultiShareTask(value).executeOnExecutor(Constants.HIGH_EXECUTOR, new String[] { "" });
					}
				}
			}
		});
		final android.app.AlertDialog aDialog = adBuilder.create();
		aDialog.show();
	}

	public class CreateMultiShareTask extends HighAsyncTask<String, Integer, ShareResultVO> {
		private ProgressDialog pd;
		private String name;

		public CreateMultiShareTask(String name) {
			this.name = name;
		}

		@Override
		public void onPreExecute() {
			try {
				// The progress message includes the share name. If creating the dialog fails, the
				// error is only logged and pd stays null when it reaches DialogDismisser in
				// onPostExecute.
				pd = ProgressDialogFactory.create(activity, "", activity.getString(R.string.load_sharing, name), false);
				pd.show();
			} catch (Exception e) {
				Logger.d(CNAME, ExceptionUtil.exception(e));
			}

		}

		@Override
		protected ShareResultVO doInBackground(final String... params) {
			Logger.d(CNAME, "name = " + name + ", fileIdArray.len = " + fileIdArray.length);
			ShareResultVO vo = null;
			try {
				// Any exception leaves vo null, which onPostExecute reports as a generic share
				// error.
				vo = ShareService.create().create(activity, name, fileIdArray);
			} catch (Exception e) {
			}
			return vo;
		}

		@Override
		protected void onPostExecute(final ShareResultVO result) {
			// The progress dialog is closed before the result is examined, whichever branch
			// follows.
			DialogDismisser.dismiss(pd);

			try {
				if (result != null)
					Logger.d(CNAME, "result=" + result.toString());

				if (result == null) {
					ToastFactory.show(activity, activity.getString(R.string.err_share));
				} else if (result != null && "01.000".equals(result.code)) {
					final Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					// The URL goes into both the title and the text extras, so a receiver that
					// reads either one gets it.
					share.putExtra(Intent.EXTRA_TITLE, result.url);
					share.putExtra(Intent.EXTRA_TEXT, result.url);
					activity.startActivity(Intent.createChooser(share, activity.getString(R.string.lbl_action_share_context_title)));// 分享

				} else {
					ToastFactory.show(activity, result.reason);
				}
			} catch (Exception e) {
			}

		}
	}
}
