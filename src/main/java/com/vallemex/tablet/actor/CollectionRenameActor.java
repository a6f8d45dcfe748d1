/*
 * Lets the user rename a collection through a dialog filled in with its current name, and saves
 * the new name in the background. fetch returns early if the context, listener or collection is
 * null; otherwise it shows the dialog. The dialog's OK button checks the name and starts
 * RenameCollectionTask on Constants.HIGH_EXECUTOR, and postfetch records an event through
 * FlurryWrapper. On success the task overwrites vo.drawerName in place and then calls
 * listener.updated with no argument. The listener therefore sees the new name only through the
 * shared vo object.
 */
package com.vallemex.tablet.actor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vallemex.common.Constants;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.listener.CollectionListener;
import com.vallemex.tablet.logic.CollectionService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.CollectionVO;

public class CollectionRenameActor extends AbstractActor {
	private Activity ctx;
	private CollectionListener listener;
	private CollectionVO vo;

	/**
	 * factory method.
	 *
	 *
	 * @param ctx
	 * @param listener
	 * @param vo
	 * @return
	 */
	public static CollectionRenameActor newInstance(Activity ctx,
			CollectionListener listener, CollectionVO vo) {
		CollectionRenameActor actor = new CollectionRenameActor();
		actor.ctx = ctx;
		actor.listener = listener;
		actor.vo = vo;
		return actor;
	}

	@Override
	protected void fetch() {
		// The dialog reads vo and the task uses both vo and the listener, so a missing field skips
		// everything except postfetch.
		if (ctx == null||listener==null||vo==null ) {
			return;
		}
		// Any exception while building or showing the dialog is swallowed, so act still reaches
		// postfetch.
		try {
			showDialog();
		} catch (Exception e) {
		}
	}

	@Override
	protected void postfetch() {
		FlurryWrapper.onEvent(StrCacheMap.str(ctx, R.string.flurry_evt_collection_rename));
	}


	void showDialog(){
		final View cView = ctx.getLayoutInflater().inflate(
				R.layout.dialog_item_rename, null);

		TextView txtView = (TextView) cView
				.findViewById(R.id.dialog_item_rename_fileName);
		txtView.setText(vo.drawerName);

		EditText editView = (EditText) cView
				.findViewById(R.id.dialog_item_rename_newName);
		editView.setText(vo.drawerName);
		// Puts the cursor at the end of the filled-in name, with no text selected.
		editView.setSelection(editView.getText().length(),editView.getText().length());

		TextView extensionTxtView = (TextView) cView
				.findViewById(R.id.dialog_item_rename_extension);
		// The reused rename layout has an extension field, which this dialog hides.
		extensionTxtView.setVisibility(View.GONE);

		AlertDialog.Builder adBuilder = AlertDialogBuilderFactory.create(ctx,
				StrCacheMap.str(ctx, R.string.lbl_rename), "");
		adBuilder.setView(cView);
		adBuilder.setNegativeButton(StrCacheMap.str(ctx, R.string.lbl_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						DialogDismisser.dismiss(d);
					}
				});
		adBuilder.setPositiveButton(StrCacheMap.str(ctx, R.string.lbl_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						EditText editView = (EditText) cView
								.findViewById(R.id.dialog_item_rename_newName);
						String value = editView.getText().toString();
						// The trimmed length must be at least 2, but the untrimmed value is sent,
						// so " ab " passes and is saved with its spaces, while " a " is rejected.
						if (StringUtil.isEmpty(value)|| value.trim().length()<2 ) {
							ToastFactory.show(ctx,ctx.getString(R.string.err_not_two_keyword));
						}else {
							new RenameCollectionTask(vo.id,value).executeOnExecutor(Constants.HIGH_EXECUTOR,"");
							DialogDismisser.dismiss(d);
						}
					}
				});
		adBuilder.create().show();
	}

	class RenameCollectionTask extends HighAsyncTask<String, Integer, Boolean> {
		private ProgressDialog pd;
		private int collectionId;
		private String collectionName;

		public RenameCollectionTask(int collectionId,String collectionName) {
			this.collectionId = collectionId;
			this.collectionName = collectionName;
			// The progress dialog is built here, while the OK click handler creates the task, and
			// it is only shown in onPreExecute.
			pd = ProgressDialogFactory.create(ctx, "",
					String.format(ctx.getString(R.string.load_collection_rename), collectionName), false);
		}

		public void onPreExecute() {
			if(pd!=null)pd.show();
		}

		protected Boolean doInBackground(String... params){
			Boolean b = false;
			try {
				// Any exception from the service becomes false, which leads to the error toast.
				b = CollectionService.instance(ctx).rename(ctx,collectionId,collectionName);
			} catch (Exception e) {
				b = false;
			}
			return b;
		}

		protected void onPostExecute(Boolean result){
			DialogDismisser.dismiss(pd);
			Logger.d(CNAME, "result="+result);
			try {
				// The null check comes before unboxing; both null and false take the error branch.
				if (result!=null&&result) {
					// The toast is formatted before vo.drawerName is overwritten, so it receives
					// the old name. The field is then replaced so that the listener sees the new
					// name.
					ToastFactory.show(ctx, String.format(ctx.getString(R.string.ok_collection_rename), vo.drawerName));
					vo.drawerName = collectionName;
					listener.updated();
				}else{
					ToastFactory.show(ctx, ctx.getString(R.string.err_collection_rename));
				}
			} catch (Exception e) {}
		}
	}
}
