/*
 * Shows a rename dialog for one local file or folder and, once confirmed, renames it on disk in a
 * background task, then updates whatever the caller passed in. The static factories fill the
 * shared fields: context, full path, the name taken from that path, and optionally a list item VO,
 * its adapter and a name-change listener. fetch opens the dialog. The OK handler builds the new
 * path from the typed base name plus the original extension and refuses it when a file or folder
 * already exists there. Otherwise it starts RenameLocalFileTask, whose onPostExecute patches the
 * VO, refreshes the adapter, calls the listener and shows a toast.
 */
package com.vallemex.tablet.actor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.vallemex.android.lib.ZLog;
import com.vallemex.common.Constants;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.fr.listener.FileNameChangeable;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.vo.BaseVO;
import com.vallemex.tablet.vo.LocalFileVO;

import java.io.File;

public class LocalFileRenameActor extends AbstractActor {
	private Activity ctx;
	private BaseAdapter adapter;
	private BaseVO vo;
	private String fileFullPath;
	private String fileName;
	/**
	 * Set by the OK handler just before the rename task starts.
	 */
	private String newFileFullPath;
	private FileNameChangeable changer;
	
	/**
	 * Factory for callers that only need a name-change callback. vo and adapter stay null, so
	 * onPostExecute skips the VO update and the list refresh. If the path cannot be turned into a
	 * File, fileName stays null and the error is only logged.
	 */
	public static LocalFileRenameActor newInstance(Activity ctx, String fileFullPath, FileNameChangeable changer) {
		final LocalFileRenameActor instance = new LocalFileRenameActor();
		instance.ctx = ctx;
		instance.fileFullPath = fileFullPath;
		try {
			instance.fileName = new File(fileFullPath).getName();
		} catch (Exception e) {
			ZLog.e("LocalFileRenameActor Error", e);
		}
		instance.changer = changer;
		return instance;
	}
	
	/**
	 * Factory for list rows. After a successful rename the VO's name and path are rewritten and
	 * the adapter is refreshed, but no listener is called.
	 */
	public static LocalFileRenameActor newInstance(Activity ctx, String fileFullPath, BaseVO vo, BaseAdapter adapter) {
		final LocalFileRenameActor instance = new LocalFileRenameActor();
		instance.ctx = ctx;
		instance.fileFullPath = fileFullPath;
		try {
			instance.fileName = new File(fileFullPath).getName();
		} catch (Exception e) {
			ZLog.e("LocalFileRenameActor Error", e);
		}
		instance.vo = vo;
		instance.adapter = adapter;
		return instance;
	}
	
	/**
	 * Combines the other two factories: on success the VO is updated, the adapter is refreshed and
	 * the listener is called.
	 */
	public static LocalFileRenameActor newInstance(Activity ctx, String fileFullPath, BaseVO vo, BaseAdapter adapter, FileNameChangeable changer) {
		final LocalFileRenameActor instance = new LocalFileRenameActor();
		instance.ctx = ctx;
		instance.fileFullPath = fileFullPath;
		try {
			instance.fileName = new File(fileFullPath).getName();
		} catch (Exception e) {
			ZLog.e("LocalFileRenameActor Error", e);
		}
		instance.vo = vo;
		instance.adapter = adapter;
		instance.changer = changer;
		return instance;
	}
	
	private LocalFileRenameActor() {
	}
	
	@Override
	protected void fetch() {
		showDialog();
	}

	void showDialog() {
		final View cView = ctx.getLayoutInflater().inflate(R.layout.dialog_item_rename, null);
		// The extension is kept unchanged. The user edits only the base name from
		// FileUtil.getFileName, and the OK handler adds the extension back.
		final String ext = FileUtil.getFileExtension(fileName);
		
		final TextView fileNameView = (TextView) cView.findViewById(R.id.dialog_item_rename_fileName);
		fileNameView.setText(fileName);
		
		final TextView fileExtensionView = (TextView) cView.findViewById(R.id.dialog_item_rename_extension);
		if (StringUtil.isEmpty(ext)) {
			fileExtensionView.setText("");
			fileExtensionView.setVisibility(View.GONE);
		}
		fileExtensionView.setText("." + ext);
		
		final EditText editView = (EditText) cView.findViewById(R.id.dialog_item_rename_newName);
		final String oldName = FileUtil.getFileName(fileName);
		editView.setText(oldName);
		// Puts the cursor at the end of the prefilled name, with nothing selected.
		editView.setSelection(editView.getText().length(), editView.getText().length());
		// Every edit passes through renameFilter, so typed or pasted text can hold only letters,
		// digits and space characters.
		editView.setFilters(new InputFilter[]{renameFilter});

		final AlertDialog.Builder adBuilder = AlertDialogBuilderFactory.create(ctx, StrCacheMap.str(ctx, R.string.lbl_rename), "");
		adBuilder.setView(cView);
		adBuilder.setNegativeButton(StrCacheMap.str(ctx, R.string.lbl_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				DialogDismisser.dismiss(d);
			}
		});

