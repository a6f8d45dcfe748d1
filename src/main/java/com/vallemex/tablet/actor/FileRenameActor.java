/*
 * Renames a remote file through a dialog. The editor holds FileUtil.getFileName of the name, with
 * the extension in a separate label. OK checks the input, reattaches the extension and starts
 * RenameFileTask on Constants.HIGH_EXECUTOR. On the expected reply code, the task writes the new
 * name and id into the given VO, refreshes the adapter, calls the change listener and raises the
 * UpdateChecker flag chosen by setTabletView. The factories differ only in which of vo, adapter
 * and changer they fill, and each one left null is skipped.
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

import com.vallemex.common.Constants;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.util.ValidateUtil;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.UpdateChecker;
import com.vallemex.tablet.fr.listener.FileNameChangeable;
import com.vallemex.tablet.logic.FileService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.BaseVO;
import com.vallemex.tablet.vo.CollectionContentVO;
import com.vallemex.tablet.vo.ItemVO;
import com.vallemex.tablet.vo.SearchVO;
import com.vallemex.tablet.vo.ServiceFolderVO;

public class FileRenameActor extends AbstractActor {	
	private Activity ctx;
	private String fileId;
	private String fileName;
	private FileNameChangeable changer;
	private BaseVO vo;
	private BaseAdapter adapter;
	private boolean isTabletView = false;
	
	public static FileRenameActor newInstance(Activity ctx, String fileId,
			String fileName, FileNameChangeable changer) {
		FileRenameActor instance = new FileRenameActor();
		instance.ctx = ctx;
		instance.fileId = fileId;
		instance.fileName = fileName;
		instance.changer = changer;
		return instance;
	}

	public static FileRenameActor newInstance(Activity ctx, String fileId,
			String fileName, BaseVO vo, BaseAdapter adapter) {
		FileRenameActor instance = new FileRenameActor();
		instance.ctx = ctx;
		instance.fileId = fileId;
		instance.fileName = fileName;
		instance.vo = vo;
		instance.adapter = adapter;
		return instance;
	}

	public static FileRenameActor newInstance(Activity ctx, String fileId,
			String fileName, BaseVO vo, BaseAdapter adapter, FileNameChangeable changer) {
		FileRenameActor instance = new FileRenameActor();
		instance.ctx = ctx;
		instance.fileId = fileId;
		instance.fileName = fileName;
		instance.vo = vo;
		instance.adapter = adapter;
		instance.changer = changer;
		return instance;
	}

	private FileRenameActor() {
	}
	
	/**
	 * Must be set before the rename finishes: true raises UpdateChecker.isGridUpdate, while false,
	 * the default, raises isUpdate.
	 */
	public void setTabletView(boolean isTabletView) {
		this.isTabletView = isTabletView;
	}

	@Override
	protected void fetch() {
		showDialog();
	}
	
	@Override
	protected void postfetch() {
		FlurryWrapper.onEvent(StrCacheMap.str(ctx, R.string.flurry_evt_file_rename));
	}

	/**
	 * Rejects a whole inserted chunk when any of its characters is neither a space nor a letter or
	 * digit. Returning "" replaces the chunk with nothing, while null keeps it as typed, so
	 * pasting "a-b" inserts nothing at all.
	 */
	InputFilter renameFilter = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			for (int i = start; i < end; i++) {
				if (Character.isSpaceChar(source.charAt(i)) || Character.isLetterOrDigit( source.charAt(i)) )

					continue;
				return "";
			}
			return null;
		}
	};
	
	void showDialog() {
		View cView = ctx.getLayoutInflater().inflate(R.layout.dialog_item_rename, null);
		// Extension of the original name, which is appended again on OK so the user edits only the
		// part before it.
		final String ext = FileUtil.getFileExtension(fileName);		
		
		TextView fileNameView = (TextView) cView.findViewById(R.id.dialog_item_rename_fileName);
		fileNameView.setText(fileName);
		
		final TextView fileExtensionView = (TextView) cView.findViewById(R.id.dialog_item_rename_extension);
		// With no extension the suffix label is hidden, and OK saves the name without adding a
		// dot.
		if(StringUtil.isEmpty(ext)) {
			fileExtensionView.setText("");
			fileExtensionView.setVisibility(View.GONE);
		}
		
		fileExtensionView.setText("." + ext);
		
		final EditText editView = (EditText) cView.findViewById(R.id.dialog_item_rename_newName);
		String oldName = FileUtil.getFileName(fileName);
		editView.setText(oldName);
		editView.setSelection(editView.getText().length(), editView.getText().length());
		// The filter is installed after setText, so the prefilled name appears as is even if it
		// holds characters the filter would refuse; only later edits are checked.
		editView.setFilters(new InputFilter[] {renameFilter});		
		
		AlertDialog.Builder adBuilder = AlertDialogBuilderFactory.create(ctx,
				StrCacheMap.str(ctx, R.string.lbl_rename), "");
		adBuilder.setView(cView);

		adBuilder.setNegativeButton(StrCacheMap.str(ctx, R.string.lbl_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						DialogDismisser.dismiss(d);
					}
				});
		adBuilder.setPositiveButton(StrCacheMap.str(ctx, R.string.lbl_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						String value = editView.getText().toString().trim();
						// Length is checked on the trimmed input before the extension is added, so
						// "a" is refused even though "a.pdf" would result.
						if (StringUtil.isEmpty(value) || value.length() < 2) {
							ToastFactory
							.show(ctx, ctx.getString(R.string.err_not_two_keyword));
						} else {
							if(!StringUtil.isEmpty(ext)) {
								value += "." + ext;
							}	
							// Only a name that ValidateUtil accepts starts the task and dismisses
							// the dialog; otherwise a toast is the only effect.
							if ( ValidateUtil.isValidFileName(value)){	
				           		(new RenameFileTask(fileId,value)).executeOnExecutor(Constants.HIGH_EXECUTOR, "");
				           		DialogDismisser.dismiss(d);		
							}else {
								ToastFactory
								.show(ctx, ctx.getString(R.string.err_not_permit_filename));
							}									

						}
				           	
					}
				});
		adBuilder.create().show();
	}
	
	class RenameFileTask extends HighAsyncTask<String, Integer, ItemVO> {
		private String fileId;
		private String newFileName;	
		public RenameFileTask(String fileId, String newFileName) {
			this.fileId = fileId;
			this.newFileName = newFileName;		
		}
		@Override
		protected ItemVO doInBackground(String... params) {
			ItemVO vo = null;
			try {
				// Any exception from the service leaves vo null, which onPostExecute reports as a
				// failed rename.
				vo = FileService.create().rename(ctx, fileId, newFileName);
			} catch (Exception e) {
			}
			return vo;
		}	
		@Override
		protected void onPostExecute(ItemVO result) {
			try {
				// Success needs a non-null reply whose code equals "01.000"; anything else shows
				// the failure toast.
				if (result != null && "01.000".equals(result.code)) {
					// This vo is the actor's field, not the local in doInBackground. Only the
					// three VO types below are updated in place, and any other BaseVO keeps its
					// old name and id.
					if (vo != null) {
						if (vo instanceof ServiceFolderVO) {
							((ServiceFolderVO) vo).name = result.name;
							((ServiceFolderVO) vo).id = result.id;
						}	
						if (vo instanceof SearchVO) {
							((SearchVO) vo).name = result.name;
							((SearchVO) vo).id = result.id;
						}
						
						if(vo instanceof CollectionContentVO) {
							((CollectionContentVO) vo).fileVO.name = result.name;
							((CollectionContentVO) vo).fileVO.id = result.id;
						}
					}	
					// Runs after the VO fields change, so the list redraws with the new name.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}	
					if (changer != null) {
						changer.change(result.id, result.name);
					}	
					if(isTabletView) {
						UpdateChecker.isGridUpdate = true;
					} else {
						UpdateChecker.isUpdate = true;
					}
					// fileName is the actor's original full name and result.name is the server's
					// new one, for example "old.txt" and "new.txt".
					ToastFactory.show(ctx, String.format(ctx
							.getString(R.string.msg_file_rename_ok), fileName,
							result.name));
				} else {
					ToastFactory.show(ctx,
							ctx.getString(R.string.msg_file_rename_fail));
				}
			} catch (Exception e) {
			}
		}
	}

}