		adBuilder.setPositiveButton(StrCacheMap.str(ctx, R.string.lbl_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				final EditText editView = (EditText) cView.findViewById(R.id.dialog_item_rename_newName);
				String value = editView.getText().toString().trim();
				// A name shorter than two characters after trimming is rejected with a toast, and
				// no rename is started.
				if (StringUtil.isEmpty(value) || value.length() < 2) {
					ToastFactory.show(ctx, ctx.getString(R.string.err_not_two_keyword));
				} else {
					if (!StringUtil.isEmpty(ext)) {
						value = value + "." + ext;
					}
					// only the last path segment (the file's own name) is replaced
					final int nameIndex = fileFullPath.lastIndexOf(fileName);
					// Example: for the path "/sdcard/docs/report.pdf", fileName is "report.pdf"
					// and the typed value "summary" becomes "summary.pdf". lastIndexOf returns 13,
					// so the new path is "/sdcard/docs/summary.pdf". If the name is not found, the
					// index is -1 and the path is left unchanged.
					newFileFullPath = nameIndex < 0 ? fileFullPath
							: fileFullPath.substring(0, nameIndex) + value + fileFullPath.substring(nameIndex + fileName.length());
					final File oldFile = new File(fileFullPath);
					final File newFile = new File(newFileFullPath);
					// Only a clash of the same kind blocks the rename: an existing file blocks
					// renaming a file, and an existing folder blocks renaming a folder. All other
					// cases go to renameTo, and the task reports a false result.
					if (oldFile.isFile() && newFile.isFile()) {
						ToastFactory.show(ctx, String.format(ctx.getString(R.string.err_file_existed), value));
					} else if (oldFile.isDirectory() && newFile.isDirectory()) {
						ToastFactory.show(ctx, String.format(ctx.getString(R.string.err_folder_existed), value));
					} else {
						// doInBackground ignores the parameter array; the task uses only the two
						// Files given to its constructor.
						new RenameLocalFileTask(oldFile, newFile).executeOnExecutor(Constants.HIGH_EXECUTOR, new String[]{""});
						// The dialog is dismissed only on this path, after the task has been
						// started.
						DialogDismisser.dismiss(d);
					}
				}
			}
		});
		
		final AlertDialog aDialog = adBuilder.create();
		aDialog.show();		
	}
	
	/**
	 * Rejects the whole inserted chunk when any character in it is not a letter, digit or space
	 * character. Returning "" drops the insert, and returning null keeps it as typed. For example,
	 * pasting "a-b" inserts nothing, while "a b" is kept.
	 */
	InputFilter renameFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			for (int i = start; i < end; i++) {
				if (!Character.isSpaceChar(source.charAt(i)) && !Character.isLetterOrDigit(source.charAt(i))) {
					return "";
				}
			}
			return null;
		}
	};
	
	class RenameLocalFileTask extends HighAsyncTask<String, Integer, Boolean> {
		private File oldFile;
		private File newFile;
		
		public RenameLocalFileTask(File oldFile, File newFile) {
			this.oldFile = oldFile;
			this.newFile = newFile;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean renamed = false;
			try {
				// File.renameTo signals failure by returning false. A thrown exception, such as a
				// SecurityException, is also mapped to false.
				renamed = oldFile.renameTo(newFile);
			} catch (Exception e) {
				renamed = false;
			}
			return renamed;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result == null || result == false) {
					ToastFactory.show(ctx, ctx.getString(R.string.msg_file_rename_fail));
				} else {
					// The VO is updated in place, so the list row shows the new name after
					// notifyDataSetChanged below. Other BaseVO kinds are left as they are.
					if (vo != null && vo instanceof LocalFileVO) {
						((LocalFileVO) vo).fileName = newFile.getName();
						((LocalFileVO) vo).fileFullPath = newFile.getAbsolutePath();
					}
					if (adapter != null)
						adapter.notifyDataSetChanged();
					// The listener gets an empty first argument and only the new file name, not
					// its path.
					if (changer != null)
						changer.change("", newFile.getName());
					ToastFactory.show(ctx, String.format(ctx.getString(R.string.msg_file_rename_ok), oldFile.getName(), newFile.getName()));
				}
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	protected void postfetch() {
		if (ctx == null) {
		}
	}
}
